/*
 * Checks the game's core rules directly against one shared Game: match scoring, falling blocks
 * turning crushable, weighted wave spawning, the no-moves test and the high-score table. Each
 * board test lays a fresh layout with Phone.lay and reads results straight from board, popup and
 * piece fields, so tests do not depend on one another's boards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, on boards laid out through Game and Block while the game waits in its menu.
public class RulesTest {

    /**
     * Shared by every test and set once in boot, so anything a test leaves behind, such as a
     * changed piece type, stays for the tests after it.
     */
    static Game game;

    /**
     * Starts game 0 and backs out of it, so the game sits in its menu while the tests lay their
     * own boards.
     */
    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.toMainMenu();
        Phone.newGame(0);
        Phone.press(Phone.BACK);
    }

    @Test
    public void groupsOfThreeOrMoreScoreByHeightSizeAndKind() {
        // Holds the game's lock so laying and checking a board runs as one step against any other
        // code that locks on the game.
        synchronized (game) {
            Phone.lay(0, 0, new int[] { 0, 0, 2, 2, 0 }, new int[] { 0, 0, 3, 2, 0 }, new int[] { 0, 0, 4, 2, 0 },
                    new int[] { 0, 0, 4, 3, 0 });
            // Traced: 30 × 4 blocks = 120, doubled = 240.
            assertEquals("four blocks: 30 each, doubled", 30 * 4 * 2, game.board[2][2][0].resolveMatches());
            assertEquals(2, game.board[4][3][0].state);

            Phone.lay(0, 0, new int[] { 0, 1, 2, 2, 0 }, new int[] { 0, 1, 2, 2, 1 }, new int[] { 1, 1, 2, 2, 2 });
            // Popups are cleared first so popupKind[0] below comes only from this match.
            game.clearPopups();
            // 30 + 60 + 700 × 3 = 2190.
            assertEquals("a level up scores more; a special 700", 30 + 60 + 700 * 3, game.board[2][2][0].resolveMatches());
            assertEquals("a special shows the popup of its colour", 1 + 2, game.popupKind[0]);

            Phone.lay(0, 0, new int[] { 0, 1, 2, 2, 0 }, new int[] { 0, 1, 3, 2, 0 }, new int[] { 0, 2, 4, 2, 0 },
                    new int[] { 3, 1, 2, 3, 0 });
            assertEquals("two of a colour, a wall between: no match", 0, game.board[2][2][0].resolveMatches());
            assertEquals(0, game.board[3][2][0].state);
            // With no match, the two same-coloured blocks still count as one group of 2.
            assertEquals("no block stays marked", 2, game.board[3][2][0].countConnected(1, 0));
        }
    }

    @Test
    public void aBlockFallingTwoLevelsTurnsCrushable() {
        synchronized (game) {
            Phone.lay(0, 0, new int[] { 0, 1, 3, 3, 2 }, new int[] { 0, 2, 5, 5, 1 });
            // Six updates give both blocks time to finish falling.
            for (int i = 0; i < 6; i++)
                game.updateBlocks();
            assertEquals(5, game.board[3][3][0].type);
            assertEquals("one level: it stays as it was", 0, game.board[5][5][0].type);
            // The slot the block fell from is left empty.
            assertEquals(null, game.board[3][3][2]);
        }
    }

    @Test
    public void spawnPicksByWeightAndMovesThroughTheWaves() {
        synchronized (game) {
            // Each entry reads as type then height, as the spawns below show; wave 0 has two
            // entries, wave 1 one.
            Block.waveTypes = new byte[][][] { { { 0, 2 }, { 6, 0 } }, { { 1, 1 } } };
            Block.waveWeights = new short[][] { { 0, 5 }, { 3 } };
            // Wave 0 ends after two spawns, and wave 1 lasts past the five spawns checked.
            Block.waveLengths = new short[] { 2, 222 };
            Block.waveIndex = 0;
            Block.waveCountdown = -1;
            for (int i = 0; i < 2; i++)
                assertEquals("a column of no weight is never picked", 6, Block.spawn(game).type);
            for (int i = 0; i < 5; i++) {
                Block b = Block.spawn(game);
                assertEquals("after two spawns the next wave, which lasts", 1, b.type);
                assertEquals(1, b.height);
            }
        }
    }

    @Test
    public void noMoreMovesWhenEveryEntryIsBlocked() {
        // Fetched outside the lock.
        int[][] walls = Phone.entryWalls();
        synchronized (game) {
            Phone.lay(0, 0, walls);
            assertTrue(game.canClear());
            game.board[0][3][0].type = 5;
            assertFalse("a crushable block at an entry can be crushed", game.canClear());
            game.board[0][3][0].type = 0;
            assertFalse("a block at an entry with room behind can be pushed", game.canClear());
            game.board[0][3][0].type = 3;
            // A bomb piece lets a move happen even with every entry blocked; the piece type is not
            // set back afterwards.
            game.pieces[3].type = 6;
            assertFalse("a bomb can always be dropped", game.canClear());
        }
    }

    @Test
    public void highScoresRankHigherFirstAndKeepFive() {
        Util util = Phone.util;
        // Two empty tables, so table 0 stays untouched while table 1 fills.
        util.counts = new int[2];
        assertEquals(0, util.rank(1, 0));
        util.addScore(1, "BBB", new int[] { 200 });
        util.addScore(1, "AAA", new int[] { 500 });
        util.addScore(1, "CCC", new int[] { 200 });
        assertEquals("AAA", util.recordName(1, 0));
        // Order is AAA 500, BBB 200, CCC 200.
        assertEquals("an equal score goes below", "CCC", util.recordName(1, 2));
        assertEquals(0, util.recordCount(0));
        util.addScore(1, "DDD", new int[] { 100 });
        util.addScore(1, "EEE", new int[] { 300 });
        assertEquals(5, util.recordCount(1));
        // The table is AAA 500, EEE 300, BBB 200, CCC 200, DDD 100; a score equal to the last
        // would go below it.
        assertEquals("a full table takes no score below its last", -1, util.rank(1, 100));
        util.addScore(1, "FFF", new int[] { 50 });
        assertEquals("DDD", util.recordName(1, 4));
        util.addScore(1, "GGG", new int[] { 400 });
        assertEquals(5, util.recordCount(1));
        // GGG 400 enters second and DDD 100 falls off the end.
        assertEquals("GGG", util.recordName(1, 1));
        assertEquals("the last is dropped", "CCC", util.recordName(1, 4));
        assertEquals(200, util.recordScores(1, 4)[0]);
    }
}
