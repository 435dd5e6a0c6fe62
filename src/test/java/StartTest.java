import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenStoresIt() throws Exception {
        Game game = Phone.start();
        assertTrue("boot reaches the splash", Phone.waitFor(536875012, 5000));
        Phone.passSplash();
        assertTrue(Phone.waitFor(0x2000200b, 3000));
        assertEquals(284, game.currentScreen);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(0x20002000, 3000));
        assertEquals(220, game.currentScreen);
        assertEquals("en", new String(Phone.util.loadSave(1)));

        game = Phone.restart();
        Phone.passSplash();
        assertTrue("a stored language skips the language screen", Phone.waitFor(0x20002000, 3000));
        assertEquals(220, game.currentScreen);
        assertEquals("Main menu", game.title2);
    }
}
