/*
 * Runs a small block puzzle on a 132x176 GameCanvas. One thread loops about every 100 ms: it turns
 * key events into bit masks, advances a packed int state and paints the frame. Short-lived worker
 * threads load images, fonts and level data and report a progress value that the loop draws as a
 * bar. The state holds a phase in its top four bits, a screen group in bits 12–15 and a sub-state
 * in the low twelve bits; changeState, setLowBits and reset move between states, and updateGame
 * and paintState dispatch on them. Menus come from an int table (four header ints, then four ints
 * per item) and run through executeAction and handleCommand. Play uses a 7x7x3 board of Block
 * objects, a linked list of live blocks, score popups and message boxes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Serves as the Runnable for two kinds of thread: the one stored in thread runs the frame loop,
 * and each one started by startLoading runs a single load step. playerUpdate tracks which sound id
 * is currently playing.
 */
public final class Game extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    // =========================================================================
    // Screen / display
    // =========================================================================
    int state;
    /**
     * Shared helper that supplies strings, images, record stores, settings and score tables; set
     * by init and again by reinit.
     */
    public Util util;

    /**
     * Off-screen graphics from getGraphics; renderFrame fetches it again if painting throws.
     */
    private Graphics screenGraphics;

    /**
     * Logical view size recorded by setViewSize; init sets it to 132 by 176, the same sizes the
     * drawing code uses as constants.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Sub-state (low 12 bits) of the game group, saved when changeState leaves that group, so that
     * entering it again resumes the same sub-state.
     */
    int savedSub;
    /**
     * State before the last changeState or setStateBits; buildScreen compares it with 4097 (splash
     * sub-state 1, phase 0).
     */
    int prevState;
    /**
     * Frame-loop thread; setting it to null lets gameLoop finish its current pass and then end.
     */
    private Thread thread;
    private long lastTime;
    /**
     * Milliseconds added up by gameLoop; drawState shows the bonus image only after it passes
     * 8000, and handleCommand group 65536 resets it to 0.
     */
    protected long totalTime;
    /**
     * Set when changeState enters the game group from another group; buildScreen then keeps items
     * of kind -1 and labels them with string 203. Cleared by clearRestart and quit.
     */
    boolean restartPending;
    /**
     * Set by pauseGame while the game group is showing; gameLoop consumes it by returning to the
     * main menu.
     */
    boolean resumeFlag;
    /**
     * True between pauseGame and showNotify; while set, gameLoop skips both update and painting.
     */
    boolean hidden;
    /**
     * newGame and continueFlag are read by reset in the game group: newGame runs resetRound once,
     * and continueFlag is only cleared.
     */
    boolean newGame;
    boolean continueFlag;
    /**
     * Load step number handed to the worker thread; drawMenuPanel also uses it to choose the
     * loading text, and run sets it back to 0 when the step ends.
     */
    private int action;
    /**
     * Bit k for index k of keyCodes; both arrays have 26 entries, so every listed code has its own
     * bit.
     */
    private static final int[] powers = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000};
    /**
     * Codes recognised by keyToMask, where the index gives the bit. '#' appears at 11 and 24 and
     * -12 at 13 and 25, so these keys set two bits each: 0x800 and 0x1000000 for '#', and 0x2000
     * and 0x2000000 for -12.
     */
    private int[] keyCodes = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -11, -12, -4, -1, -61, -62, -59, -60, -26, -17, -13, -14, '#', -12};
    /**
     * Extra bits for the first twelve codes only. '2', '4', '5', '6' and '8' also set 262144,
     * 65536, 1048576, 131072 and 524288. Keys -59, -61, -26, -62 and -60 get those same bits from
     * powers, so both sets of keys pass the same menu and play tests.
     */
    private int[] extraMasks = {0, 0, 262144, 0, 65536, 1048576, 131072, 0, 524288, 0, 0, 0};
    /**
     * Held-key mask: keyPressed ORs bits in, and gameLoop removes released bits at the start of
     * each pass.
     */
    long pressedKeys;
    /**
     * Bits released since the last pass; keyPressed clears a bit again if its key goes down before
     * the loop applies the release.
     */
    long releasedKeys;
    /**
     * Bits pressed since the last pass; gameLoop passes them on as pressed and zeroes them, so
     * each press is seen once.
     */
    long pressedThisFrame;
    /**
     * The last digit keys typed, packed four bits each (0–9, '*' = 10, '#' = 11) with the newest
     * in the low nibble. Shifting an int keeps only the last eight keys, and any other key clears
     * it.
     */
    private int keyBuffer;
    /**
     * Packed key sequences that keyPressed compares with keyBuffer; a match on entry k sets bit k
     * of cheatFlags.
     */
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * updateGame acts on bits 0, 4, 5, 6 and 7 in any state, and the aiming sub-state acts on bits
     * 1, 2 and 3. Each handler clears the whole field when it fires.
     */
    public int cheatFlags;
    /**
     * Load percentage drawn as a bar. A finished worker sets it to 101, above the progress <= 100
     * test in drawState, so the fill stops being drawn.
     */
    protected int progress;
    public Image splashImage;
    public Image bonusImage;

    // =========================================================================
    // State / game logic
    // =========================================================================
    int pendingAction = -1;
    /**
     * Follows the phase: onStateChange sets it true only for phase 536870912. handleKeys runs soft
     * commands only while it is true.
     */
    boolean soundOn;
    /**
     * Fixed bytes that buildPng copies: the first 29 open every image, bytes 29–40 close it, and
     * bytes 41–53 are inserted when colorType & 4 is set and alpha is 255.
     */
    static final byte[] pngTemplate = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};

    // =========================================================================
    // Sound players
    // =========================================================================
    Player[] players;
    /**
     * The six arrays below are parallel and indexed by sound slot; resizeSounds reallocates them
     * together.
     */
    InputStream[] streams;
    int[] playerTypes;
    /**
     * Sound id per slot; 0 marks a free slot, which stopAllPlayers skips.
     */
    short[] playerSounds;
    short[] playerTags;
    boolean[] playerLoop;
    /**
     * Number of slots in use, counted from index 0; stopSound lowers it only when the freed slot
     * is the last one.
     */
    int playerCount;
    /**
     * closePlayer lowers this count when it releases a player in state 300 or 400
     * (Player.PREFETCHED or STARTED).
     */
    int activePlayers;
    /**
     * Byte budget for buffered sound data. Once bufferedBytes exceeds it, closePlayer fully closes
     * players and drops their streams; reinit sets it to 0.
     */
    int bufferLimit;
    int bufferedBytes;
    // Currently playing sound ID
    int currentSoundId;
    /**
     * Repeats left for a looping sound; -1 keeps a looping slot playing through every endOfMedia
     * event.
     */
    int loopCount;
    /**
     * Current screen table from buildScreen: [0] title string id, [1] flags, [2] item count, [3]
     * initial selection. Four ints follow per item: +0 label string id, +1 extra string id, +2
     * kind, +3 action.
     */
    public int[] menuData;
    /**
     * Offset of the current screen in screenData. Screen ids such as 24, 112 and 220 are these
     * offsets.
     */
    public int currentScreen;
    public int selection;
    /**
     * Screen offsets visited, used by popScreen. begin gives it room for eight entries, and
     * enterScreen pushes every screen whose flags lack 4096.
     */
    public int[] backStack;
    public int stackDepth;
    /**
     * Int table holding every screen, loaded from resource 131 by initGame.
     */
    public int[] screenData;
    /**
     * Twelve ints: [2] counts commands, and two four-int slots at 4 and 8 hold type, label, id and
     * flags. runCommand runs the flags int of slot 0 or 1 as an action.
     */
    public int[] commandTable;
    /**
     * Drop position 0–13: 0–6 select a line along one board edge and 7–13 a line along the other.
     * It is -1 while a dropped piece resolves.
     */
    public int cursor;
    public int savedCursor;
    /**
     * Game mode 0 or 1. It picks the level set, and in mode 1 only type-1 blocks count toward
     * remaining.
     */
    public int mode;
    public int savedMode;
    /**
     * Mode chosen in the menu; executeAction copies it into mode when an action of group 2097152
     * runs.
     */
    public int pendingMode;
    /**
     * Zero-based level. Level data is indexed by levelNumber % 50, and each full 50 levels played
     * cuts the time limit by 15%.
     */
    public int levelNumber;
    public int savedLevelNumber;
    /**
     * Blocks still to clear; updateLogic finishes the level when it reaches 0 and the board is
     * settled.
     */
    public int remaining;
    /**
     * Milliseconds left in the level; the HUD shows whole seconds.
     */
    public int timeLeft;
    public int totalScore;
    /**
     * Score, level and mode of the stored save; -1 in all three means there is no save.
     */
    public int savedScore;
    public int levelScore;
    public int comboBonus;
    public int timeBonus;
    public int roundScore;
    /**
     * penaltyDrop and penaltyBlock hold negative totals that computeScore adds up; buildLevel
     * zeroes them.
     */
    public int penaltyDrop;
    public int penaltyBlock;
    /**
     * Set by updateCursorRow to the last free cell index along the cursor line; drawCursor draws
     * dropOffset + 1 tiles, and the type-6 piece clears that many cells.
     */
    public int dropOffset;
    /**
     * Milliseconds until blinkSprite plays again; each reset sets it to 5000 plus
     * Util.random(10000).
     */
    public int blinkTimer;
    /**
     * Milliseconds the combo banner stays up; a combo sets it to 2000.
     */
    public int bonusTimer;
    public int chainIndex;
    public int groupCount;
    public int blockCount;
    /**
     * Mode whose level set is in levelData; -1 forces the first load.
     */
    public int loadedMode = -1;
    /**
     * Milliseconds left of the type-6 piece's explosion, started at 1039 by tryDrop.
     */
    public int effectTimer;
    public int fontId;
    /**
     * Index (0–2) of the letter being edited during high-score name entry.
     */
    public int nameLength;
    public int caretX;
    public int caretWidth;
    /**
     * Score table being listed (0 or 1). drawDialog also uses it to choose which side gets the
     * mark on screen 112.
     */
    public int slot;
    /**
     * Number of non-null entries in movers, kept in step by addMover and updateActors.
     */
    public int activeMovers;
    public int dropCounter;
    /**
     * Text line height in pixels; loadStep -2 sets it to 10, and list and message layouts are
     * derived from it.
     */
    public int lineHeight;
    /**
     * Which message sub-state 8 shows; pressing select moves it on.
     */
    public int subStep;
    /**
     * Milliseconds left or right has been held; past 400 the move repeats on every pass.
     */
    public int holdTime;
    /**
     * Milliseconds counted by updateGame; paintState swaps splash images at 4000 and shows the
     * bonus image after 8000.
     */
    public int elapsedTime = 0;
    byte[][] levelData;
    /**
     * Signed byte table indexed 0–255 by updatePopups for sideways sway.
     */
    byte[] sineTable;
    boolean levelStarted;
    boolean restoreSaved;
    boolean falling;
    boolean scorePending;
    boolean introShown;
    boolean timerPaused;
    boolean canRetry;
    boolean animating;
    /**
     * drawDialog paints only while this is set and then clears it, so menu screens repaint only
     * after something changes.
     */
    boolean needsRedraw;

    // =========================================================================
    // Blocks (linked list via Block.next)
    // =========================================================================
    public Block[] pieces;
    /**
     * Board cells as board[a][b][z], each index 0–6 except z, which is layer 0–2.
     */
    public Block[][][] board;
    public Block blockList = null;
    public Block[] movers;
    /**
     * Three backgrounds used in turn, one per block of ten levels.
     */
    Image[] backgroundImages;
    Image tileImage;
    Image digitsImage;
    Image bgImage;
    Image frameImage;
    Image arrowImage;
    Image saveMarkImage;
    Image titleImage;
    Image buttonImage;
    Image nextSplash;

    public Sprite bonusSprite;
    public Sprite blockSprite;
    public Sprite blinkSprite;
    public Sprite explodeSprite;
    public Sprite popupSprite;
    public Sprite cellSprite;

    char[] nameChars;
    String labelText;
    String valueText;

    /**
     * Used as the fill colour behind the splash image in paintState; set to 0 when the second
     * splash replaces the first.
     */
    int splashOffset = 0;
    /**
     * Number of board layers drawBoard paints (0–3); cheat bits 4 and 5 change it.
     */
    int layerLimit = 3;
    /**
     * Set by menu actions 4 and 8 so the game group jumps to the level intro once set-up is done.
     */
    boolean pendingNav;

    // =========================================================================
    // Popup arrays
    // =========================================================================
    public int[] popupBaseX = new int[8];
    /**
     * popupX is popupBaseX plus sway and is recomputed every pass.
     */
    public int[] popupX = new int[8];
    public int[] popupY = new int[8];
    /**
     * Number shown for kind-0 popups; for kind 2 and above, animation time passed to popupSprite.
     */
    public int[] popupAge = new int[8];
    /**
     * Milliseconds of life left; addPopup starts it at 1500, and 0 or less marks a free slot.
     */
    public int[] popupLife = new int[8];
    public int[] popupKind = new int[8];

    // =========================================================================
    // List/message state
    // =========================================================================
    boolean wideMenu;
    /**
     * Left x or centre x of list rows, chosen by setList from the alignment.
     */
    int listX;
    int listPad;
    int listCount;
    /**
     * listVisible and listScroll define the window into listItems: listScroll is the first row
     * shown.
     */
    int listVisible;
    int listScroll;
    int listAlign;
    String listTitle;
    /**
     * Rows of the dialog list; listValues, when not null, holds a right-aligned value for each
     * row.
     */
    String[] listItems;
    String[] listValues;
    int boxRows;  // total rows of 16px cells
    int boxY;              // computed display y position
    /**
     * msgLines, msgVisible and msgScroll work like the list fields, for the message box drawn over
     * the board.
     */
    int msgLineCount;
    int msgVisible;
    int msgScroll;
    int msgAlign;
    String boxTitle;
    String[] msgLines;
    String[] msgValues;

    /**
     * Stores the helper, switches to full screen, records a 132x176 view and takes the off-screen
     * Graphics that renderFrame draws into.
     */
    public final void init(Util main) {
        util = main;
        setFullScreenMode(true);
        setViewSize(0, 0, 132, 176);
        screenGraphics = getGraphics();
    }

    /**
     * Always reports 176, whatever the device screen, matching the layout constants used
     * everywhere.
     */
    public final int getHeight() {
        return 176;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    /**
     * Paints the current state into the off-screen buffer and flushes it to the display; on any
     * exception the frame is dropped and the Graphics is fetched again.
     */
    final void renderFrame() {
        try {
            paintState(screenGraphics, state);
            flushGraphics();
        } catch (Exception e) {
            screenGraphics = getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void setViewSize(int x, int y, int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Thin wrapper over buildPng with the same arguments.
     */
    public final Image makeImage(int w, int h, int bitDepth, byte[] pixels, int dataLen, byte[] palette, int transparent, int colorType) {
        return buildPng(w, h, bitDepth, pixels, dataLen, palette, transparent, colorType);
    }

    public final void bind(Util main) {
        init(main);
    }

    /**
     * Fills the first eight of ten slots with the packed sequences keyPressed compares; cheatCount
     * of 8 limits that search.
     */
    protected final void initCheats() {
        Util.reset(1);
        cheatCount = 0;
        cheatCodes = new int[10];
        cheatCodes[cheatCount++] = 336888869;
        cheatCodes[cheatCount++] = 1377075236;
        cheatCodes[cheatCount++] = 1445336336;
        cheatCodes[cheatCount++] = -2025770375;
        cheatCodes[cheatCount++] = -2041281447;
        cheatCodes[cheatCount++] = 1129792371;
        cheatCodes[cheatCount++] = 1984242454;
        cheatCodes[cheatCount++] = 2034374002;
    }

    /**
     * Starts the frame loop only if none is running. Priority 1 is Thread.MIN_PRIORITY, below the
     * priority-5 loader threads.
     */
    final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.setPriority(1);
            thread.start();
        }
    }

    public final void stopThread() {
        thread = null;
    }

    /**
     * Both the frame loop and each loader run through this method; the thread identity decides
     * which job it does.
     */
    public final void run() {
        if (Thread.currentThread() == thread) {
            gameLoop();
        } else {
            // Clears a pending pause return before loading, so a load does not end in a jump to
            // the main menu.
            resumeFlag = false;
            try {
                loadStep(action);
            } catch (IOException e) {
            }
            // 101 is above the 100 limit drawState tests, so the fill disappears. action 0 makes
            // drawMenuPanel fall back to its default text.
            progress = 101;
            action = 0;
            // reset sets the active phase, which ends the loading display and lets the next update
            // act on the loaded state.
            reset();
        }
    }

    /**
     * Runs soft commands before the game update. Returning true makes gameLoop skip update and
     * painting for that pass. A queued pendingAction runs first, whatever the keys.
     */
    public final boolean handleKeys(int state, long pressedKeys) {
        if (pendingAction != -1) {
            runCommand(pendingAction);
            pendingAction = -1;
        }
        // Key -4 (bit 0x4000) and key -1 (bit 0x8000) run command slots 0 and 1, only while
        // soundOn is set, which means the active phase.
        if ((pressedKeys & 0x4000L) != 0L && soundOn) {
            return runCommand(0);
        } else if ((pressedKeys & 0x8000L) != 0L && soundOn) {
            return runCommand(1);
        } else if ((pressedKeys & 0x2000L) != 0L) {
            if ((state & 0xF000F000) == 0x20002000) {
                popScreen();
                return true;
            } else if ((state & 0xF000F000) == 0x20003000) {
                showMain();
                return true;
            }
        }
        return false;
    }

    /**
     * Always reports the key as handled after going to the main menu.
     */
    public final boolean backPressed() {
        showMain();
        return true;
    }

    private final void gameLoop() {
        lastTime = System.currentTimeMillis();

        while (thread != null) {
            long now;
            // delta is milliseconds since the previous pass; totalTime gets it even when the
            // update is skipped.
            long delta = (int) ((now = System.currentTimeMillis()) - lastTime);
            lastTime = now;
            totalTime += delta;
            // Releases are applied before held is copied. A key pressed and released between two
            // passes is missing from held but still present in pressed through pressedThisFrame.
            pressedKeys &= ~releasedKeys;
            releasedKeys = 0L;
            // After a pause during play, the first pass back in the active game group goes to the
            // main menu instead of updating.
            if ((state & -4096) == 536883200 && resumeFlag) {
                resumeFlag = false;
                if (backPressed()) {
                    continue;
                }
            }
            // A negative delta, or a gap of 500 ms or more such as after the app was hidden, skips
            // input and update for that pass but still paints.
            if (delta >= 0L && delta < 500L) {
                try {
                    long held = pressedKeys;
                    long pressed = pressedThisFrame;
                    pressedThisFrame = 0L;
                    if (!handleKeys(state, pressed)) {
                        if (!hidden) {
                            updateGame(delta, state, held, pressed);
                        }
                    } else {
                        // A handled soft command skips painting and the sleep, so the next pass
                        // runs at once.
                        continue;
                    }
                } catch (Exception ex) {
                    // An exception from update also drops painting and the sleep for that pass.
                    continue;
                }
            }
            if (!hidden) {
                renderFrame();
            }
            // Targets 100 ms per pass: a pass that took 30 ms sleeps 70, and one over 95 ms still
            // sleeps 5 so other threads get time.
            sleep(Math.max(5L, 100L - (System.currentTimeMillis() - now)));
        }
    }

    public final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Called by loader threads; the 10 ms pause gives the loop thread a chance to paint the new
     * bar.
     */
    public final void setProgress(int value) {
        progress = value;
        sleep(10L);
    }

    /**
     * Optionally clears the screen to color, then centres img; anchor 20 is TOP|LEFT, so the
     * corner is computed from the image size.
     */
    public final void drawSplash(Graphics g, int state, Image img, boolean clear, int color) {
        if (clear) {
            g.setColor(color);
            g.fillRect(0, 0, 132, 176);
        }
        if (img != null) {
            g.drawImage(img, (132 - img.getWidth()) / 2, (176 - img.getHeight()) / 2, 20);
        }
    }

    /**
     * In the loading phase (top bits 0x10000000) outside the splash group, draws the loading
     * panel. In the splash group, draws the splash image and, except on state 536875012, a 70-px
     * progress bar. Example: progress 51 fills (51 - 1) * 70 / 100 = 35 px.
     */
    public final void drawState(Graphics g, int state) {
        g.setClip(0, 0, 132, 176);
        if ((state & -268435456) == 268435456 && (state & 61440) != 4096) {
            drawMenuPanel(g, action, progress);
        } else if ((state & 61440) == 4096) {
            // On the last splash state, once 8 s have passed, the bonus image replaces the splash
            // for good, with the blinking marker under it.
            if (state == 536875012 && totalTime > 8000L && bonusImage != null) {
                drawSplash(g, state, bonusImage, true, -1);
                splashImage = null;
                drawBlink(g);
            } else {
                drawSplash(g, state, splashImage, true, 0);
                if (state != 536875012) {
                    if (progress <= 100) {
                        g.setColor(15974502);
                        g.fillRect(31, 150, (progress - 1) * 70 / 100, 6);
                    }
                    g.setColor(0);
                    g.drawRect(31, 150, 69, 5);
                }
            }
        }
    }

    /**
     * Blinks on a 250 ms beat: on even quarter-seconds it draws a five-line triangle narrowing
     * from 9 px at y 169 to 1 px at y 173, with a black copy one pixel down and right.
     */
    public final void drawBlink(Graphics g) {
        if ((totalTime / 250L & 1L) == 0L) {
            for (int k = 0; k < 5; k++) {
                g.setColor(0);
                g.drawLine(61 + k + 1, 169 + k + 1, 70 - k, 169 + k + 1);
                g.setColor(15974502);
                g.drawLine(61 + k, 169 + k, 69 - k, 169 + k);
            }
        }
    }

    /**
     * Only states that carry a phase change soundOn; a phase-0 state leaves it as it was.
     */
    public final void onStateChange(int oldState, int newState) {
        if ((newState & -268435456) != 0) {
            setSoundOn((newState & -268435456) == 536870912);
        }
    }

    /**
     * Clears the soft commands, records prevState and stores newState with its top four bits
     * cleared, so a new state starts in phase 0 until reset or setStateBits adds a phase. Leaving
     * the game group (0x3000) saves its sub-state, and entering it from another group restores
     * that sub-state and sets restartPending. Example: going from 0x20003004 to a menu saves 4,
     * and a later changeState(12288) becomes 12292.
     */
    public final void changeState(int newState) {
        clearCommandTable();
        prevState = state;
        if ((prevState & 61440) == 12288) {
            savedSub = prevState & 4095;
        } else if ((newState & 61440) == 12288) {
            newState = (newState & -4096) | savedSub;
            if (!restartPending) {
                restartPending = true;
            }
        }
        state = newState & 268435455;
        onStateChange(prevState, state);
    }

    /**
     * Keeps the group of the current state and replaces its sub-state. Because this goes through
     * changeState, the phase drops to 0 and the next update pass ends with reset, which restores
     * the active phase.
     */
    public final void setLowBits(int value) {
        changeState((state & -4096) | value);
    }

    /**
     * Adds a phase to the current state without clearing the command table or touching savedSub.
     */
    private final void setStateBits(int value) {
        prevState = state;
        state = (state & 268435455) | value;
        onStateChange(prevState, state);
    }

    /**
     * Finishes a state's set-up. In the game group it applies newGame through resetRound or drops
     * continueFlag. It then clears all key bits so the key that caused the change is not seen
     * again, and sets the active phase, which also turns sound on.
     */
    public final void reset() {
        if ((state & 61440) == 12288) {
            if (newGame) {
                resetRound();
                newGame = false;
            } else if (continueFlag) {
                continueFlag = false;
            }
        }
        releasedKeys = 0L;
        pressedThisFrame = 0L;
        pressedKeys = 0L;
        setStateBits(536870912);
    }

    /**
     * Drives the start-up chain: 4096 loads step -1, the active 536875008 moves to 4098, which
     * loads -5, the active 536875010 moves to 4100, which loads -2, and the chain ends on the
     * active 536875012 splash.
     */
    public final void mapEvent(long delta, int state, long keys, long pressedKeys) {
        switch (state) {
            case 4096:
                startLoading(-1);
                break;
            case 4098:
                startLoading(-5);
                break;
            case 4100:
                startLoading(-2);
                break;
            case 16384:
                break;
            case 536875008:
                changeState(4098);
                break;
            case 536875010:
                changeState(4100);
                break;
        }
    }

    /**
     * Scans every entry and ORs in the bit of each matching index, so a code listed twice gets
     * both bits and an unknown code gives 0. Example: '5' (index 5) gives 0x20 | 1048576.
     */
    final int keyToMask(int keyCode) {
        int result = 0;
        for (int k = keyCodes.length - 1; k >= 0; k--) {
            if (keyCode == keyCodes[k]) {
                if (k < extraMasks.length) {
                    result |= powers[k] | extraMasks[k];
                } else {
                    result |= powers[k];
                }
            }
        }
        return result;
    }

    public final void keyPressed(int keyCode) {
        // Digit keys add a nibble to keyBuffer; every key, digit or not, then also sets its mask
        // bits.
        int digit = 0;
        switch (keyCode) {
            case '0': digit = 0; break;
            case '1': digit = 1; break;
            case '2': digit = 2; break;
            case '3': digit = 3; break;
            case '4': digit = 4; break;
            case '5': digit = 5; break;
            case '6': digit = 6; break;
            case '7': digit = 7; break;
            case '8': digit = 8; break;
            case '9': digit = 9; break;
            case '*': digit = 10; break;
            case '#': digit = 11; break;
            // Any non-digit key empties the buffer; the shift below then leaves it at 0.
            default: keyBuffer = 0; break;
        }
        // Example: typing 1 then 2 leaves 0x12 in the low byte.
        keyBuffer = (keyBuffer << 4) | digit;
        for (int k = 0; k < cheatCount; k++) {
            // The first match sets that code's bit and empties the buffer, so the same keys must
            // be typed again to trigger it again.
            if (cheatCodes[k] == keyBuffer) {
                cheatFlags |= (1 << k);
                keyBuffer = 0;
                break;
            }
        }
        int mask = keyToMask(keyCode);
        pressedKeys |= mask;
        // Marks the bits both held and newly pressed, and cancels a release of the same key still
        // waiting for the loop.
        pressedThisFrame |= mask;
        releasedKeys &= ~mask;
    }

    protected final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Only records the release; gameLoop removes the bits from pressedKeys on its next pass.
        int mask = keyToMask(keyCode);
        releasedKeys |= mask;
    }

    /**
     * Touch input is not handled; the three pointer callbacks do nothing.
     */
    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Clears restartPending and turns sound off, flushes stored data (ignoring IOException), then
     * asks the helper to destroy the app.
     */
    public final void quit() {
        restartPending = false;
        setSoundOn(false);
        try {
            util.flush();
        } catch (IOException e) {
        }
        util.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Acts once per hide: stops sounds and, during play, sets resumeFlag so gameLoop goes to the
     * main menu after the app shows again.
     */
    public final void pauseGame() {
        if (hidden) return;
        hidden = true;
        stopAllSounds();
        if ((state & 61440) == 12288) {
            resumeFlag = true;
        }
    }

    /**
     * Start-up load work. Step -5 loads image 0 as the splash when it is missing and asks the
     * helper to show the game. Step -2 loads image 2 as the bonus image while moving progress from
     * 10 to 20. Step -1 runs initGame. Image failures are swallowed, leaving the field null, which
     * the draw code checks.
     */
    public final void loadPhase(int phase) throws IOException {
        switch (phase) {
            case -5:
                if (splashImage == null) {
                    try { splashImage = Util.loadImage(0); } catch (Exception e) {}
                    util.showGame();
                    return;
                }
                break;
            case -2:
                setProgress(10);
                try {
                    bonusImage = Util.loadImage(2);
                } catch (Exception e) {}
                setProgress(20);
                break;
            case -1:
                initGame();
                return;
        }
    }

    /**
     * Switches to the loading phase and starts a priority-5 worker whose run method executes
     * loadStep(phase). The worker's reset ends the loading phase. action is a single shared field,
     * so only one load can be in flight.
     */
    public final void startLoading(int phase) {
        action = phase;
        progress = 0;
        setStateBits(268435456);
        Thread worker = new Thread(this);
        worker.setPriority(5);
        worker.start();
    }

    public final String text(int index) {
        return util.getString(index);
    }

    public final void clearRestart() {
        restartPending = false;
    }

    public final boolean hasRestart() {
        return restartPending;
    }

    /**
     * Assembles PNG bytes in memory from a palette and pixel rows and decodes them with
     * Image.createImage. colorType & 1 means pixels already hold dataLen bytes of compressed image
     * data. Otherwise the rows are wrapped uncompressed. Chunk lengths and CRCs are written
     * big-endian by writeInt.
     */
    public static final Image buildPng(int width, int height, int bitDepth, byte[] pixels, int dataLen, byte[] palette, int alpha, int colorType) {
        // Bytes per pixel row, rounded up. Example: width 10 at 4 bits gives (40 + 7) >> 3 = 5.
        int rowBytes = (width * bitDepth + 7) >> 3;
        // Uncompressed rows carry one filter byte each: 5-byte rows, 8 high, need (5 + 1) * 8 = 48
        // bytes.
        int dataSize = (colorType & 1) != 0 ? dataLen : (rowBytes + 1) * height;
        int paletteEntries = palette.length / 3;
        // 80 fixed bytes plus the image data and the palette; transparency adds more below.
        int totalSize = 80 + dataSize + palette.length;

        // Transparency costs 12 bytes of chunk overhead plus one byte per palette entry when alpha
        // < 255. Otherwise it costs 13 bytes, the size of the template block copied for colorType
        // & 4.
        if ((colorType & 4) != 0 || alpha < 255) {
            totalSize += 12;
            if (alpha < 255) {
                totalSize += paletteEntries;
            } else {
                totalSize++;
            }
        }

        byte[] png = new byte[totalSize];
        System.arraycopy(pngTemplate, 0, png, 0, 29);
        // Width and height are written as 16-bit big-endian values into zeroed bytes of the copied
        // template, so only sizes up to 65535 fit.
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bitDepth;

        int pos = 29;
        // CRC of the 17 bytes just before pos.
        pos = writeInt(png, pos, crc32(png, pos, 17));
        // Palette chunk: length, type, the palette bytes, then a CRC over type and data
        // (palette.length + 4 bytes).
        pos = writeInt(png, pos, palette.length);
        pos = writeInt(png, pos, 1347179589);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));

        // One alpha byte per palette entry: entry 0 gets 0 when colorType & 4 is set, and every
        // other entry gets alpha.
        if (alpha < 255) {
            pos = writeInt(png, pos, paletteEntries);
            pos = writeInt(png, pos, 1951551059);
            if ((colorType & 4) != 0) {
                png[pos++] = 0;
            } else {
                png[pos++] = (byte) alpha;
            }
            for (int i = 1; i < paletteEntries; i++) {
                png[pos++] = (byte) alpha;
            }
            pos = writeInt(png, pos, crc32(png, pos, paletteEntries + 4));
        } else if ((colorType & 4) != 0) {
            System.arraycopy(pngTemplate, 41, png, pos, 13);
            pos += 13;
        }

        if ((colorType & 1) != 0) {
            // Pre-compressed data is copied unchanged; its CRC covers the 4 type bytes plus
            // dataLen, which equals dataSize in this branch.
            pos = writeInt(png, pos, dataLen);
            pos = writeInt(png, pos, 1229209940);
            System.arraycopy(pixels, 0, png, pos, dataLen);
            pos += dataLen;
            pos = writeInt(png, pos, crc32(png, pos, dataSize + 4));
        } else {
            // Chunk length is dataSize plus 11: 2 header bytes, 5 stored-block header bytes and a
            // 4-byte Adler-32.
            pos = writeInt(png, pos, dataSize + 11);
            pos = writeInt(png, pos, 1229209940);
            // zlib header followed by a single stored (uncompressed) deflate block
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
            // Block length is little-endian, followed by its one's complement, as a stored deflate
            // block requires; such a block holds at most 65535 bytes.
            png[pos++] = (byte) dataSize;
            png[pos++] = (byte) (dataSize >> 8);
            png[pos++] = (byte) ~dataSize;
            png[pos++] = (byte) (~dataSize >> 8);
            // Each row gets filter byte 0 (no filtering) followed by its rowBytes pixel bytes.
            for (int row = 0; row < height; row++) {
                png[pos++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }
            // Adler-32 covers the dataSize bytes just written, filter bytes included; the chunk
            // CRC then covers 15 + dataSize bytes, from the type to the checksum.
            pos = writeInt(png, pos, adler32(png, pos, dataSize));
            pos = writeInt(png, pos, crc32(png, pos, dataSize + 15));
        }

        // The image ends with the 12 closing bytes of the template.
        System.arraycopy(pngTemplate, 29, png, pos, 12);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Adler-32 over the len bytes ending just before end. Example: bytes {1, 2} give a = 4, b = 6,
     * so the result is (6 << 16) + 4.
     */
    private static int adler32(byte[] data, int end, int len) {
        int a = 1;
        int b = 0;
        for (int i = end - len; i < end; i++) {
            a = (a + (data[i] & 255)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) + a;
    }

    /**
     * Bitwise CRC-32 without a lookup table over the len bytes ending just before end; each byte
     * takes eight shift-and-xor steps.
     */
    private static int crc32(byte[] data, int end, int len) {
        int crc = -1;
        for (int i = end - len; i < end; i++) {
            int byteVal = (crc ^ data[i]) & 255;
            for (int j = 0; j < 8; j++) {
                if ((byteVal & 1) == 1) {
                    byteVal = -306674912 ^ byteVal >>> 1;
                } else {
                    byteVal >>>= 1;
                }
            }
            crc = byteVal ^ crc >>> 8;
        }
        return ~crc;
    }

    /**
     * Writes value big-endian at offset and returns the offset just past it, so calls can be
     * chained.
     */
    public static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset++] = (byte) value;
        return offset;
    }

    /**
     * Rebinds the display, gives the sound slot arrays room for five players and marks nothing as
     * playing; a buffer limit of 0 means closePlayer fully closes players whenever any bytes are
     * buffered.
     */
    public final void reinit(Util main) {
        bind(main);
        util = main;
        resizeSounds(5);
        currentSoundId = -1;
        bufferLimit = 0;
    }

    /**
     * Stops every allocated player, swallowing MediaException per player, and zeroes loopCount.
     * Players are only stopped, not closed, so their slots stay in use.
     */
    public final void stopSounds(int tag) {
        loopCount = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
        currentSoundId = -1;
    }

    public final void stopAllSounds() {
        stopSounds(0);
    }

    /**
     * On "started", records the sound id of the matching slot. On end, stop, device loss or close,
     * clears the current id, and for a looping slot counts down loopCount. A loopCount of -1 keeps
     * the loop going on endOfMedia. When the count runs out, the slot loses its loop flag and
     * stopSound releases it.
     */
    public final void playerUpdate(Player player, String state, Object data) {
        if (state.equals("started")) {
            int i = 0;
            while (i < playerCount && players[i] != player) {
                i++;
            }
            if (i < playerCount) {
                currentSoundId = playerSounds[i];
            }
        }
        if (state.equals("endOfMedia") || state.equals("stopped") || state.equals("deviceUnavailable") || state.equals("closed")) {
            int i = 0;
            while (i < playerCount && players[i] != player) {
                i++;
            }
            if (i < playerCount) {
                currentSoundId = -1;
                if (playerLoop[i]) {
                    if (state.equals("endOfMedia") && loopCount == -1) {
                        return;
                    }
                    if (--loopCount > 0) return;
                    playerLoop[i] = false;
                    stopSound(playerSounds[i]);
                }
            }
        }
    }

    public final int currentSound() {
        return currentSoundId;
    }

    /**
     * Closes the slot's player fully, rewinds its stream, subtracts the bytes still available from
     * bufferedBytes and frees the slot by zeroing its sound id. Any exception ends the release at
     * that step.
     */
    public final void stopSound(int soundId) {
        int idx;
        if ((idx = findPlayer(soundId)) != -1) {
            try {
                currentSoundId = -1;
                closePlayer(idx, false);
                if (streams[idx] != null) {
                    streams[idx].reset();
                    bufferedBytes -= streams[idx].available();
                    streams[idx] = null;
                }
                playerSounds[idx] = 0;
                if (idx == playerCount - 1) {
                    playerCount--;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void stopAllPlayers() {
        // Walks every slot up to capacity, not just playerCount, and releases each one still
        // holding a sound id.
        for (int k = 0; k < playerSounds.length; k++) {
            if (playerSounds[k] != 0) {
                stopSound(playerSounds[k]);
            }
        }
    }

    /**
     * Reallocates all six slot arrays at the new size and copies the first playerCount entries;
     * the first call finds no arrays and copies nothing.
     */
    private void resizeSounds(int newCapacity) {
        Player[] oldPlayers = this.players;
        boolean[] oldLoops = this.playerLoop;
        short[] oldSounds = this.playerSounds;
        short[] oldTags = this.playerTags;
        InputStream[] oldStreams = this.streams;
        int[] oldTypes = this.playerTypes;
        this.players = new Player[newCapacity];
        this.playerSounds = new short[newCapacity];
        this.playerLoop = new boolean[newCapacity];
        this.playerTags = new short[newCapacity];
        this.streams = new InputStream[newCapacity];
        this.playerTypes = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, this.players, 0, this.playerCount);
            System.arraycopy(oldLoops, 0, this.playerLoop, 0, this.playerCount);
            System.arraycopy(oldSounds, 0, this.playerSounds, 0, this.playerCount);
            System.arraycopy(oldTags, 0, this.playerTags, 0, this.playerCount);
            System.arraycopy(oldStreams, 0, this.streams, 0, this.playerCount);
            System.arraycopy(oldTypes, 0, this.playerTypes, 0, this.playerCount);
        }
    }

    /**
     * Linear search over used slots; returns the first slot holding soundId, or -1.
     */
    private int findPlayer(int soundId) {
        int i = 0;
        while (i < playerCount && playerSounds[i] != soundId) {
            i++;
        }
        if (i < playerCount) return i;
        return -1;
    }

    /**
     * Releases one slot's player. With stopOnly and within budget it stops and deallocates the
     * player; otherwise it closes it and nulls the slot. Over budget, the slot's stream is also
     * dropped and its bytes subtracted.
     */
    private void closePlayer(int idx, boolean stopOnly) {
        int state;
        if ((state = players[idx].getState()) == 300 || state == 400) {
            activePlayers--;
        }
        if (bufferedBytes > bufferLimit) {
            stopOnly = false;
        }
        if (stopOnly) {
            try {
                players[idx].stop();
                players[idx].deallocate();
            } catch (Exception e) {
            }
        } else {
            players[idx].close();
            players[idx] = null;
        }
        if (bufferedBytes > bufferLimit && streams[idx] != null) {
            try {
                streams[idx].reset();
                bufferedBytes -= streams[idx].available();
                streams[idx] = null;
            } catch (Exception e) {
            }
        }
    }

    public final void setSoundOn(boolean enabled) {
        soundOn = enabled;
    }

    /**
     * Runs reinit and allocates the eight-entry back stack used by enterScreen.
     */
    public final void begin(Util main) {
        reinit(main);
        backStack = new int[8];
    }

    /**
     * Load step -1 on the worker: sets up key sequences, loads the screen table from resource 131,
     * empties the soft commands and turns sound on.
     */
    protected final void initGame() {
        initCheats();
        screenData = Util.loadInts(131);
        clearCommandTable();
        setSoundOn(true);
    }

    /**
     * Fills slot 0 (ints 4–7) unless its label int is already set, then slot 1 (ints 8–11); a
     * third call overwrites slot 1 while the count keeps rising.
     */
    public final void addCommand(int type, int label, int id, int flags) {
        int offset = 4;
        if (commandTable[5] != 0) {
            offset += 4;
        }
        commandTable[offset++] = type;
        commandTable[offset++] = label;
        commandTable[offset++] = id;
        commandTable[offset] = flags;
        ++commandTable[2];
    }

    /**
     * Allocates the 12-int table on first use; later calls zero it in place.
     */
    public final void clearCommandTable() {
        if (commandTable == null) {
            commandTable = new int[12];
        } else {
            for (int i = 0; i < commandTable.length; i++) {
                commandTable[i] = 0;
            }
        }
    }

    /**
     * Works only in the active phase. The slot's flags int is the action, and 0 means the slot is
     * empty. Example: updateDefault's command has flags 262364, group 262144 with argument 220, so
     * key -4 during play opens screen 220.
     */
    public final boolean runCommand(int index) {
        if ((state & -268435456) != 536870912) return false;
        int action;
        if ((action = commandTable[4 + index * 4 + 3]) == 0) return false;
        executeAction(action);
        return true;
    }

    public final void commandAction(Command cmd, Displayable d) {
    }

    /**
     * Clears key state so the key that opened the screen is not used again. Switches to menu group
     * 8192 in phase 0 when coming from another group, emptying the back stack, or otherwise just
     * clears soft commands. Then builds the screen, takes its default selection and pushes it
     * unless flag 4096 is set.
     */
    public final int enterScreen(int screenIndex) {
        pressedThisFrame = 0L;
        releasedKeys = 0L;
        pressedKeys = 0L;
        if ((state & 61440) != 8192) {
            clearStack();
            changeState(8192);
        } else {
            clearCommandTable();
        }
        currentScreen = screenIndex;
        menuData = buildScreen(screenIndex);
        selection = menuData[3];
        int flags = menuData[1];
        if ((flags & 4096) == 0) {
            backStack[stackDepth++] = screenIndex;
        }
        // Already in the active phase, sound is switched on again.
        if ((state & -268435456) == 536870912) {
            setSoundOn(true);
        }
        return screenIndex;
    }

    public final void popScreen() {
        // Drops both the current screen and the one below, because showScreen pushes its target
        // again. Example: stack [220, 24] goes to depth 0, and showing 220 leaves [220]. With one
        // entry nothing happens.
        if (stackDepth > 1) {
            stackDepth--;
            stackDepth--;
            showScreen(backStack[stackDepth]);
        }
    }

    public final void clearStack() {
        stackDepth = 0;
    }

    /**
     * Replaces the back stack with src, which must fit in its eight entries; extra is not read.
     */
    public final void setStack(int[] src, int[] extra) {
        clearStack();
        System.arraycopy(src, 0, backStack, 0, src.length);
        stackDepth = src.length;
    }

    // =========================================================================
    // Action dispatch
    // =========================================================================

    public final void handleCommand(int cmd) {
        // The top 16 bits pick a command group and the low 16 bits carry its argument: a state, a
        // screen offset, an item index, or a setting index and step. Values that match no group do
        // nothing.
        switch (cmd & -65536) {
            case 65536:
                // Restarts the splash sequence with both timers at 0.
                totalTime = 0L;
                elapsedTime = 0;
                changeState(4098);
                break;
            case 131072:
                changeState(cmd & 65535);
                break;
            case 262144:
                showScreen(cmd & 65535);
                break;
            case 524288:
                popScreen();
                break;
            case 1048576:
                // An argument above 0 overrides the current selection before the item runs, so
                // item 0 can only be run through the selection.
                if ((cmd & 65535) > 0) {
                    selection = cmd & 65535;
                }
                runItem(selection);
                break;
            case 2097152:
                // New game: savedSub 0 makes changeState land on game sub-state 0.
                newGame = true;
                savedSub = 0;
                changeState(12288);
                break;
            case 4194304:
                // Continue: an existing pending game is resumed as is; otherwise newGame makes
                // reset start a fresh round.
                if (!restartPending) {
                    if (isBusy()) {
                        continueFlag = true;
                    } else {
                        newGame = true;
                    }
                }
                changeState(12288);
                break;
            case 8388608:
                quit();
                break;
            case 16777216:
                // Starts a new game when none is pending; otherwise runs 262232 (group 262144,
                // screen 88).
                if (!isBusy() && !restartPending)
                    executeAction(2097152);
                else
                    executeAction(262232);
                break;
            case 33554432:
                if (restartPending) {
                    clearRestart();
                }
                // Resets the settings, empties the back stack and goes to the main menu, dropping
                // any pending game first.
                util.resetSettings();
                clearStack();
                showMain();
                break;
            case 67108864: {
                // Setting index sits in bits 8–15 and the step in bits 0–7; the helper computes
                // the new value and stores it.
                int settingIndex = (cmd & 65280) >> 8;
                util.setSetting(settingIndex, util.adjustSetting(settingIndex, cmd & 255));
            }
            break;
        }
    }

    /**
     * Runs the action int (+3) of item index in the current table.
     */
    public final void runItem(int index) {
        executeAction(menuData[4 + index * 4 + 3]);
    }

    /**
     * Copies one screen from screenData into a new table. The low byte of the flags picks the
     * copy: 1 filters items, 2 puts settings entries before the items, and anything else is a raw
     * copy. Flag 512 adds eight spare ints left at 0.
     */
    public final int[] buildScreen(int screenIndex) {
        boolean busy = false;
        int itemCount = screenData[screenIndex + 2];
        int flags = screenData[screenIndex + 1];
        int size = itemCount * 4 + 4;
        if ((screenData[screenIndex + 1] & 512) != 0) {
            size += 8;
        }
        int extra = 0;
        if ((flags & 255) == 2) {
            int bitCount = 0;
            for (int k = 4; k >= 0; k--) {
                if ((0 & 1 << k) > 0) bitCount++;
            }
            extra = bitCount;
            size += extra * 4;
        }
        int[] result = new int[size];
        if ((flags & 255) == 1) {
            if (prevState != 4097 && (state & 61440) != 4096) {
                busy = isBusy();
            }
            System.arraycopy(screenData, screenIndex, result, 0, 4);
            int src = screenIndex + 4;
            int dst = 4;
            for (int row = 0; row < itemCount; row++, src += 4) {
                int kind = screenData[src + 2];
                // hidden entries only lower the item count
                boolean skip = false;
                // Kind -3 is always hidden, kind -2 is shown only when isActionAllowed accepts the
                // item's +1 int, and kind -1 is shown only while a game is pending.
                switch (kind) {
                    case -3:
                        skip = true;
                        break;
                    case -2:
                        if (!isActionAllowed(screenData[src + 1], state, prevState)) {
                            skip = true;
                        }
                        break;
                    case -1:
                        if (!busy && !restartPending) {
                            skip = true;
                        }
                        break;
                    default:
                        break;
                }
                if (skip) {
                    --result[2];
                    continue;
                }
                System.arraycopy(screenData, src, result, dst, 4);
                if (kind == -1) {
                    // The pending-game entry is labelled 203 while restartPending is set, else 13.
                    result[dst + 0] = restartPending ? 203 : 13;
                }
                dst += 4;
            }
        } else if ((flags & 255) == 2) {
            // The header count is the number of settings entries written plus the screen's own
            // items, which are appended after those entries.
            result[0] = screenData[screenIndex + 0];
            result[1] = screenData[screenIndex + 1];
            result[2] = extra + itemCount;
            result[3] = screenData[screenIndex + 3];
            int cur = 0;
            for (int k = 0; k < util.settings.length; k++) {
                if (k >= 5 || (0 & 1 << k) != 0) {
                    result[4 + cur * 4 + 0] = util.settingLabel(k);
                    if ((16 & 1 << k) > 0) {
                        // Settings entries get label settingLabel(k) and an action carrying k in
                        // bits 8–15. 67108864 makes handleCommand adjust setting k; setting 4 gets
                        // 134217728 instead.
                        result[4 + cur * 4 + 3] = 134217728 | k << 8;
                    } else {
                        result[4 + cur * 4 + 3] = 67108864 | k << 8;
                    }
                    cur++;
                }
            }
            if (itemCount > 0) {
                System.arraycopy(screenData, screenIndex + 4, result, 4 + cur * 4, itemCount * 4);
            }
        } else {
            // A raw copy is clipped to the end of screenData.
            System.arraycopy(screenData, screenIndex, result, 0, Math.min(size, screenData.length - screenIndex));
        }
        return result;
    }

    /**
     * Screen 220 is the main menu used after pauses, backs and game over.
     */
    public final void showMain() {
        showScreen(220);
    }

    public final void updateDefault(long delta, int state, long held, long pressed) {
        // Leaving splash sub-state 1 in phase 0 shows screen 0 and activates it at once.
        if (state == 4097) {
            showScreen(0);
            reset();
            return;
        }
        if (state == 536875012) {
            // On the last splash, any newly pressed key after 8 s opens the main menu.
            if (totalTime > 8000L && pressed > 0L) {
                showMain();
                return;
            }
        } else if ((state & 61440) == 8192 || state == 536875009) {
            // In menus, phase 0 only finishes set-up with reset, the loading phase waits, and the
            // active phase handles navigation.
            switch (state & -268435456) {
                case 0:
                    reset();
                    return;
                case 268435456:
                    return;
                case 536870912:
                    // Moving up from item 0 wraps to the last item and moving down from the last
                    // wraps to 0; with 5 items, up from 0 gives 4.
                    if ((pressed & 262144L) != 0L) {
                        if (selection > 0) {
                            --selection;
                        } else {
                            selection = menuData[2] - 1;
                        }
                    } else if ((pressed & 524288L) != 0L) {
                        if (selection + 1 >= menuData[2]) {
                            selection = 0;
                        } else {
                            ++selection;
                        }
                    } else if ((pressed & 1179648L) != 0L) {
                        executeAction(1048576);
                    } else if ((pressed & 65536L) != 0L) {
                        executeAction(524288);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Phase-0 game states get a soft command to screen 220 before mapEvent runs.
        if ((state & 0xF000F000) == 12288) {
            addCommand(43, 2, 0, 262364);
        }
        mapEvent(delta, state, held, pressed);
    }

    /**
     * The active menu group and state 536875009 draw as dialogs; everything else goes through
     * drawState.
     */
    public final void drawScene(Graphics g, int state) {
        if ((state & 0xF000F000) != 536879104 && state != 536875009) {
            drawState(g, state);
        } else {
            drawDialog(g, state);
        }
    }

    public static final int textWidth(int fontId, String text) {
        return textWidth(fontId, text, 0);
    }

    /**
     * Adds the widths from Util.fontWidths, offset by one so a character missing from the font
     * (indexOf -1) uses entry 0. It stops at the first newline, so it measures the single line
     * that starts at startIdx; a negative fontId gives 0.
     */
    public static final int textWidth(int fontId, String text, int startIdx) {
        if (fontId < 0) {
            return 0;
        }
        String fontChars = Util.charSets[fontId];
        int charCount = text.length();
        int[] widths = Util.fontWidths[fontId];
        int width = 0;
        for (int charIdx = startIdx; charIdx < charCount; charIdx++) {
            char ch;
            if ((ch = text.charAt(charIdx)) == '\n') {
                return width;
            }
            width += widths[fontChars.indexOf(ch) + 1];
        }
        return width;
    }

    public static final void drawText(Graphics g, int fontId, String text, int x, int y, int align) {
        drawTextLines(g, fontId, text, 0, x, y, align);
    }

    /**
     * Draws text one glyph image at a time. Align bit 1 centres each line, bit 8 without bit 1
     * right-aligns it, bit 2 centres the block vertically on one line height, and bit 32 raises it
     * by one line.
     */
    public static final void drawTextLines(Graphics g, int fontId, String text, int skipLines, int baseX, int baseY, int align) {
        if (fontId < 0) return;

        // Font data is reached through fontRefs, then entry +7 of fontData, which picks the glyph
        // image set and vertical offsets.
        int fontBase = Util.fontRefs[fontId];
        int resolvedFont = Util.fontData[fontBase + 7];
        int[] glyphOffsets = Util.glyphOffsets[resolvedFont];
        Image[] glyphImages = Util.glyphImages[resolvedFont];
        String fontChars = Util.charSets[fontId];
        int currentX = baseX;
        int textLen = text.length();
        int[] widths = Util.fontWidths[fontId];
        int height = Util.fontHeights[fontId];
        boolean centerAlign = (align & 1) != 0;
        boolean wrapAlign = (align & 9) != 0;
        if ((align & 2) != 0) {
            baseY -= height / 2;
        } else if ((align & 32) != 0) {
            baseY -= height;
        }
        // ch starts as a newline, so the first pass sets up line one and moves penY from baseY -
        // height down to baseY.
        char ch = '\n';
        int penY = baseY - height;
        int pos = 0;
        while (true) {
            int linesLeft = skipLines;
            skipLines = linesLeft - 1;
            if (linesLeft <= 0 || pos >= textLen || (pos = text.indexOf(pos, 10)) == -1) {
                break;
            }
            pos++;
        }
        if (pos < 0 && pos >= textLen) return;
        int charIndex = pos;
        // Each pass handles the previously read character and then reads the next one, so the last
        // character is drawn on the pass where charIndex equals textLen, which returns.
        while (true) {
            if (ch == '\n') {
                currentX = baseX;
                if (wrapAlign) {
                    // Horizontal alignment is worked out per line from that line's own width,
                    // because textWidth stops at the newline.
                    int lineW = textWidth(fontId, text, charIndex);
                    if (centerAlign) currentX -= lineW / 2;
                    else currentX -= lineW;
                }
                penY += height;
            } else {
                int glyphIdx = fontChars.indexOf(ch);
                // A character outside the font's set is not drawn but still advances by widths[0];
                // odd entries of glyphOffsets give each glyph's vertical offset.
                if (g != null && glyphIdx > -1) {
                    g.drawImage(glyphImages[glyphIdx], currentX, penY + glyphOffsets[(glyphIdx << 1) + 1], 20);
                }
                currentX += widths[glyphIdx + 1];
            }
            if (charIndex == textLen) {
                return;
            }
            ch = text.charAt(charIndex);
            charIndex++;
        }
    }

    public final void initWith(Util main) {
        begin(main);
    }

    public final void setup(Util main) throws IOException {
        initWith(main);
    }

    public final boolean isBusy() {
        return false;
    }

    // --- Block list management ---

    public final void addBlock(Block b) {
        // Prepends to the live list and counts the block; null is ignored.
        if (b == null) return;
        b.next = blockList;
        blockList = b;
        blockCount++;
    }

    public final void updateBlocks() {
        // Calls update on the list head only.
        if (blockList != null) {
            blockList.update();
        }
    }

    public final void removeBlock(Block b) {
        // Unlinking the head lowers blockCount here; any other block is handed to the head's
        // detach.
        if (blockList == null) return;
        if (blockList == b) {
            blockList = blockList.next;
            blockCount--;
        } else {
            blockList.detach(b);
        }
    }

    public final void clearBlocks() {
        // Lets the head release its chain, then empties the list and zeroes the count.
        if (blockList != null) {
            blockList.releaseChain();
        }
        blockList = null;
        blockCount = 0;
    }

    // --- Resource loading ---

    public final void loadResources() throws IOException {
        // Load step 1 resources, loaded in a fixed order while progress rises from 10 to 100; an
        // IOException from any of them ends the step, and the worker still resets the state.
        setProgress(10);
        blockSprite = Sprite.load(this, 38);
        setProgress(20);
        backgroundImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            backgroundImages[i] = Util.loadImage(16 + i);
        }
        setProgress(30);
        tileImage = Util.loadImage(23);
        setProgress(40);
        digitsImage = Util.loadImage(20);
        setProgress(50);
        bgImage = Util.loadImage(22);
        setProgress(60);
        frameImage = Util.loadImage(21);
        setProgress(70);
        bonusSprite = Sprite.load(this, 27);
        // Centres the combo banner's base on the 132x176 screen.
        bonusSprite.setBase(66, 88);
        setProgress(80);
        blinkSprite = Sprite.load(this, 25);
        setProgress(85);
        explodeSprite = Sprite.load(this, 40);
        setProgress(90);
        popupSprite = Sprite.load(this, 43);
        // Message box cells are 16x16 frames of image 48, drawn by drawMessage.
        cellSprite = new Sprite(Util.loadImage(48), 16, 16);
        sineTable = Util.loadBytes(5);
        // Room for seven moving blocks, the limit that addMover and updateActors scan.
        movers = new Block[7];
        setProgress(100);
    }

    public final void initLevels() {
        setProgress(1);
        loadLevelSet(mode);
        setProgress(100);
    }

    public final void loadLevel() {
        setProgress(1);
        // Level records repeat every 50 levels; level 57 uses record 7.
        buildLevel(levelNumber % 50);
    }

    /**
     * Step numbers come from startLoading. Negative steps are start-up splash work, 1 loads play
     * resources (and level data if the mode changed), 2 reloads level data after a mode change, 3
     * builds the current level, and 4 only steps the progress bar.
     */
    public final void loadStep(int step) throws IOException {
        switch (step) {
            case -5:
                // The second splash image is held in nextSplash; paintState swaps it in after 4 s.
                if (nextSplash == null) {
                    nextSplash = Util.loadImage(3);
                    util.showGame();
                    return;
                }
                break;
            case -2:
                // Step -2 loads the bonus image, fonts and dialog images, then reads the saved
                // game so menus can offer it.
                loadPhase(step);
                Util.initResources();
                fontId = Util.loadFont(130);
                lineHeight = 10;
                titleImage = Util.loadImage(50);
                saveMarkImage = Util.loadImage(52);
                buttonImage = Util.loadImage(51);
                arrowImage = Util.loadImage(49);
                loadSavedGame();
                return;
            case -1:
                // Step -1 runs initGame through loadPhase, then loads the first splash and
                // restarts the splash clock.
                if (splashImage == null) {
                    loadPhase(step);
                    splashImage = Util.loadImage(0);
                    elapsedTime = 0;
                    return;
                }
                break;
            case 1:
                loadResources();
                // Level data is reloaded only when the mode differs from the one last loaded.
                if (loadedMode != mode) {
                    loadedMode = mode;
                    initLevels();
                }
                if (!levelStarted) {
                    levelStarted = true;
                    loadLevel();
                }
                return;
            case 2:
                initLevels();
                if (!levelStarted) {
                    levelStarted = true;
                    loadLevel();
                }
                return;
            case 3:
                loadLevel();
                return;
            case 4:
                loadAll();
                return;
            default:
                loadPhase(step);
                break;
        }
    }

    public final void resetRound() {
        // A restored save starts from its stored score; the flag is used once and cleared.
        totalScore = restoreSaved ? savedScore : 0;
        restoreSaved = false;
        activeMovers = 0;
        dropCounter = 0;
        chainIndex = 0;
        groupCount = 0;
        falling = false;
        scorePending = false;
        blinkTimer = 5000 + Util.random(10000);
        blinkSprite.setSequence(0);
        bonusSprite.setSequence(0);
        bonusTimer = 0;
        animating = false;
    }

    public final void drawHud(Graphics g, int state) {
        // On sub-state 7 the level score has already been added to totalScore, so it is shown
        // alone; elsewhere the running level score is added. Time shows whole seconds and the
        // level shows one-based.
        drawDigits(g, (state & 4095) == 7 ? totalScore : totalScore + levelScore, 21, 4, -1, 1);
        drawDigits(g, timeLeft / 1000, 111, 4, -1, 1);
        drawDigits(g, remaining, 118, 16, -1, 1);
        drawDigits(g, levelNumber + 1, 13, 16, -1, 1);
        // drawDigits leaves a 6x8 clip behind, so it is widened again here.
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Shares the object lock with updateGame, so an update and a paint do not interleave on the
     * same fields.
     */
    public final synchronized void paintState(Graphics g, int state) {
        if ((state & 61440) == 4096) {
            // After 4 s the second splash replaces the first.
            if (elapsedTime > 4000 && nextSplash != null) {
                splashImage = nextSplash;
                nextSplash = null;
                splashOffset = 0;
            }
            if (state == 536875012 && elapsedTime > 8000 && bonusImage != null) {
                drawSplash(g, state, bonusImage, true, 0);
                splashImage = null;
                drawBlink(g);
            } else {
                drawSplash(g, state, splashImage, true, splashOffset);
            }
            return;
        }
        if ((state & -4096) == 536883200) {
            g.setClip(0, 0, 132, 176);
            // Play sub-states pick the layers: the board always with popups, a message box for
            // intro, stats, game over, clear and end screens, and only the box for sub-state 8.
            switch (state & 4095) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                    drawBoard(g, state);
                    drawPopups(g);
                    drawMessage(g);
                    break;
                case 2:
                case 4:
                    drawBoard(g, state);
                    drawPopups(g);
                    break;
                case 7:
                    drawBoard(g, state);
                    drawPopups(g);
                    drawMessage(g);
                    g.setColor(16777215);
                    // Underlines the letter being edited, two text lines below the box title,
                    // using the same 16 + 2 offsets as drawMessage.
                    g.drawLine(caretX + 2 + 16, boxY + 16 + 2 + 2 * lineHeight, caretX + 2 + 16 + caretWidth, boxY + 16 + 2 + 2 * lineHeight);
                    break;
                case 8:
                    drawMessage(g);
                    break;
                default:
                    break;
            }
            return;
        }
        drawScene(g, state);
    }

    private final void drawBoard(Graphics g, int state) {
        // Backgrounds change every ten levels and repeat every thirty; level 25 uses image 2.
        g.drawImage(backgroundImages[levelNumber / 10 % 3], 0, 0, 0);
        g.drawImage(bgImage, 0, 0, 0);
        // Anchor 36 is BOTTOM|LEFT, so the frame image sits on the bottom edge at y 176.
        g.drawImage(frameImage, 0, 176, 36);
        drawHud(g, state);
        drawCursor(g);
        // The three queued pieces are previewed at x 8, 26 and 44.
        for (int i = 0; i < 3; i++) {
            pieces[i].drawAt(g, 8 + i * 18, 135);
        }
        // A red bar flashes on and off every 500 ms of remaining time.
        if (timeLeft / 500 % 2 == 0) {
            g.setColor(16711680);
            g.drawLine(44, 154, 60, 154);
            g.drawLine(44, 153, 60, 153);
        }
        // Layers are painted bottom first; within a layer, columns go left to right and rows from
        // 6 down to 0, and each mover is painted right after the ground cell it stands on.
        for (int z = 0; z < layerLimit; z++) {
            for (int col = 0; col < 7; col++) {
                for (int row = 6; row >= 0; row--) {
                    if (board[row][col][z] != null) {
                        board[row][col][z].draw(g);
                        if (z == 0 && activeMovers > 0) {
                            for (int k = 0; k < 7; k++) {
                                if (movers[k] != null && movers[k].x == row && movers[k].y == col) {
                                    movers[k].draw(g);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The held piece is shown while aiming, and also while a type-6 piece's effect runs with
        // the cursor hidden.
        if (cursor >= 0 || (pieces[3].type == 6 && effectTimer > 0)) {
            pieces[3].paint(g);
        }
    }

    private void drawCursor(Graphics g) {
        // Draws dropOffset + 1 tiles along the chosen line, each step moving 9 px across and 6 px
        // down. Example: cursor 2, k 0 draws at (20, 86).
        if (cursor >= 0 && !falling) {
            for (int k = 0; k <= dropOffset; k++) {
                if (cursor < 7) {
                    g.drawImage(tileImage, 2 + k * 9 + cursor * 9, 74 - k * 6 + cursor * 6 + 6, 0);
                } else {
                    g.drawImage(tileImage, 2 + (cursor - 7) * 9 + (6 - k) * 9, 74 - (cursor - 7) * 6 + (6 - k) * 6 + 6, 0);
                }
            }
        }
    }

    public final void drawStr(Graphics g, int fontId, String text, int x, int y, int flags) {
        drawText(g, fontId, text, x, y, flags);
    }

    /**
     * Draws from a strip of 6x8 digit cells by clipping to one cell and shifting the strip left by
     * digit * 6. A digitCount of -1 uses as many digits as the value has: 305 gives count 3, power
     * 100 and digits 3, 0, 5. Align bit 1 centres and bit 8 right-aligns.
     */
    public final void drawDigits(Graphics g, int value, int x, int y, int digitCount, int align) {
        int power = 1;
        if (digitCount == -1) {
            int len = 1;
            int temp = value;
            while ((temp = temp / 10) > 0) {
                ++len;
            }
            digitCount = len;
        }
        for (int i = 0; i < digitCount - 1; i++) {
            power *= 10;
        }
        if ((align & 1) > 0) {
            x -= 6 * digitCount / 2;
        } else if ((align & 8) > 0) {
            x -= 6 * digitCount;
        }
        for (int i = 0; i < digitCount; i++) {
            g.setClip(x, y, 6, 8);
            g.drawImage(digitsImage, x - value / power * 6, y, 20);
            value %= power;
            power /= 10;
            x += 6;
        }
    }

    // --- Cursor ---

    private void updateCursorRow() {
        // Positions 0–6 scan board[d][cursor][0] upward from d 0 and keep the last free index.
        // Positions 7–13 scan board[cursor-7][d][0] downward from d 6 and store 5 minus the first
        // occupied index. An empty line gives 6 either way. Example: cursor 9 with the first block
        // at d 4 gives 1.
        if (cursor < 0) {
            return;
        }
        dropOffset = cursor > 6 ? 6 : 0;
        if (cursor > 6) {
            while (dropOffset >= 0 && board[cursor - 7][dropOffset][0] == null) {
                --dropOffset;
            }
            dropOffset = 5 - dropOffset;
        } else {
            while (dropOffset <= 6 && board[dropOffset][cursor][0] == null) {
                ++dropOffset;
            }
            --dropOffset;
        }
    }

    final void computeScore() {
        // Twenty points per whole second left; 12500 ms gives 240.
        timeBonus = 20 * (timeLeft / 1000);
        int count = 0;
        int bombCount = 0;
        // Each remaining type-0 or type-5 block costs 15 and each type-1 block 350; type-3 blocks
        // are counted.
        for (Block block = blockList; block != null; block = block.next) {
            if (block.type == 0 || block.type == 5) {
                penaltyDrop -= 15;
            } else if (block.type == 1) {
                penaltyBlock -= 350;
            } else if (block.type == 3) {
                ++count;
            }
        }
        // The round bonus is paid only when every counted block is type 3. Example: levelScore
        // 500, combo 40, time bonus 240 and no penalties give roundScore 780, and levelScore ends
        // at 500 + 780 + 40 + 240 = 1560, never below 0.
        roundScore = blockCount <= count ? levelScore + comboBonus + timeBonus + penaltyDrop + penaltyBlock : 0;
        levelScore += roundScore + comboBonus + timeBonus + penaltyDrop + penaltyBlock;
        if (levelScore < 0) levelScore = 0;
    }

    // --- Actor updates ---

    public final void updateActors(long delta) {
        // animating ends true if any listed block's advance reports motion; all four pieces
        // advance as well.
        Block block = blockList;
        animating = false;
        while (block != null) {
            animating |= block.advance(delta);
            block = block.next;
        }
        for (int i = 0; i < 4; i++) {
            pieces[i].advance(delta);
        }
        if (activeMovers > 0) {
            for (int i = 0; i < 7; i++) {
                // A mover whose advance returns false is finished, so its slot is freed and the
                // count lowered.
                if (movers[i] != null && !movers[i].advance(delta)) {
                    movers[i] = null;
                    --activeMovers;
                }
            }
        }
    }

    public final void addMover(Block b) {
        // Takes the first free mover slot; one of the seven must be free.
        int i = 0;
        while (movers[i] != null) i++;
        movers[i] = b;
        ++activeMovers;
    }

    /**
     * While the effect runs, it advances the explosion and returns true, including on the tick
     * where it ends. On that tick, if the line stopped short of the far edge, the block just past
     * it gets state 2, a popup and a score: 30 for types 0, 3 and 5, 700 for type 1. Then the
     * line's cells are emptied and piece 3 is marked state 3.
     */
    public final boolean updateEffect(long delta) {
        if (effectTimer > 0) {
            explodeSprite.advance(delta);
            effectTimer = (int) (effectTimer - delta);
            if (effectTimer <= 0) {
                if (dropOffset < 6) {
                    Block block = savedCursor < 7 ? board[dropOffset + 1][savedCursor][0] : board[savedCursor - 7][6 - (dropOffset + 1)][0];
                    if (currentSound() != 0) {
                        stopAllSounds();
                    }
                    if (block != null) {
                        block.state = 2;
                        block.initAnimation(1);
                        int score = 0;
                        switch (block.type) {
                            case 0:
                            case 3:
                            case 5:
                                score = 30;
                                break;
                            case 1:
                                score = 700;
                                break;
                        }
                        // Board (x, y, z) maps to screen x 4 + 9(x + y) + 8 and y 75 - 6x + 6y -
                        // 6z, the diagonal layout drawCursor also uses.
                        addPopup(4 + block.x * 9 + block.y * 9 + 8, 75 - block.x * 6 + block.y * 6 - 6 * block.z, score, 0);
                        levelScore += score;
                    }
                }
                // Empties the same cells tryDrop filled with type-7 blocks for this line.
                for (int i = 0; i < dropOffset + 1; i++) {
                    int col = savedCursor < 7 ? i : savedCursor - 7;
                    int row = savedCursor < 7 ? savedCursor : 6 - i;
                    board[col][row][0] = null;
                }
                pieces[3].state = 3;
            }
            return true;
        }
        return false;
    }

    // --- Lifecycle ---

    public final void hideNotify() {
        // Releases every key the game tests before pausing, so none stays held after the app shows
        // again.
        releaseKeys();
        pauseGame();
    }

    public final void loadAll() {
        try {
            // Only steps the progress bar up to 100.
            setProgress(10);
            setProgress(20);
            setProgress(30);
            setProgress(40);
            setProgress(50);
            setProgress(60);
            setProgress(70);
            setProgress(80);
        } catch (Exception e) {
        }
        setProgress(100);
    }

    private void releaseKeys() {
        keyReleased(-60);
        keyReleased(-26);
        keyReleased(-59);
        keyReleased(-61);
        keyReleased(-62);
        keyReleased('2');
        keyReleased('4');
        keyReleased('5');
        keyReleased('6');
        keyReleased('8');
        keyReleased(-12);
        // -12 is released twice; its mask already covers both of its bits.
        keyReleased(-12);
        keyReleased(-4);
        keyReleased('#');
    }

    // --- Main update dispatch ---

    public final synchronized void updateGame(long delta, int state, long held, long pressed) {
        // The splash timers in paintState read this value, which grows even in menus.
        elapsedTime = (int) (elapsedTime + delta);
        // Cheat bit 0 toggles whether the level timer counts down.
        if ((cheatFlags & 1) > 0) {
            timerPaused = !timerPaused;
            cheatFlags = 0;
        }
        // Bits 4 and 5 add or remove one painted board layer, kept between 0 and 3.
        if ((cheatFlags & 16) > 0) {
            ++layerLimit;
            if (layerLimit > 3) {
                layerLimit = 3;
            }
            cheatFlags = 0;
        }
        if ((cheatFlags & 32) > 0) {
            --layerLimit;
            if (layerLimit < 0) {
                layerLimit = 0;
            }
            cheatFlags = 0;
        }
        // Bit 6 turns every ground-layer block into type 5 and restarts its animation.
        if ((cheatFlags & 64) > 0) {
            for (int col = 0; col < 7; col++) {
                for (int row = 6; row >= 0; row--) {
                    if (board[row][col][0] != null) {
                        board[row][col][0].type = 5;
                        board[row][col][0].initAnimation(0);
                    }
                }
            }
            cheatFlags = 0;
        }
        // Bit 7 jumps to play sub-state 8, starting from its first message.
        if ((cheatFlags & 128) > 0) {
            setLowBits(8);
            subStep = 0;
            cheatFlags = 0;
        }
        // mainState keeps the phase and group bits, so one switch covers both phase-0 set-up and
        // active handling.
        int mainState = state & 0xF000F000;
        int subState = state & 4095;
        switch (mainState) {
            case 8192:
                switch (subState) {
                    case 11:
                        // Menu sub-state 11 opens screen 284.
                        showScreen(284);
                        updateDefault(delta, state, held, pressed);
                        return;
                    default:
                        stopAllSounds();
                        bonusImage = null;
                        updateDefault(delta, state, held, pressed);
                        return;
                }
            case 12288:
                // Phase-0 game states run set-up in this order: pending jump, first resource load
                // (step 1), level data reload after a mode change (step 2), then the text for the
                // sub-state, and finally reset to go active.
                updateDefault(delta, state, held, pressed);
                if (pendingNav) {
                    // A level choice from the menu opens that level's intro, or the end screen
                    // (10) once level 50 is reached.
                    setLowBits(levelNumber != 50 ? 1 : 10);
                    pendingNav = false;
                    return;
                }
                if (!introShown) {
                    introShown = true;
                    startLoading(1);
                    return;
                }
                if (loadedMode != mode) {
                    loadedMode = mode;
                    startLoading(2);
                    return;
                }
                switch (state & 4095) {
                    case 1:
                        canRetry = true;
                        // A level not yet built is loaded first (step 3); the intro text is set
                        // once the worker returns here.
                        if (!levelStarted) {
                            levelStarted = true;
                            startLoading(3);
                            return;
                        }
                        updateLevelText();
                        break;
                    case 3:
                        buildStatText();
                        setMessage(text(272), labelText, 4, valueText);
                        break;
                    case 5:
                        canRetry = false;
                        // The game-over box adds string 265 only when the score places in the
                        // mode's table.
                        setMessage(text(264), util.rank(mode, totalScore + levelScore) >= 0 ? text(265) : null, 1, null);
                        break;
                    case 6:
                        setMessage(text(roundScore > 0 ? 280 : 279), null, 4, null);
                        break;
                    case 7:
                        setMessage(text(266), (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars), 4, null);
                        // The caret starts just after the rank prefix and the letters already
                        // typed.
                        caretX = textWidth(fontId, (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars, 0, nameLength)) - 1;
                        break;
                    case 8:
                        // Sub-state 8 shows each message layout in turn with fixed texts, moved on
                        // by subStep.
                        switch (subStep) {
                            case 0:
                                setMessage(text(264), null, 1, null);
                                break;
                            case 1:
                                setMessage(text(264), text(265), 1, null);
                                break;
                            case 2:
                                buildStatText();
                                setMessage(text(272), labelText, 4, "88888\n88888\n88888\n88888\n88888\n88888");
                                break;
                            case 3:
                                setMessage(text(280), null, 4, null);
                                break;
                            case 4:
                                setMessage(text(279), null, 4, null);
                                break;
                            case 5:
                                setMessage(text(266), "8. WWW", 4, null);
                                break;
                            case 6: {
                                String diffText = text(mode == 1 ? 284 : 283);
                                int pos = diffText.indexOf("8");
                                // The first '8' in the template and the character after it are
                                // replaced by the number 88.
                                diffText = diffText.substring(0, pos) + 88 + diffText.substring(pos + 2);
                                setMessage(text(281) + " " + 88, diffText, 4, null);
                            }
                            break;
                            case 7:
                                setMessage(text(285), null, 4, null);
                                break;
                            case 8:
                                setMessage(text(286), null, 4, null);
                                break;
                        }
                        break;
                    case 9:
                        setMessage(text(285), null, 4, null);
                        break;
                    case 10:
                        setMessage(text(282), text(286), 4, null);
                        break;
                    case 12:
                        startLoading(4);
                        return;
                }
                reset();
                return;
            case 536875008:
                // On the last splash after 8 s, a held key with a stored language applies that
                // language and continues through updateDefault; without one it goes to menu
                // sub-state 11, which opens screen 284.
                if (state == 536875012 && elapsedTime > 8000 && bonusImage != null && held != 0L) {
                    byte[] saveData;
                    if ((saveData = util.readStore(1)) != null) {
                        util.language = new String(saveData);
                        util.loadLanguage(50, 25);
                        updateDefault(delta, state, held, pressed);
                        return;
                    }
                    changeState(8203);
                    return;
                }
                updateDefault(delta, state, held, pressed);
                break;
            case 536879104:
                // Screen 112 lists scores: left shows table 0, right table 1, select runs the
                // current item, and up and down scroll the list.
                if (currentScreen == 112) {
                    if ((pressed & 65536L) > 0L && slot > 0) {
                        slot = 0;
                        openSaveList();
                        needsRedraw = true;
                    } else if ((pressed & 131072L) > 0L && slot == 0) {
                        slot = 1;
                        openSaveList();
                        needsRedraw = true;
                    } else if ((pressed & 1048576L) != 0L) {
                        executeAction(1048576);
                        needsRedraw = true;
                    }
                    scrollList(pressed);
                    return;
                }
                // Other menus stop at the ends instead of wrapping, unlike updateDefault.
                if ((pressed & 262144L) != 0L && selection > 0) {
                    --selection;
                    needsRedraw = true;
                } else if ((pressed & 524288L) != 0L && selection + 1 < menuData[2]) {
                    ++selection;
                    needsRedraw = true;
                } else if ((pressed & 1179648L) != 0L) {
                    executeAction(1048576);
                    needsRedraw = true;
                } else if ((pressed & 65536L) != 0L) {
                    executeAction(524288);
                    needsRedraw = true;
                }
                // The text screens 36, 44, 52 and 60 scroll freely while a key is held; other
                // lists scroll only to keep the selection in view.
                if (currentScreen != 36 && currentScreen != 44 && currentScreen != 52 && currentScreen != 60) {
                    scrollListAt(pressed);
                    return;
                }
                scrollList(held);
                return;
            case 536883200:
                // Counts down to the next blink; once the blink sequence reaches its last frame, a
                // new random delay starts.
                blinkTimer = (int) (blinkTimer - delta);
                if (blinkTimer < 0) {
                    blinkSprite.advance(delta);
                    if (blinkSprite.isLastFrame()) {
                        blinkTimer = 5000 + Util.random(10000);
                        blinkSprite.setSequence(0);
                    }
                }
                switch (state & 4095) {
                    case 0:
                        levelStarted = false;
                        setLowBits(1);
                        return;
                    case 1:
                        // Level intro: select starts aiming (sub-state 4).
                        if ((pressed & 1048576L) > 0L) {
                            setLowBits(4);
                        }
                        scrollMessage(pressed);
                        return;
                    case 2:
                        // Sub-state 2 resolves a drop: popups, actors and the banner advance every
                        // pass, but matching waits until the effect and all block animations have
                        // finished.
                        updatePopups(delta);
                        updateActors(delta);
                        if (bonusTimer > 0) {
                            bonusSprite.advance(delta);
                            bonusTimer = (int) (bonusTimer - delta);
                        }
                        if (updateEffect(delta)) {
                            return;
                        }
                        if (animating) {
                            return;
                        }
                        updateBlocks();
                        // chainIndex rises for each scoring block, so three blocks matching 3 each
                        // in a row score 3, 6 and 9. groupCount rises at most once per pass; from
                        // the second scoring pass of a drop, scores also go to comboBonus and show
                        // the banner for 2 s.
                        if (scorePending) {
                            int oldGroupCount = groupCount;
                            for (Block block = blockList; block != null; block = block.next) {
                                int matchCount;
                                if (block.changed && (matchCount = block.resolveMatches()) != 0) {
                                    ++chainIndex;
                                    int score = matchCount * chainIndex;
                                    if (groupCount == oldGroupCount) {
                                        ++groupCount;
                                    }
                                    if (groupCount > 1) {
                                        comboBonus += score;
                                        bonusTimer = 2000;
                                        bonusSprite.setSequence(0);
                                    }
                                    levelScore += score;
                                    addPopup(4 + block.x * 9 + block.y * 9 + 8, 75 - block.x * 6 + block.y * 6 - 6 * block.z, score, 0);
                                }
                            }
                            scorePending = false;
                        }
                        // updateLogic decides whether the level is cleared, the turn ends or
                        // resolving continues.
                        updateLogic();
                        return;
                    case 3:
                        // Stats screen: select banks the level score and moves to the next level's
                        // intro, or to the end screen after level 50.
                        if ((pressed & 1048576L) > 0L) {
                            levelStarted = false;
                            totalScore += levelScore;
                            levelNumber++;
                            setLowBits(levelNumber != 50 ? 1 : 10);
                        }
                        scrollMessage(pressed);
                        return;
                    case 4:
                        updatePopups(delta);
                        updateActors(delta);
                        // Running out of time goes to game over (sub-state 5).
                        if (timeLeft <= 0) {
                            setLowBits(5);
                            return;
                        }
                        // Bit 1 skips the level, bit 2 turns the held piece into type 6, and bit 3
                        // sets 10 s on the clock.
                        if ((cheatFlags & 2) > 0) {
                            cheatFlags = 0;
                            levelNumber++;
                            computeScore();
                            setLowBits(6);
                            return;
                        }
                        if ((cheatFlags & 4) != 0) {
                            pieces[3].type = 6;
                            pieces[3].initAnimation(0);
                            cheatFlags = 0;
                        } else if ((cheatFlags & 8) != 0) {
                            timeLeft = 10000;
                            cheatFlags = 0;
                        }
                        if ((held & 196608L) > 0L) {
                            holdTime = (int) (holdTime + delta);
                        } else {
                            holdTime = 0;
                        }
                        // Right wins over left. Holding either for more than 400 ms repeats the
                        // move on every pass, about every 100 ms.
                        if (((pressed & 131072L) > 0L) || ((held & 131072L) > 0L && holdTime > 400)) {
                            moveRight();
                        } else if (((pressed & 65536L) > 0L) || ((held & 65536L) > 0L && holdTime > 400)) {
                            moveLeft();
                        } else if ((pressed & 1048576L) > 0L) {
                            // A successful drop hides the cursor (-1) and resolves in sub-state 2;
                            // updateLogic brings the saved cursor back when the board settles.
                            if (tryDrop()) {
                                savedCursor = cursor;
                                cursor = -1;
                                setLowBits(2);
                            }
                        }
                        if (!timerPaused) {
                            // Clamped at 0 so the time-out test above fires on the next pass.
                            timeLeft = Math.max(0, timeLeft - (int) delta);
                            return;
                        }
                        break;
                    case 5:
                        // Select banks the level score. A ranking score opens name entry with 'A'
                        // in the first letter; otherwise the pending game is dropped and the main
                        // menu shown.
                        if ((pressed & 1048576L) != 0L) {
                            totalScore += levelScore;
                            if (util.rank(mode, totalScore) >= 0) {
                                nameChars = new char[3];
                                nameChars[0] = 'A';
                                nameLength = 0;
                                caretWidth = textWidth(fontId, "" + nameChars[nameLength]) - 1;
                                setLowBits(7);
                                return;
                            }
                            clearRestart();
                            showScreen(220);
                            return;
                        }
                        break;
                    case 6:
                        // Level cleared: select shows the stats.
                        if ((pressed & 1048576L) > 0L) {
                            setLowBits(3);
                            return;
                        }
                        break;
                    case 7:
                        // Up steps A to Z, then space, then back to A; down goes the other way.
                        // Each change rebuilds the message and the caret width.
                        if ((pressed & 262144L) > 0L) {
                            if (nameChars[nameLength] == ' ') {
                                nameChars[nameLength] = 'A';
                            } else if (nameChars[nameLength] == 'Z') {
                                nameChars[nameLength] = ' ';
                            } else {
                                ++nameChars[nameLength];
                            }
                            setMessage(text(266), (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars), 4, null);
                            caretWidth = textWidth(fontId, "" + nameChars[nameLength]) - 1;
                        } else if ((pressed & 524288L) > 0L) {
                            if (nameChars[nameLength] == ' ') {
                                nameChars[nameLength] = 'Z';
                            } else if (nameChars[nameLength] == 'A') {
                                nameChars[nameLength] = ' ';
                            } else {
                                --nameChars[nameLength];
                            }
                            setMessage(text(266), (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars), 4, null);
                            caretWidth = textWidth(fontId, "" + nameChars[nameLength]) - 1;
                        } else if ((pressed & 65536L) > 0L && nameLength > 0) {
                            --nameLength;
                            if (nameChars[nameLength] == 0) {
                                nameChars[nameLength] = ' ';
                            }
                            caretWidth = textWidth(fontId, "" + nameChars[nameLength]) - 1;
                            caretX = textWidth(fontId, (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars, 0, nameLength));
                        } else if ((pressed & 131072L) > 0L && nameLength < 2) {
                            ++nameLength;
                            if (nameChars[nameLength] == 0) {
                                nameChars[nameLength] = ' ';
                            }
                            caretWidth = textWidth(fontId, "" + nameChars[nameLength]) - 1;
                            caretX = textWidth(fontId, (util.rank(mode, totalScore) + 1) + ". " + new String(nameChars, 0, nameLength));
                        }
                        if ((pressed & 1048576L) > 0L) {
                            int i;
                            // The name is the first letter plus every following letter up to the
                            // first never-visited one; a name reached as far as the second letter
                            // has length 2.
                            for (i = 1; i < 3 && nameChars[i] != 0; i++) {
                            }
                            int[] recordData = new int[]{totalScore};
                            util.addScore(mode, new String(nameChars, 0, i), recordData);
                            try {
                                util.flush();
                            } catch (IOException e) {
                            }
                            clearRestart();
                            slot = mode;
                            showScreen(112);
                            // After saving, shows this mode's table, with a back stack of [220,
                            // 112] so backing out returns to the main menu.
                            setStack(new int[]{220, 112}, null);
                            return;
                        }
                        break;
                    case 8:
                        if ((pressed & 1048576L) > 0L) {
                            // Sub-state 8 advances through its messages; after the seventh it
                            // returns to the level intro.
                            subStep++;
                            setLowBits(subStep > 6 ? 1 : 8);
                            return;
                        }
                        scrollMessage(pressed);
                        break;
                    case 9:
                        // No-move state: select leads to game over.
                        if ((pressed & 1048576L) > 0L) {
                            setLowBits(5);
                        }
                        scrollMessage(pressed);
                        return;
                    case 10:
                        // End screen after level 50: select returns to the intro.
                        if ((pressed & 1048576L) > 0L) {
                            setLowBits(1);
                        }
                        scrollMessage(pressed);
                        return;
                    case 12:
                        levelStarted = false;
                        setLowBits(1);
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
        updateDefault(delta, state, held, pressed);
    }

    // --- Player input ---

    public final void moveLeft() {
        // Positions 0–6 place the held piece at x -1 beside line cursor, and 7–13 place it at y 7
        // beside line cursor - 7; grounded is true only on the first side. Type-2 pieces restart
        // their animation on every move.
        if (cursor > 0) {
            --cursor;
            updateCursorRow();
            pieces[3].grounded = cursor < 7;
            if (pieces[3].type == 2) {
                pieces[3].initAnimation(0);
            }
            if (cursor < 7) {
                pieces[3].x = -1;
                pieces[3].y = cursor;
            } else {
                pieces[3].y = 7;
                pieces[3].x = cursor - 7;
            }
        }
    }

    public final void moveRight() {
        // Mirror of moveLeft, stepping up to 13.
        if (cursor < 13) {
            ++cursor;
            updateCursorRow();
            pieces[3].grounded = cursor < 7;
            if (pieces[3].type == 2) {
                pieces[3].initAnimation(0);
            }
            if (cursor < 7) {
                pieces[3].x = -1;
                pieces[3].y = cursor;
            } else {
                pieces[3].y = 7;
                pieces[3].x = cursor - 7;
            }
        }
    }

    public final void drawDialog(Graphics g, int state) {
        // Paints only after needsRedraw was set, so between changes the menu frame is not redrawn.
        if (!needsRedraw) return;
        g.setClip(0, 0, 132, 176);
        if (titleImage == null) {
            g.setColor(9470566);
            g.fillRect(0, 0, 132, 176);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, 66, 0, 17);
        }
        drawList(g);
        // On the score screen the mark sits right for table 0 and left for table 1; the 6-px clips
        // show different columns of the mark image.
        if (currentScreen == 112) {
            if (slot == 0) {
                g.setClip(115, 55 + (lineHeight - 10) / 2 - 2, 6, 10);
                g.drawImage(saveMarkImage, 109, 55 + (lineHeight - 10) / 2 - 2, 0);
            } else {
                g.setClip(11, 55 + (lineHeight - 10) / 2 - 2, 6, 10);
                g.drawImage(saveMarkImage, 11, 55 + (lineHeight - 10) / 2 - 2, 0);
            }
        }
        needsRedraw = false;
    }

    /**
     * Loading panel. When progress is above 0 it draws a bar with light top and left edges, and
     * the text is chosen by the load step in state. Anchor 17 is TOP|HCENTER. Two lines at
     * lineHeight 10 start at (176 - 10) >> 1 = 83, the same y a single line gets.
     */
    public final void drawMenuPanel(Graphics g, int state, int progress) {
        g.setClip(0, 0, 132, 176);
        if (titleImage == null) {
            g.setColor(9470566);
            g.fillRect(0, 0, 132, 176);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, 66, 0, 17);
        }
        if (progress > 0) {
            g.setColor(0);
            g.fillRect(31, 150, (progress - 1) * 70 / 100, 6);
            g.setColor(16777215);
            g.drawLine(31, 150, 101, 150);
            g.drawLine(31, 150, 31, 156);
            g.setColor(0);
            g.drawLine(101, 150, 101, 156);
            g.drawLine(31, 156, 101, 156);
        }
        String text;
        switch (state) {
            case 1:
                text = text(269);
                break;
            case 2:
                text = text(268);
                break;
            case 3:
                text = text(270);
                break;
            case 4:
                text = text(271);
                break;
            default:
                text = text(267);
                break;
        }
        if (text != null) {
            if (text.indexOf("\n") != -1) {
                String[] rows = Util.split(text);
                for (int k = 0; k < rows.length; k++) {
                    drawStr(g, fontId, rows[k], 66, (176 - (lineHeight * rows.length >> 1) >> 1) + lineHeight * k, 17);
                }
                return;
            }
            drawStr(g, fontId, text, 66, 176 - lineHeight >> 1, 17);
        }
    }

    // =========================================================================
    // Level data
    // =========================================================================

    private void loadLevelSet(int difficulty) {
        // Resource 6 holds mode 0's levels and 7 the rest. The blob is 50 records, each a 2-byte
        // big-endian length followed by that many bytes; progress rises by 2 per record.
        byte[] raw = Util.loadBytes(difficulty == 0 ? 6 : 7);
        levelData = new byte[50][];
        int offset = 0;
        for (int level = 0; level < 50; level++) {
            short hi = raw[offset++];
            short lo = raw[offset++];
            levelData[level] = new byte[((0xFF & hi) << 8) + (0xFF & lo)];
            System.arraycopy(raw, offset, levelData[level], 0, levelData[level].length);
            offset += levelData[level].length;
            setProgress((level + 1) * 100 / 50);
        }
    }

    /**
     * Decodes one level record: remaining count, time in seconds, spawn waves stored in Block
     * statics, and then five-byte block entries up to the end. Before that it resets round
     * counters and the block list, and after it it fills the piece queue and the board.
     */
    private void buildLevel(int levelIndex) {
        dropCounter = 0;
        chainIndex = 0;
        groupCount = 0;
        falling = false;
        scorePending = false;
        blinkTimer = 5000 + Util.random(10000);
        blinkSprite.setSequence(0);
        bonusSprite.setSequence(0);
        bonusTimer = 0;
        animating = false;
        clearBlocks();
        setProgress(10);
        byte[] ld = levelData[levelIndex];
        int pos = 0;
        remaining = ld[pos++] & 255;
        timeLeft = (ld[pos++] & 255) * 1000;
        byte waveCount = ld[pos++];
        Block.waveTypes = new byte[waveCount][][];
        Block.waveLengths = new short[waveCount];
        Block.waveWeights = new short[waveCount][];
        setProgress(20);
        for (int w = 0; w < waveCount; w++) {
            Block.waveLengths[w] = (short) (ld[pos++] & 255);
            byte columnCount = ld[pos++];
            Block.waveTypes[w] = new byte[columnCount][];
            Block.waveWeights[w] = new short[columnCount];
            for (int c = 0; c < columnCount; c++) {
                // A column entry reads [first, weight, n, n bytes], and its path becomes [first,
                // then the n bytes]; pos ends just past the entry.
                int pathLen = 1 + ld[pos + 2];
                byte[] path = new byte[pathLen];
                path[0] = ld[pos++];
                Block.waveWeights[w][c] = (short) (ld[pos++] & 255);
                System.arraycopy(ld, pos + 1, path, 1, pathLen - 1);
                Block.waveTypes[w][c] = path;
                pos += pathLen;
            }
        }
        setProgress(30);
        Block.waveIndex = 0;
        Block.waveCountdown = -1;
        cursor = 0;
        pieces = new Block[4];
        for (int i = 0; i < 4; i++) {
            pushPiece();
        }
        pieces[3].x = -1;
        pieces[3].y = 0;
        pieces[3].z = 0;
        pieces[3].grounded = true;
        setProgress(40);
        board = new Block[7][7][3];
        int needCount = 0;
        setProgress(50);
        while (pos < ld.length) {
            Block block;
            // Each five-byte entry builds a Block from those bytes in order, places it on the
            // board and adds it to the list; type-1 blocks are counted.
            if ((block = new Block(this, ld[pos++], ld[pos++], ld[pos++], ld[pos++], ld[pos++])).type == 1) {
                ++needCount;
            }
            block.place();
            addBlock(block);
        }
        setProgress(60);
        // In mode 1 the target is the number of type-1 blocks rather than the record's count.
        if (mode == 1) {
            remaining = needCount;
        }
        setProgress(70);
        // Every full 50 levels takes 15% off the time, in integer steps; level 120 turns 60000
        // into 51000 and then 43350.
        for (int i = 0; i < levelNumber / 50; i++) {
            timeLeft = timeLeft * 85 / 100;
        }
        setProgress(80);
        levelScore = 0;
        comboBonus = 0;
        timeBonus = 0;
        penaltyDrop = 0;
        penaltyBlock = 0;
        // Sets the intro message for the new level.
        updateLevelText();
        setProgress(90);
        updateCursorRow();
        clearPopups();
        setProgress(100);
    }

    public final void updateLevelText() {
        // The first '8' in the template and the character after it are replaced by the level
        // record's first byte; a template "x 88 y" with byte 12 becomes "x 12 y".
        String template = text(mode == 1 ? 284 : 283);
        int pos = template.indexOf("8");
        template = template.substring(0, pos) + levelData[levelNumber % 50][0] + template.substring(pos + 2);
        setMessage(text(281) + " " + (levelNumber + 1), template, 4, null);
    }

    public final void pushPiece() {
        // Shifts the queue up by one so the next piece becomes the held piece 3, and spawns a new
        // piece at 0. The old piece 3 leaves the queue, and after a successful drop it lives on in
        // the block list.
        System.arraycopy(pieces, 0, pieces, 1, 3);
        pieces[0] = Block.spawn(this);
    }

    /**
     * A normal piece tries to move to the first cell of the cursor line and joins the block list
     * on success. A type-6 piece always succeeds: it fills cells 0 to dropOffset of the line with
     * type-7 blocks in state 0 and starts the 1039 ms explosion, whose sequence depends on the
     * side.
     */
    private boolean tryDrop() {
        if (pieces[3] != null && cursor != -1) {
            if (pieces[3].type != 6) {
                boolean dropped;
                if (dropped = cursor < 7 ? pieces[3].moveTo(0, cursor, 0) : pieces[3].moveTo(cursor - 7, 6, 0)) {
                    addBlock(pieces[3]);
                }
                return dropped;
            }
            for (int i = 0; i < dropOffset + 1; i++) {
                int col = cursor < 7 ? i : cursor - 7;
                int row = cursor < 7 ? cursor : 6 - i;
                board[col][row][0] = new Block(this, 7, -1, col, row, 0);
                board[col][row][0].state = 0;
            }
            effectTimer = 1039;
            explodeSprite.setSequence(cursor < 7 ? 0 : 1);
            return true;
        }
        return false;
    }

    // --- Game logic ---

    public final void updateLogic() {
        // settled stays 1 only if no block is in state 1 or 2 during this pass.
        int settled = 1;
        for (Block block = blockList; block != null; block = block.next) {
            // State-3 blocks leave the list and the board. Each one other than type 6 lowers
            // remaining, never below 0; in mode 1 only type-1 blocks count.
            if (block.state == 3) {
                removeBlock(block);
                block.removeFromBoard();
                if (block.type != 6) {
                    if (mode == 1) {
                        if (block.type == 1) {
                            remaining += remaining == 0 ? 0 : -1;
                        }
                    } else {
                        remaining += remaining == 0 ? 0 : -1;
                    }
                }
            } else if (block.state == 1 || block.state == 2) {
                settled = 0;
            }
        }
        checkFalling();
        // The level is cleared only when nothing is left, falling, animating, moving or bannering;
        // scoring then runs and sub-state 6 follows.
        if (remaining == 0 && !falling && bonusTimer <= 0 && !animating && settled != 0 && activeMovers == 0) {
            dropCounter = 0;
            computeScore();
            chainIndex = 0;
            groupCount = 0;
            setLowBits(6);
        } else if (cursor == -1 && !falling && bonusTimer <= 0 && !animating && settled != 0 && activeMovers == 0) {
            cursor = savedCursor;
            pushPiece();
            pieces[3].grounded = (cursor < 7);
            pieces[3].initAnimation(0);
            if (cursor < 7) {
                pieces[3].x = -1;
                pieces[3].y = cursor;
            } else {
                pieces[3].y = 7;
                pieces[3].x = cursor - 7;
            }
            pieces[3].z = 0;
            dropCounter = 0;
            updateCursorRow();
            chainIndex = 0;
            groupCount = 0;
            if (canClear()) setLowBits(9);
            else setLowBits(4);
        }
    }

    /**
     * Sets falling when any block in layer 1 or 2 other than type 3 has an empty cell under it;
     * stops at the first one found.
     */
    public final void checkFalling() {
        falling = false;
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 7; row++) {
                for (int z = 1; z < 3; z++) {
                    if (board[col][row][z] != null && board[col][row][z].type != 3 && board[col][row][z - 1] == null) {
                        falling = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * True only when all 14 edge cells are occupied, none is type 5, and the held piece is ruled
     * out at each: types 2 and 4 need layers 1 and 2 filled above every edge cell, and type 0
     * needs the next cell inward filled unless the edge block is type 3. A type-6 piece always
     * gives false.
     */
    final boolean canClear() {
        if (pieces[3].type == 6) {
            return false;
        }
        for (int row = 0; row < 7; row++) {
            if (board[0][row][0] == null) return false;
            int leftType = board[0][row][0].type;
            if ((pieces[3].type == 2 || pieces[3].type == 4) && (board[0][row][1] == null || board[0][row][2] == null)) return false;
            if ((pieces[3].type == 0 && board[1][row][0] == null && leftType != 3) || leftType == 5) return false;
            if (board[row][6][0] == null) return false;
            int rightType = board[row][6][0].type;
            if ((pieces[3].type == 2 || pieces[3].type == 4) && (board[row][6][1] == null || board[row][6][2] == null)) return false;
            if ((pieces[3].type == 0 && board[row][5][0] == null && rightType != 3) || rightType == 5) return false;
        }
        return true;
    }

    /**
     * Bounds-checked lookup; any index outside 0–6, or a layer outside 0–2, gives null.
     */
    public final Block blockAt(int col, int row, int z) {
        if (col >= 0 && row >= 0 && z >= 0 && col < 7 && row < 7 && z < 3) {
            return board[col][row][z];
        }
        return null;
    }

    /**
     * Bit 30 marks local actions whose low bits pick one; most of them set fields and then become
     * a handleCommand action. Afterwards a new game copies the chosen mode and level, and screen
     * 24 rebuilds its item labels with current setting values.
     */
    public final void executeAction(int action) {
        needsRedraw = true;
        if ((action & 1073741824) != 0) {
            switch (action & 65535) {
                // Modes 0 and 1 both go on to 16777216, which starts a game or asks first when one
                // is pending.
                case 1:
                    pendingMode = 0;
                    action = 16777216;
                    break;
                case 2:
                    pendingMode = 1;
                    action = 16777216;
                    break;
                // Action 4 moves on a level and action 8 replays the current one; both continue
                // through 4194304 with pendingNav so the intro opens.
                case 4:
                    levelStarted = false;
                    levelNumber++;
                    pendingNav = true;
                    action = 4194304;
                    break;
                case 8:
                    pendingNav = true;
                    levelStarted = false;
                    action = 4194304;
                    break;
                case 16:
                    saveGame();
                    action = 524288;
                    break;
                // Loads the save into the pending fields and starts a new game that keeps the
                // saved score and level.
                case 32:
                    restoreSaved = true;
                    pendingMode = savedMode;
                    levelNumber = savedLevelNumber;
                    totalScore = savedScore;
                    action = 2097152;
                    break;
                case 64:
                case 128: {
                    // The language name is the string at the selected item's +1 id; it is applied,
                    // stored in record 1, and the menu restarts at screen 220.
                    util.language = text(menuData[selection * 4 + 4 + 1]);
                    util.applyLanguage();
                    util.writeStore(1, util.language.getBytes(), true);
                    clearStack();
                    setLowBits(0);
                    showScreen(220);
                }
                break;
            }
        } else if ((action & 262256) != 0) {
            slot = 0;
        }
        // Settings are saved when quitting or when backing out of screen 24.
        if (action == 8388608 || (currentScreen == 24 && action == 524288)) {
            util.saveSettings();
        }
        if (action == 33554432) {
            // Resetting settings also forgets the save, so isActionAllowed stops offering it.
            savedScore = -1;
            savedLevelNumber = -1;
            savedMode = -1;
        }
        handleCommand(action);
        if ((action & -65536) == 2097152) {
            mode = pendingMode;
            levelStarted = false;
            // A restored save starts at its level; otherwise play starts at level 0.
            levelNumber = restoreSaved ? savedLevelNumber : 0;
        }
        if (currentScreen == 24) {
            int itemCount = menuData[2];
            listItems = new String[itemCount];
            listValues = null;
            int offset = 4;
            for (int i = 0; i < itemCount; i++) {
                // Bit 26 of the action marks an on/off setting shown with string 7 or 8, and bit
                // 27 a numeric one shown as its value; the setting index is in bits 8–15.
                boolean onOff = (menuData[offset + 3] & (1 << 26)) > 0;
                boolean numeric = (menuData[offset + 3] & (1 << 27)) > 0;
                int value = 0;
                if (onOff || numeric) {
                    value = util.getSetting((menuData[offset + 3] & 65280) >> 8);
                }
                String suffix = "";
                if (onOff) {
                    suffix = value == 0 ? ": " + text(8) : ": " + text(7);
                } else if (numeric) {
                    suffix = ": " + value;
                }
                listItems[i] = text(menuData[offset + 0]) + suffix;
                offset += 4;
            }
            setList(text(menuData[0]), 1, true);
        }
    }

    public final void openSaveList() {
        int count;
        // No records leaves the list empty, and setList then shows the title only.
        if ((count = util.recordCount(slot)) > 0) {
            listItems = new String[count];
            listValues = new String[count];
            for (int i = 0; i < count; i++) {
                int[] scores = util.recordScores(slot, i);
                listItems[i] = (i + 1) + ". " + util.recordName(slot, i);
                listValues[i] = Integer.toString(scores[0]);
            }
        } else {
            listItems = null;
            listValues = null;
        }
        setList(text(slot == 0 ? 204 : 205), 4, true);
    }

    /**
     * Enters the screen, then fills the list strings for it: plain menus get their labels, 24 adds
     * setting values, 36, 44, 52 and 60 show split text pages, and 112 lists scores. Other offsets
     * keep the previous strings.
     */
    public final int showScreen(int screenId) {
        int result = enterScreen(screenId);
        needsRedraw = true;
        switch (screenId) {
            case 0:
            case 12:
            case 68:
            case 88:
            case 132:
            case 144:
            case 156:
            case 168:
            case 180:
            case 208:
            case 220:
            case 276:
            case 284: {
                int itemCount = menuData[2];
                listItems = new String[itemCount];
                listValues = null;
                int offset = 4;
                for (int i = 0; i < itemCount; i++) {
                    listItems[i] = text(menuData[offset + 0]);
                    offset += 4;
                }
                setList(text(menuData[0]), 1, true);
            }
            break;
            case 24: {
                int itemCount = menuData[2];
                listItems = new String[itemCount];
                listValues = null;
                int offset = 4;
                for (int i = 0; i < itemCount; i++) {
                    boolean onOff = (menuData[offset + 3] & (1 << 26)) > 0;
                    boolean numeric = (menuData[offset + 3] & (1 << 27)) > 0;
                    int value = 0;
                    if (onOff || numeric) {
                        value = util.getSetting((menuData[offset + 3] & 65280) >> 8);
                    }
                    String suffix = "";
                    if (onOff) {
                        suffix = value == 0 ? ": " + text(8) : ": " + text(7);
                    } else if (numeric) {
                        suffix = ": " + value;
                    }
                    listItems[i] = text(menuData[offset + 0]) + suffix;
                    offset += 4;
                }
                setList(text(menuData[0]), 1, true);
            }
            break;
            case 36:
                setListText(text(10), text(263), 4);
                break;
            case 44:
                setListText(text(213), text(261), 4);
                break;
            case 52:
                setListText(text(214), text(260), 4);
                break;
            case 60:
                setListText(text(215), text(262), 4);
                break;
            case 112:
                openSaveList();
                break;
        }
        return result;
    }

    // --- Score popups ---

    public final void addPopup(int x, int y, int value, int kind) {
        // Reuses the first expired slot, otherwise the one with the least life left; starting at
        // 1510, above the 1500 maximum, guarantees a slot is chosen.
        int oldest = 1510;
        int index = 0;
        for (int i = 0; i < 8; i++) {
            if (popupLife[i] <= 0) {
                index = i;
                break;
            }
            if (popupLife[i] < oldest) {
                oldest = popupLife[i];
                index = i;
            }
        }
        popupKind[index] = kind;
        popupBaseX[index] = x;
        popupX[index] = x;
        popupY[index] = y;
        popupAge[index] = value;
        popupLife[index] = 1500;
    }

    /**
     * Popups move per pass, not per millisecond. Kind-0 popups rise 3 px and keep their base x;
     * kinds 2 and up rise 6 px and sway by up to about 3 px. The sine index is life * 255 / 1000 %
     * 256.
     */
    public final void updatePopups(long delta) {
        for (int i = 0; i < 8; i++) {
            if (popupLife[i] > 0 && popupKind[i] == 0) {
                popupY[i] -= 3;
                popupX[i] = popupBaseX[i] + sineTable[popupLife[i] * 255 / 1000 % 256] * 0 / 127;
                popupLife[i] = (int) (popupLife[i] - delta);
            } else if (popupLife[i] > 0 && popupKind[i] >= 2) {
                popupY[i] -= 6;
                popupX[i] = popupBaseX[i] - sineTable[popupLife[i] * 255 / 1000 % 256] * 3 / 127;
                popupAge[i] = (int) (popupAge[i] + delta);
                popupLife[i] = (int) (popupLife[i] - delta);
            }
        }
    }

    /**
     * Kind 0 draws its number and kinds 2 and up draw a popupSprite sequence; kind 1 is not drawn.
     */
    public final void drawPopups(Graphics g) {
        for (int i = 0; i < 8; i++) {
            if (popupLife[i] > 0) {
                if (popupKind[i] == 0) {
                    drawDigits(g, popupAge[i], popupX[i], popupY[i], -1, 1);
                } else if (popupKind[i] >= 2) {
                    popupSprite.setSequence(popupKind[i] - 2);
                    popupSprite.advance(popupAge[i]);
                    popupSprite.draw(g, popupX[i], popupY[i]);
                }
            }
        }
        g.setClip(0, 0, 132, 176);
        if (bonusTimer > 0) {
            // The banner slides up as its timer runs down: 2000 ms gives y 0 and 1000 ms gives
            // -29.
            bonusSprite.draw(g, 0, -(58 - bonusTimer * 176 / 3 / 2000));
        }
    }

    public final void clearPopups() {
        for (int i = 0; i < 8; i++) {
            popupLife[i] = 0;
        }
    }

    // --- Lists and messages ---

    final void setList(String title, int align, boolean wide) {
        // With lineHeight 10 this allows 9 rows; wide menus use 15-px button rows and show at most
        // 6.
        int maxRows = (104 - lineHeight) / lineHeight;
        listTitle = title;
        wideMenu = wide;
        if (listItems != null) {
            listAlign = align;
            listCount = listItems.length;
            listVisible = Math.min(wide ? 6 : maxRows, listCount);
            listPad = 110 / (wide ? 15 : lineHeight);
            if (listVisible < maxRows) {
                listPad -= (wide ? 6 : maxRows) - listVisible;
            }
        } else {
            listItems = null;
            listValues = null;
            listCount = 0;
            listVisible = 0;
            listPad = 3;
        }
        // x comes from the alignment: 1 centres at 66, 4 left-aligns at 22 or 18, 8 right-aligns
        // at 110 or 113. Any other value keeps the previous x, and the scroll always returns to
        // the top.
        switch (listAlign) {
            case 1:
                listX = 66;
                break;
            case 4:
                listX = wide ? 22 : 18;
                break;
            case 8:
                listX = wide ? 110 : 113;
                break;
        }
        listScroll = 0;
    }

    /**
     * Splits the text into rows and shows them as a narrow list without a value column.
     */
    final void setListText(String title, String text, int align) {
        listItems = Util.split(text);
        listValues = null;
        setList(title, align, false);
    }

    /**
     * With the button image, colorIndex picks its 15-px-tall row through a 98x15 clip. Without it,
     * a filled rectangle gets a light top-left and dark bottom-right edge.
     */
    final void drawButton(Graphics g, int x, int y, int colorIndex) {
        if (buttonImage != null) {
            g.setClip(x, y, 98, 15);
            g.drawImage(buttonImage, x, y - colorIndex * 15, 0);
            g.setClip(0, 0, 132, 176);
            return;
        }
        g.setColor(colorIndex == 0 ? 6248534 : (colorIndex == 1 ? 7555110 : 13082718));
        g.fillRect(x, y, 97, 14);
        g.setColor(16777215);
        g.drawLine(x, y, x + 98, y);
        g.drawLine(x, y, x, y + 15);
        g.setColor(0);
        g.drawLine(x + 98, y, x + 98, y + 15);
        g.drawLine(x, y + 15, x + 98, y + 15);
    }

    /**
     * The title sits on a button at y 55, and rows start at 61 plus one row height per item. The
     * selected row is highlighted except on the score screen, values are drawn right-aligned with
     * anchor 24, and arrows appear when rows are hidden above or below.
     */
    final void drawList(Graphics g) {
        g.setClip(0, 0, 132, 176);
        drawButton(g, 17, 55 - (15 - lineHeight) / 2, 1);
        drawStr(g, fontId, listTitle, 66, 55, 17);
        for (int i = 0; i < listVisible && listScroll + i < listCount; i++) {
            if (wideMenu) {
                drawButton(g, 17, 61 + (i + 1) * 15 - (15 - lineHeight) / 2, (selection - listScroll == i) && currentScreen != 112 ? 2 : 0);
            }
            drawStr(g, fontId, listItems[listScroll + i], listX, 61 + ((wideMenu ? 15 : lineHeight) * (i + 1)) + 0, listAlign | 16);
            if (listValues != null) {
                drawStr(g, fontId, listValues[listScroll + i], wideMenu ? 110 : 113, 61 + ((wideMenu ? 15 : lineHeight) * (i + 1)) + 0, 24);
            }
        }
        if (listCount > listVisible) {
            if (listScroll > 0) {
                g.setClip(61, 49 - (15 - lineHeight) / 2, 10, 6);
                g.drawImage(arrowImage, 61, 49 - (15 - lineHeight) / 2, 0);
            }
            if (listScroll < listCount - listVisible) {
                g.setClip(61, 61 + ((wideMenu ? 15 : lineHeight) * (listVisible + 1)), 10, 6);
                g.drawImage(arrowImage, 61, 61 + ((wideMenu ? 15 : lineHeight) * (listVisible + 1)) - 6, 0);
            }
        }
    }

    /**
     * Moves the view directly, one row per key press, within the list's range.
     */
    final void scrollList(long pressed) {
        if (listCount > listVisible) {
            if ((pressed & 262144L) > 0L && listScroll > 0) {
                --listScroll;
                needsRedraw = true;
            } else if ((pressed & 524288L) > 0L && listScroll < listCount - listVisible) {
                ++listScroll;
                needsRedraw = true;
            }
        }
    }

    /**
     * Scrolls only when the selection has moved out of view. Example: 6 visible rows, scroll 0 and
     * selection 6 give scroll 1.
     */
    final void scrollListAt(long pressed) {
        if (listCount > listVisible) {
            if ((pressed & 262144L) > 0L && listScroll > 0 && selection - listScroll < 0) {
                --listScroll;
                needsRedraw = true;
            } else if ((pressed & 524288L) > 0L && selection - listScroll >= listVisible && listScroll < listCount - listVisible) {
                ++listScroll;
                needsRedraw = true;
            }
        }
    }

    /**
     * With lineHeight 10, at most 10 text lines fit. Three lines plus a one-line title need 40 px,
     * giving 40 / 16 + 2 + 1 = 5 rows of 16 px, and boxY = (176 - 80) / 2 = 48. A full box uses 9
     * rows, and a box without text uses 2 rows plus one per title line.
     */
    final void setMessage(String title, String text, int align, String values) {
        int maxRows = (112 - lineHeight - 2) / lineHeight;
        boxTitle = title;
        int titleLines = Util.split(boxTitle).length;
        if (text != null) {
            msgAlign = align;
            msgLines = Util.split(text);
            msgLineCount = msgLines.length;
            msgVisible = Math.min(maxRows, msgLineCount);
            boxRows = 9;
            if (msgVisible < maxRows) {
                boxRows = (msgVisible + titleLines) * lineHeight / 16 + 2 + ((msgVisible + titleLines) * lineHeight % 16 != 0 ? 1 : 0);
            }
            msgValues = (values != null) ? Util.split(values) : null;
        } else {
            msgLines = null;
            msgValues = null;
            msgLineCount = 0;
            msgVisible = 0;
            boxRows = 2 + titleLines;
        }
        boxY = (176 - boxRows * 16) / 2;
        msgScroll = 0;
    }

    final void scrollMessage(long pressed) {
        if (msgLineCount > msgVisible) {
            if ((pressed & 262144L) > 0L && msgScroll > 0) {
                --msgScroll;
            } else if ((pressed & 524288L) > 0L && msgScroll < msgLineCount - msgVisible) {
                ++msgScroll;
            }
        }
    }

    final void drawMessage(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // Eight 16-px columns from x 2 form the frame: the top row uses frames 0–2, middle rows
        // 3–5 and the bottom row 6–8, with left, inner and right columns taking the first, middle
        // and last frame of each set.
        for (int row = 0; row < boxRows; row++) {
            for (int col = 0; col < 8; col++) {
                if (row == 0) {
                    if (col == 0) {
                        cellSprite.setFrameIndex(0);
                    } else if (col == 7) {
                        cellSprite.setFrameIndex(2);
                    } else {
                        cellSprite.setFrameIndex(1);
                    }
                } else if (row == boxRows - 1) {
                    if (col == 0) {
                        cellSprite.setFrameIndex(6);
                    } else if (col == 7) {
                        cellSprite.setFrameIndex(8);
                    } else {
                        cellSprite.setFrameIndex(7);
                    }
                } else if (col == 0) {
                    cellSprite.setFrameIndex(3);
                } else if (col == 7) {
                    cellSprite.setFrameIndex(5);
                } else {
                    cellSprite.setFrameIndex(4);
                }
                cellSprite.draw(g, 2 + col * 16, boxY + row * 16);
            }
        }
        drawStr(g, fontId, boxTitle, 66, boxY + 16, 17);
        for (int i = 0; i < msgVisible && msgScroll + i < msgLineCount; i++) {
            // Lines start at x 18, 66 or 114 for left, centre or right alignment; values are
            // right-aligned at 114.
            drawStr(g, fontId, msgLines[msgScroll + i], msgAlign == 4 ? 18 : (msgAlign == 1 ? 66 : 114), boxY + 16 + 2 + (lineHeight * (i + 1)), msgAlign | 16);
            if (msgValues != null) {
                drawStr(g, fontId, msgValues[msgScroll + i], 114, boxY + 16 + 2 + (lineHeight * (i + 1)), 24);
            }
        }
        if (msgLineCount > msgVisible) {
            if (msgScroll > 0) {
                g.setClip(61, boxY + 16 - 6, 10, 6);
                g.drawImage(arrowImage, 61, boxY + 16 - 6, 0);
            }
            if (msgScroll < msgLineCount - msgVisible) {
                g.setClip(61, boxY + (boxRows - 1) * 16, 10, 6);
                g.drawImage(arrowImage, 61, boxY + (boxRows - 1) * 16 - 6, 0);
            }
        }
    }

    /**
     * Item action 5 is always shown, action 4 only when a save exists, and any other only while a
     * game is pending that can be retried.
     */
    public final boolean isActionAllowed(int action, int currentState, int previousState) {
        if (action == 5) {
            return true;
        }
        if ((hasRestart() && canRetry && action != 4) || (savedLevelNumber >= 0 && action == 4)) {
            return true;
        }
        return false;
    }

    // --- Serialization ---

    public final void saveGame() {
        // Twelve bytes hold score, level and mode as 4-byte big-endian ints in record 0; the same
        // values go into the saved fields.
        byte[] data = new byte[12];
        data[0] = (byte) (totalScore >> 24 & 255);
        data[1] = (byte) (totalScore >> 16 & 255);
        data[2] = (byte) (totalScore >> 8 & 255);
        data[3] = (byte) (totalScore & 255);
        data[4] = (byte) (levelNumber >> 24 & 255);
        data[5] = (byte) (levelNumber >> 16 & 255);
        data[6] = (byte) (levelNumber >> 8 & 255);
        data[7] = (byte) (levelNumber & 255);
        data[8] = (byte) (mode >> 24 & 255);
        data[9] = (byte) (mode >> 16 & 255);
        data[10] = (byte) (mode >> 8 & 255);
        data[11] = (byte) (mode & 255);
        savedScore = totalScore;
        savedLevelNumber = levelNumber;
        savedMode = mode;
        util.writeStore(0, data, true);
    }

    /**
     * Any failure, such as a missing or short record, sets all three fields to -1, meaning no
     * save.
     */
    public final void loadSavedGame() {
        try {
            byte[] data = util.readStore(0);
            savedScore = (data[0] & 255) << 24 |
                         (data[1] & 255) << 16 |
                         (data[2] & 255) << 8 |
                         (data[3] & 255);
            savedLevelNumber = (data[4] & 255) << 24 |
                               (data[5] & 255) << 16 |
                               (data[6] & 255) << 8 |
                               (data[7] & 255);
            savedMode = (data[8] & 255) << 24 |
                        (data[9] & 255) << 16 |
                        (data[10] & 255) << 8 |
                        (data[11] & 255);
        } catch (Exception e) {
            savedScore = -1;
            savedLevelNumber = -1;
            savedMode = -1;
        }
    }

    /**
     * Builds two columns for the stats box. For each label that spans several lines, the value
     * column is padded with newlines so the value sits on the label's last line; a two-line label
     * adds one newline before its value.
     */
    public final void buildStatText() {
        int count = 0;
        valueText = labelText = "";
        int lines;
        lines = Util.split(text(273)).length - 1;
        labelText += text(273) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + comboBonus + "\n";
        lines = Util.split(text(274)).length - 1;
        labelText += text(274) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + timeBonus + "\n";
        lines = Util.split(text(275)).length - 1;
        labelText += text(275) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + roundScore + "\n";
        lines = Util.split(text(276)).length - 1;
        labelText += text(276) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + penaltyDrop + "\n";
        lines = Util.split(text(277)).length - 1;
        labelText += text(277) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + penaltyBlock + "\n";
        lines = Util.split(text(278)).length - 1;
        labelText += text(278) + "\n";
        for (int i = 0; i < lines; i++) {
            valueText += "\n";
        }
        valueText += "" + levelScore;
    }

    /**
     * GameCanvas(false) keeps the key callbacks coming. setup then goes through initWith, begin,
     * reinit and bind to init, wiring the display and sound slots.
     */
    public Game(Util main) throws IOException {
        super(false);
        setup(main);
    }
}
