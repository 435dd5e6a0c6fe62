import javax.microedition.midlet.MIDlet;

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
        MIDletBridge.getMIDletAccess(util).getDisplayAccess().keyPressed(key);
        Thread.sleep(250);
        MIDletBridge.getMIDletAccess(util).getDisplayAccess().keyReleased(key);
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
}
