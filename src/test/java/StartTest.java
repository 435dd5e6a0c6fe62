/*
 * Runs the MIDlet through the emulator's start and exit paths. The first test checks that a first
 * start shows the language screen and stores the choice, and that a restart reads it back and goes
 * straight to the main menu. The second checks that leaving from the menu writes a record store,
 * ends the MIDlet and stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenStoresIt() throws Exception {
        Game game = Phone.start();
        assertTrue("boot reaches the splash", Phone.waitFor(536875012, 5000));
        Phone.passSplash();
        assertTrue(Phone.waitFor(0x2000200b, 3000));
        assertEquals(284, game.currentScreen);
        // Confirms the preselected language, which is then stored as "en".
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(0x20002000, 3000));
        assertEquals(220, game.currentScreen);
        assertEquals("en", new String(Phone.util.readStore(1)));

        // The restart keeps the stored data, so the language is already set.
        game = Phone.restart();
        Phone.passSplash();
        assertTrue("a stored language skips the language screen", Phone.waitFor(0x20002000, 3000));
        assertEquals(220, game.currentScreen);
        assertEquals("Main menu", game.listTitle);
    }

    @Test
    public void exitStoresTheScoresAndEndsTheMIDlet() throws Exception {
        Game game = Phone.toMainMenu();
        Phone.choose(0x40000 | 168);
        Phone.choose(0x800000);
        Thread.sleep(300);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.util);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("r2"));
        // The state is sampled twice, 300 ms apart; any change would mean the loop still ran.
        int state = game.state;
        Thread.sleep(300);
        assertEquals("the game loop stopped", state, game.state);
    }
}
