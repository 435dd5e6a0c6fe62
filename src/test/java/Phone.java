import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator (headless) with the phone of stubs/ and presses its keys.
final class Phone {

    static final int FIRE = -26, LEFT = -61, RIGHT = -62, UP = -59, DOWN = -60, BACK = -12, SOFT = -4;

    static Util util;
    static Game game;

    // A new emulator, with an empty record store.
    static Game start() throws Exception {
        if (util != null)
            util.destroyApp(true);
        return launch(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml", "Util" });
            }
        });
    }

    // The MIDlet ended and started again in the same emulator, with the same record store.
    static Game restart() throws Exception {
        util.destroyApp(true);
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        return launch(new Runnable() {
            public void run() {
                emulator.initMIDlet(true);
            }
        });
    }

    private static Game launch(Runnable starter) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread thread = new Thread(starter);
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 200; i++) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != before && now instanceof Util && ((Util) now).game != null) {
                util = (Util) now;
                game = util.game;
                return game;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    // Waits out the splash screens, then presses a key.
    static void passSplash() throws Exception {
        waitFor(536875012, 5000);
        while (game.totalTime <= 8000 || game.elapsedTime <= 8000)
            Thread.sleep(50);
        press(FIRE);
    }

    // A fresh start through the language screen to the main menu.
    static Game toMainMenu() throws Exception {
        start();
        passSplash();
        waitFor(0x2000200b, 3000);
        press(FIRE);
        waitFor(0x20002000, 3000);
        return game;
    }

    static void press(int key) throws InterruptedException {
        hold(key, 250);
    }

    static void hold(int key, long ms) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(util).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    static boolean waitFor(int state, long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            if (game.state == state)
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    // Moves the menu selection to the item with this action and selects it.
    static void choose(int action) throws InterruptedException {
        int index = -1;
        for (int i = 0; i < game.menuData[2]; i++)
            if (game.menuData[4 + i * 4 + 3] == action)
                index = i;
        if (index < 0)
            throw new AssertionError("no item for action 0x" + Integer.toHexString(action) + " on screen " + game.currentScreen
                    + " in state 0x" + Integer.toHexString(game.state));
        for (int i = 0; i < 14 && game.selection != index; i++)
            press(game.selection < index ? DOWN : UP);
        press(FIRE);
    }

    static final int NEW_GAME = 0x40000 | 68, PLAY = 0x20003004;

    // Back to the main menu, from a game or a menu.
    static void mainMenu() throws InterruptedException {
        steady();
        for (int i = 0; i < 5 && !(game.state == 0x20002000 && game.currentScreen == 220); i++)
            press(BACK);
    }

    // From the main menu or a game: a new game in this mode, played from its first level.
    static void newGame(int mode) throws InterruptedException {
        mainMenu();
        choose(NEW_GAME);
        choose(0x40000001 + mode);
        if (game.currentScreen == 88)
            choose(0x200000);
        waitFor(0x20003001, 8000);
        press(FIRE);
        waitFor(PLAY, 3000);
    }

    // Lays the board out: blocks of {type, height, x, y, z}, and the piece to drop next.
    static void lay(int pieceType, int pieceHeight, int[]... blocks) {
        synchronized (game) {
            game.clearBlocks();
            game.board = new Block[7][7][3];
            for (int i = 0; i < blocks.length; i++) {
                int[] b = blocks[i];
                Block block = new Block(game, b[0], b[1], b[2], b[3], b[4]);
                block.place();
                game.addBlock(block);
            }
            game.pieces[3].type = pieceType;
            game.pieces[3].height = pieceHeight;
            game.pieces[3].initAnimation(0);
        }
    }

    // Walls on every cell where a dropped block enters the board.
    static int[][] entryWalls() {
        int[][] walls = new int[13][];
        for (int i = 0; i < 7; i++)
            walls[i] = new int[] { 3, 0, 0, i, 0 };
        for (int i = 0; i < 6; i++)
            walls[7 + i] = new int[] { 3, 0, i + 1, 6, 0 };
        return walls;
    }

    static void aim(int cursor) throws InterruptedException {
        for (int i = 0; i < 14 && game.cursor != cursor; i++)
            press(game.cursor < cursor ? RIGHT : LEFT);
        if (game.cursor != cursor)
            throw new AssertionError("cannot aim in state 0x" + Integer.toHexString(game.state));
    }

    // Drops the piece and waits until the board is still and the next piece is in play (or the level ends).
    static void drop() throws InterruptedException {
        press(FIRE);
        for (int t = 0; t < 8000 && (game.state & 0xFFF) == 2; t += 20)
            Thread.sleep(20);
        steady();
    }

    // Waits until the game has taken up its new state.
    static void steady() throws InterruptedException {
        for (int t = 0; t < 8000 && (game.state & 0xF0000000) != 0x20000000; t += 20)
            Thread.sleep(20);
    }
}
