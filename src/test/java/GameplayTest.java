/*
 * Drives the running game in MicroEmulator through Phone and checks the fields Game exposes. The
 * class boots the game once. Each test starts with Phone.newGame, which first walks back to the
 * main menu, so all tests share one emulator and one Game. A test then lays the board with
 * Phone.lay, aims, drops and asserts on score, goal and board cells. Direct writes to game fields
 * are made inside synchronized (game), the lock that Phone.lay also takes while it replaces the
 * board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameplayTest {

    /**
     * Set once in boot and shared by every test, since Phone.toMainMenu starts a fresh emulator
     * and returns its Game.
     */
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.toMainMenu();
    }

    /**
     * Waits for state 0x20003000 with this low sub-step and then asserts it. Phone.waitFor only
     * returns false on a timeout, so the hex-string compare is what fails the test, showing both
     * states readably.
     */
    static void waitForLow(int sub, long ms) throws InterruptedException {
        Phone.waitFor(0x20003000 | sub, ms);
        assertEquals(Integer.toHexString(0x20003000 | sub), Integer.toHexString(game.state));
    }

    @Test
    public void newGameInEitherModeShowsItsLevelGoal() throws Exception {
        Phone.newGame(0);
        assertEquals(0, game.mode);
        assertEquals("Clear 6 blocks.", game.msgLines[0]);
        assertEquals(6, game.remaining);
        Phone.press(Phone.BACK);
        // BACK leaves this game running, so choosing the second mode opens screen 88 first; action
        // 0x200000 is the item Phone.newGame also picks there.
        Phone.choose(Phone.NEW_GAME);
        Phone.choose(0x40000002);
        assertEquals("a running game asks first", 88, game.currentScreen);
        Phone.choose(0x200000);
        // 0x20003001 is the state where newGame presses FIRE, with the level's title and goal in
        // boxTitle and msgLines.
        Phone.waitFor(0x20003001, 8000);
        assertEquals(1, game.mode);
        assertEquals("Level 1", game.boxTitle);
        assertEquals("Free 1 specials.", game.msgLines[0]);
        assertEquals("the goal is the specials on the board", 1, game.remaining);
    }

    @Test
    public void aimRepeatsWhileHeldAndFireDrops() throws Exception {
        Phone.newGame(0);
        Phone.lay(0, 1);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.cursor);
        // A 250 ms press moved the cursor one step; holding for 1000 ms must move it at least
        // three more.
        Phone.hold(Phone.RIGHT, 1000);
        assertTrue("held right repeats: " + game.cursor, game.cursor > 3);
        Phone.aim(2);
        // Index 3 holds the piece to drop, the one Phone.lay sets; after the drop another object
        // takes its place.
        Block piece = game.pieces[3];
        Phone.drop();
        // The board is empty, so nothing stops the block before x 6 in the aimed row 2.
        assertEquals("the block slides to the far edge", piece, game.board[6][2][0]);
        assertTrue(game.pieces[3] != piece);
        assertEquals(Phone.PLAY, game.state);
    }

    @Test
    public void threeOfAColourClearWithAScorePopup() throws Exception {
        Phone.newGame(0);
        // Three type-0 blocks lie at (6,0), (6,1) and (6,3); the piece aimed at row 2 slides into
        // (6,2). The result is 90 points, 30 a block as in the crush test, the goal going from 6
        // to 3, and one block left.
        Phone.lay(0, 0, new int[] { 0, 0, 6, 0, 0 }, new int[] { 0, 0, 6, 1, 0 }, new int[] { 0, 1, 6, 3, 0 });
        Phone.aim(2);
        Phone.drop();
        assertEquals(90, game.levelScore);
        assertEquals(90, game.popupAge[0]);
        assertEquals(3, game.remaining);
        assertNull(game.board[6][0][0]);
        assertNull(game.board[6][2][0]);
        assertEquals(1, game.blockCount);
    }

    @Test
    public void aSecondGroupInTheSameDropIsAChainWithComboBonus() throws Exception {
        Phone.newGame(0);
        // Five blocks plus the piece make six clears against a goal of 6, so remaining is raised
        // to keep this drop from ending the level.
        Phone.lay(0, 0, new int[] { 0, 0, 6, 0, 0 }, new int[] { 0, 1, 6, 0, 1 }, new int[] { 0, 0, 6, 1, 0 },
                new int[] { 0, 1, 5, 0, 0 }, new int[] { 0, 1, 4, 0, 0 });
        synchronized (game) {
            game.remaining = 50;
        }
        Phone.aim(2);
        Phone.drop();
        // The first group scores 90. The block at height 1 then falls into a second group of
        // three, scored double at 180, which is also the comboBonus.
        assertEquals("the blue block fell into a second group, scored double", 90 + 180, game.levelScore);
        assertEquals(180, game.comboBonus);
        assertEquals(0, game.blockCount);
    }

    @Test
    public void aSlidingBlockCrushesACrushableOne() throws Exception {
        Phone.newGame(0);
        // Type 5 is the crushable type, as the cheat test shows. The height-1 piece crushes it at
        // (3,2) on the way to (6,2), for 30 points and one off the goal.
        Phone.lay(0, 1, new int[] { 5, 0, 3, 2, 0 });
        Phone.aim(2);
        Phone.drop();
        assertEquals(30, game.levelScore);
        assertEquals(5, game.remaining);
        assertEquals(1, game.board[6][2][0].height);
        assertEquals(1, game.blockCount);
    }

    @Test
    public void freeingTheSpecialsClearsTheLevelThenResultsLeadToTheNext() throws Exception {
        Phone.newGame(1);
        // Mode 1 counts specials; remaining set to 1 makes freeing this one special meet the goal.
        Phone.lay(0, 2, new int[] { 1, 2, 6, 0, 0 }, new int[] { 0, 2, 6, 1, 0 }, new int[] { 0, 0, 6, 4, 0 });
        synchronized (game) {
            game.remaining = 1;
        }
        Phone.aim(2);
        Phone.drop();
        waitForLow(6, 3000);
        // timeLeft is read after the clear, so the expected score takes the 20 points per whole
        // second from whatever time was left then.
        assertEquals("a special scores 700", 760 + 20 * (game.timeLeft / 1000) - 15, game.levelScore);
        assertEquals("Level cleared!", game.boxTitle);
        // Sub-step 6 shows the cleared box and FIRE leads to sub-step 3, Results. Another FIRE
        // starts level index 1, shown as "Level 2", with the level score added to totalScore.
        Phone.press(Phone.FIRE);
        waitForLow(3, 2000);
        assertEquals("Results", game.boxTitle);
        int score = game.levelScore;
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x20003001, 8000);
        assertEquals(1, game.levelNumber);
        assertEquals(score, game.totalScore);
        assertEquals("Level 2", game.boxTitle);
        assertEquals("Free 2 specials.", game.msgLines[0]);
        assertEquals(2, game.remaining);
    }

    @Test
    public void afterTheFiftiethLevelTheGameIsCompleted() throws Exception {
        Phone.newGame(0);
        synchronized (game) {
            // levelNumber is zero-based, so 49 is the fiftieth level; remaining 3 lets the
            // three-block clear below finish it.
            game.levelNumber = 49;
            game.remaining = 3;
        }
        Phone.lay(0, 0, new int[] { 0, 0, 6, 0, 0 }, new int[] { 0, 0, 6, 1, 0 }, new int[] { 0, 1, 6, 3, 0 });
        Phone.aim(2);
        Phone.drop();
        waitForLow(6, 2000);
        // Two FIREs pass the cleared box and the results; sub-step 10 then shows the completed
        // game, with levelNumber at 50.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        waitForLow(10, 2000);
        assertEquals(50, game.levelNumber);
        assertEquals("Well done!", game.boxTitle);
        assertEquals("All levels done!", game.msgLines[0]);
    }

    @Test
    public void aBombClearsItsLineAndTheBlockBehind() throws Exception {
        Phone.newGame(0);
        // The piece is type 6, the bomb type per the cheat test. The first FIRE sends it in, and
        // it stops at (3,2) in front of the block at (4,2), now of type 7.
        Phone.lay(6, 0, new int[] { 0, 1, 4, 2, 0 }, new int[] { 0, 1, 6, 2, 0 });
        Phone.aim(2);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.board[3][2][0].type);
        // The second FIRE, from drop(), empties (3,2) and (4,2) for 30 points, while the block at
        // (6,2) stays.
        Phone.drop();
        assertEquals(30, game.levelScore);
        assertNull(game.board[4][2][0]);
        assertNull(game.board[3][2][0]);
        assertEquals(0, game.board[6][2][0].type);
        assertEquals(Phone.PLAY, game.state);
    }

    @Test
    public void timeUpEndsTheGame() throws Exception {
        Phone.newGame(0);
        synchronized (game) {
            // 300 ms left runs out within the 2000 ms wait, giving sub-step 5, game over.
            game.timeLeft = 300;
        }
        waitForLow(5, 2000);
        assertEquals("Game over!", game.boxTitle);
    }

    @Test
    public void noMoreMovesEndsTheGame() throws Exception {
        Phone.newGame(0);
        int[][] walls = Phone.entryWalls();
        // The row-3 wall moves from x 0 to x 1, leaving (0,3) as the only open entry cell. Aiming
        // at row 3 fills it, so no entry of entryWalls stays free.
        walls[3] = new int[] { 3, 0, 1, 3, 0 };
        Phone.lay(0, 1, walls);
        synchronized (game) {
            game.pieces[2].type = 0; // the next piece, not a random one that the walls do not stop
        }
        Phone.aim(3);
        Phone.drop();
        // Sub-step 9 is the no-more-moves box, and FIRE turns it into game over, sub-step 5.
        waitForLow(9, 2000);
        assertEquals("No more moves!", game.boxTitle);
        Phone.press(Phone.FIRE);
        waitForLow(5, 2000);
    }

    @Test
    public void backLeavesTheGameAndContinueReturns() throws Exception {
        Phone.newGame(0);
        Phone.aim(3);
        Phone.press(Phone.BACK);
        // Screen 220 is the main menu that Phone.mainMenu looks for; BACK reaches it with the game
        // kept, so Continue heads the list.
        assertEquals(220, game.currentScreen);
        assertEquals("Continue game", game.listItems[0]);
        Phone.choose(0x400000);
        Phone.waitFor(Phone.PLAY, 2000);
        assertEquals(Phone.PLAY, game.state);
        // Continuing keeps the cursor where it was aimed before leaving.
        assertEquals(3, game.cursor);
        Phone.press(Phone.SOFT);
        assertEquals("the soft key leaves too", 220, game.currentScreen);
    }

    @Test
    public void restartLevelAndNextLevel() throws Exception {
        Phone.newGame(0);
        Phone.lay(0, 1);
        Phone.press(Phone.BACK);
        // The lay above left the board empty, so a blockCount of 2 after the restart action proves
        // the level was built again.
        Phone.choose(0x40000 | 132);
        Phone.choose(0x40000008);
        Phone.waitFor(0x20003001, 8000);
        assertEquals(0, game.levelNumber);
        assertEquals("the level is laid out again", 2, game.blockCount);
        Phone.press(Phone.BACK);
        Phone.choose(0x40000 | 132);
        // The other action in the same menu moves on to level index 1.
        Phone.choose(0x40000004);
        Phone.waitFor(0x20003001, 8000);
        assertEquals(1, game.levelNumber);
        assertEquals("Level 2", game.boxTitle);
    }

    @Test
    public void cheatBitsActInTheGame() throws Exception {
        Phone.newGame(0);
        int[] before = { game.timeLeft };
        synchronized (game) {
            // Each cheat bit is written under the lock, and the following sleeps give the game
            // thread time to act on it. Writing bit 1 a second time undoes the pause.
            game.cheatFlags = 1;
        }
        Thread.sleep(400);
        assertTrue(game.timerPaused);
        before[0] = game.timeLeft;
        Thread.sleep(300);
        assertEquals("the timer stands", before[0], game.timeLeft);
        synchronized (game) {
            game.cheatFlags = 1;
        }
        Thread.sleep(300);
        assertTrue(!game.timerPaused);
        synchronized (game) {
            game.cheatFlags = 8;
        }
        Thread.sleep(300);
        // After bit 8, timeLeft lies in (9000, 10000], which allows for time counted down during
        // the 300 ms wait.
        assertTrue(game.timeLeft <= 10000 && game.timeLeft > 9000);
        synchronized (game) {
            game.cheatFlags = 4;
        }
        Thread.sleep(300);
        assertEquals("a bomb to drop", 6, game.pieces[3].type);
        synchronized (game) {
            game.cheatFlags = 32;
        }
        Thread.sleep(300);
        assertEquals("one layer fewer drawn", 2, game.layerLimit);
        synchronized (game) {
            game.cheatFlags = 16;
        }
        Thread.sleep(300);
        assertEquals(3, game.layerLimit);
        synchronized (game) {
            game.cheatFlags = 64;
        }
        Thread.sleep(300);
        assertEquals("the ground blocks turn crushable", 5, game.board[6][0][0].type);
        synchronized (game) {
            game.cheatFlags = 128;
        }
        // Bit 128 ends the game at sub-step 8. The FIREs step through its messages to sub-step 1,
        // the level box newGame waits on, and then to sub-step 4, which is Phone.PLAY.
        waitForLow(8, 1000);
        assertEquals("Game over!", game.boxTitle);
        Phone.press(Phone.FIRE);
        assertEquals("fire shows the next message", 1, game.subStep);
        for (int i = 0; i < 6; i++)
            Phone.press(Phone.FIRE);
        waitForLow(1, 2000);
        Phone.press(Phone.FIRE);
        waitForLow(4, 2000);
        synchronized (game) {
            // Bit 2 then clears the level at once, giving sub-step 6 with levelNumber 1.
            game.cheatFlags = 2;
        }
        waitForLow(6, 2000);
        assertEquals("the level is skipped", 1, game.levelNumber);
    }
}
