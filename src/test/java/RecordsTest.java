/*
 * Checks what the game keeps in record stores, and the menus around them, in one emulator booted
 * once for the class. Before each test Phone.mainMenu returns to the main menu. Phone.restart ends
 * the MIDlet and starts it again with the same record store, which is how saved games, high scores
 * and settings are shown to survive. Util.readStore returns record 1 of store r<id>, or null when
 * that store is missing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.toMainMenu();
    }

    @Before
    public void fromTheMainMenu() throws Exception {
        Phone.mainMenu();
    }

    /**
     * Reads menuData the way Phone.choose does: the item count at index 2, then four ints per item
     * from index 4, the action last.
     */
    static boolean offers(int action) {
        for (int i = 0; i < game.menuData[2]; i++)
            if (game.menuData[4 + i * 4 + 3] == action)
                return true;
        return false;
    }

    /**
     * From a running game, BACK and two choices save it and end on the main menu, screen 220.
     */
    static void saveTheGame() throws Exception {
        Phone.press(Phone.BACK);
        Phone.choose(0x40000 | 144);
        Phone.choose(0x40000010);
        assertEquals(220, game.currentScreen);
    }

    /**
     * After a restart the splash leads straight to the main menu, without the language screen that
     * toMainMenu passes on a fresh start.
     */
    static void toMainMenuAgain() throws Exception {
        game = Phone.restart();
        Phone.passSplash();
        Phone.waitFor(0x20002000, 3000);
    }

    @Test
    public void aSavedGameLoadsAfterARestart() throws Exception {
        Phone.newGame(1);
        synchronized (game) {
            game.levelNumber = 3;
            game.totalScore = 1234;
        }
        saveTheGame();
        // The saved game is one 12-byte record in store r0; after the restart, choosing the load
        // item restores mode 1, level index 3 ("Level 4") and the total score.
        assertEquals(12, Phone.util.readStore(0).length);
        toMainMenuAgain();
        Phone.choose(0x40000 | 208);
        Phone.choose(0x40000020);
        Phone.waitFor(0x20003001, 8000);
        assertEquals(1, game.mode);
        assertEquals(3, game.levelNumber);
        assertEquals(1234, game.totalScore);
        assertEquals("Level 4", game.boxTitle);
    }

    @Test
    public void resetForgetsTheSavedGame() throws Exception {
        Phone.newGame(0);
        saveTheGame();
        assertTrue(offers(0x40000 | 208));
        // Settings (24), then Reset (156), then the action 0x2000000. Util.resetSettings deletes
        // store r0, so both the load item and record 0 are gone.
        Phone.choose(0x40000 | 24);
        Phone.choose(0x40000 | 156);
        Phone.choose(0x2000000);
        assertEquals(220, game.currentScreen);
        assertFalse("no game to load", offers(0x40000 | 208));
        assertNull(Phone.util.readStore(0));
    }

    @Test
    public void aHighScoreTakesANameAndStaysAfterARestart() throws Exception {
        Phone.newGame(0);
        synchronized (game) {
            // A score of 500 with 300 ms left runs the time out into the new-high-score message
            // (0x20003005). In name entry (0x20003007), UP, RIGHT and DOWN give the name BZ.
            game.levelScore = 500;
            game.timeLeft = 300;
        }
        Phone.waitFor(0x20003005, 2000);
        assertEquals("New high score!", game.msgLines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x20003007, 2000);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals("1. BZ", game.msgLines[0].substring(0, 5));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x20002000, 2000);
        // The high-score list is screen 112, one table per mode. RIGHT switches to the mode-1
        // table, which is empty, so listItems is null.
        assertEquals(112, game.currentScreen);
        assertEquals("Clear blocks", game.listTitle);
        assertEquals("1. BZ", game.listItems[0]);
        assertEquals("500", game.listValues[0]);
        Phone.press(Phone.RIGHT);
        assertEquals("Free specials", game.listTitle);
        assertNull(game.listItems);
        Phone.press(Phone.LEFT);
        assertEquals("1. BZ", game.listItems[0]);
        Phone.press(Phone.FIRE);
        assertEquals(220, game.currentScreen);

        // After the restart, Util.loadRecords has read the table back from store r2.
        game = Phone.restart();
        assertEquals("BZ", Phone.util.recordName(0, 0));
        assertEquals(500, Phone.util.recordScores(0, 0)[0]);
    }

    @Test
    public void leavingTheSettingsStoresThemAndTheLanguageCanBeChosen() throws Exception {
        Phone.choose(0x40000 | 24);
        // Leaving the settings list with LEFT writes store r3 through Util.saveSettings; the
        // language item then stores the code "en" in r1.
        assertEquals(Arrays.asList("Language", "Reset"), Arrays.asList(game.listItems));
        Phone.press(Phone.LEFT);
        assertEquals(220, game.currentScreen);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("r3"));
        Phone.choose(0x40000 | 24);
        Phone.choose(0x40000 | 276);
        Phone.choose(0x40000080);
        assertEquals(220, game.currentScreen);
        assertEquals("en", new String(Phone.util.readStore(1)));
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        Phone.choose(0x40000 | 180);
        Phone.choose(0x40000 | 44);
        assertEquals("Rules", game.listTitle);
        assertEquals("Drop blocks onto", game.listItems[0]);
        Phone.press(Phone.DOWN);
        // DOWN and UP move the rules list one line each way, and FIRE or BACK returns to the help
        // menu, screen 180.
        assertEquals(1, game.listScroll);
        Phone.press(Phone.UP);
        assertEquals(0, game.listScroll);
        Phone.press(Phone.FIRE);
        assertEquals(180, game.currentScreen);
        Phone.choose(0x40000 | 52);
        assertEquals("Keys", game.listTitle);
        Phone.press(Phone.BACK);
        Phone.choose(0x40000 | 60);
        assertEquals("Scoring", game.listTitle);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.choose(0x40000 | 36);
        assertEquals("About", game.listTitle);
        assertEquals("A puzzle game", game.listItems[0]);
        Phone.press(Phone.FIRE);
        assertEquals(220, game.currentScreen);
    }

    @Test
    public void theIntroPlaysAgainAndTheTitleScreenLeadsBack() throws Exception {
        Phone.choose(0x40000 | 12);
        // Action 0x10000 plays the intro again, so the splash state must come back before
        // passSplash can be used.
        Phone.choose(0x10000);
        assertTrue(Phone.waitFor(536875012, 5000));
        Phone.passSplash();
        assertTrue(Phone.waitFor(0x20002000, 3000));
        assertEquals(220, game.currentScreen);
        // This item opens title screen 0, and FIRE on it goes back to the main menu.
        Phone.choose(0x20000 | 4097);
        assertEquals(0, game.currentScreen);
        Phone.press(Phone.FIRE);
        assertEquals(220, game.currentScreen);
    }
}
