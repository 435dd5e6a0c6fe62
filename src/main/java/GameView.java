import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    int state;
    public ResourceLoader loader;
    private Graphics backBuffer;
    public int[] pixels;
    public int bufferWidth;
    public int bufferHeight;
    public int viewX;
    public int viewY;
    protected boolean ready = true;
    int savedSub;
    int prevState;
    private Thread gameThread;
    private long lastFrameTime;
    protected long elapsedTime;
    boolean vibrateEnabled;
    boolean resumePending;
    boolean paused;
    boolean pendingRestart;
    boolean pendingSwitch;
    private int pendingCommand;
    private static final int[] bitFlags = {
        0x00000001, 0x00000002, 0x00000004, 0x00000008,
        0x00000010, 0x00000020, 0x00000040, 0x00000080,
        0x00000100, 0x00000200, 0x00000400, 0x00000800,
        0x00001000, 0x00002000, 0x00004000, 0x00008000,
        0x00010000, 0x00020000, 0x00040000, 0x00080000,
        0x00100000, 0x00200000, 0x00400000, 0x00800000,
        0x01000000, 0x02000000
    };
    private int[] keyCodes = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
        0, -11, -7, -6, -3, -4, -1, -2, -5, -8, '*', '0', '#', -11
    };
    private int[] keyMasks = {
        0, 0, 0x00040000, 0, 0x00010000, 0x00100000,
        0x00020000, 0, 0x00080000, 0, 0, 0
    };
    long heldKeys;
    long releasedKeys;
    long pressedKeys;
    private int keyBuffer;
    private int[] cheatCodes;
    private int cheatCount;
    public int cheatMask;
    protected int progress;
    public Image background;
    public Image splashImage;
    int pendingKey = -1;
    boolean soundEnabled;
    static final byte[] pngHeader = {
        (byte) -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0,
        0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, (byte) -82,
        66, (byte) 96, (byte) -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64,
        (byte) -26, (byte) -40, 102
    };
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    private Player[] players;
    private InputStream[] playerStreams;
    private int[] playerTypes;
    private short[] playerSounds;
    private short[] playCounts;
    private boolean[] playerLoops;
    private int activePlayers;
    private int loadedBytes;
    private int currentSound = -1;
    private int soundVolume = 100;
    private int loopsLeft;
    public int[] levelInfo;
    public int levelId;
    public int levelIndex;
    public int[] stackLevels;
    public int stackSize;
    public int[] levelData;
    public int[] scoreData;
    public int cursor;
    public int lastCursor;
    public int slot;
    public int savedSlot;
    public int pendingSlot;
    public int stage;
    public int savedStage;
    public int pieceCount;
    public int timeLimit;
    public int totalScore;
    public int savedTotal;
    public int score;
    public int bonusScore;
    public int timeBonus;
    public int levelBonus;
    public int piecePenalty;
    public int flyPenalty;
    public int stackHeight;
    public int idleTimer;
    public int comboTimer;
    public int chainCount;
    public int chainLevel;
    public int pieceTotal;
    public int lastSlot = -1;
    public int dropTimer;
    public int fontId;
    public int nameLen;
    public int cursorX;
    public int cursorOffsetX;
    public int selectedSide;
    public int flyingCount;
    public int moveCount;
    public int lineHeight;
    public int spinCount;
    public int holdTime;
    public int frameTime = 0;
    byte[][] levelTiles;
    byte[] waveTable;
    boolean introShown;
    boolean restored;
    boolean hasFloating;
    boolean chainPending;
    boolean firstFrame;
    boolean timerPaused;
    boolean menuActive;
    boolean animating;
    boolean dirty;
    public Piece[] panels;
    public Piece[][][] board;
    public Piece pieceList = null;
    public Piece[] flyingPieces;
    Image[] digitImages;
    Image stackImage;
    Image digitSheet;
    Image menuBackground;
    Image menuFrame;
    Image arrowImage;
    Image markerImage;
    Image headerImage;
    Image rowImage;
    Image introImage;
    public AnimatedSprite sprite;
    public AnimatedSprite scoreSprite;
    public AnimatedSprite comboSprite;
    public AnimatedSprite clearSprite;
    public AnimatedSprite effectSprite;
    public AnimatedSprite frameSprite;
    char[] nameChars;
    String statusText;
    String statusValues;
    int introOffset = 0;
    int selectedRow = 3;
    boolean pendingReset;
    public int[] effectX = new int[8];
    public int[] effectY = new int[8];
    public int[] effectXs = new int[8];
    public int[] effectYs = new int[8];
    public int[] effectTimers = new int[8];
    public int[] effectKinds = new int[8];
    boolean rankingMode;
    int textX;
    int pageWidth;
    int itemCount;
    int visibleCount;
    int scrollPos;
    int textAlign;
    String menuTitle;
    String[] menuItems;
    String[] menuValues;
    int boxRows;
    int boxY;
    int bodyCount;
    int bodyVisible;
    int bodyScroll;
    int bodyAlign;
    int titleCount;
    String[] titleText;
    String[] bodyItems;
    String[] bodyValues;
    String[] helpLines;

    public final int getHeight() {
        return 320;
    }

    protected final void initCanvas() {
        this.setFullScreenMode(true);
        setViewport(0, 0, 240, 320);
        this.backBuffer = ((GameCanvas) this).getGraphics();
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    final void flushFrame() {
        try {
            paintScene(this.backBuffer, this.state);
            ((GameCanvas) this).flushGraphics();
        } catch (Exception e) {
            this.backBuffer = ((GameCanvas) this).getGraphics();
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    public final void setViewport(int x, int y, int width, int height) {
        this.viewX = x;
        this.viewY = y;
        if (width != this.bufferWidth || height != this.bufferHeight) {
            this.pixels = null;
        }
        this.bufferWidth = width;
        this.bufferHeight = height;
    }

    protected final void ensurePixelBuffer() {
        if (this.pixels == null) {
            this.pixels = new int[bufferWidth * (bufferHeight + 1)];
        }
    }

    public final void drawTile(Graphics graphics, byte[] data, boolean packed, int w, int h, int[] palette, int x, int y,
                                boolean flipX, boolean flipY, int clipX0, int clipY0, int clipX1, int clipY1) {
        int skipX = 0;
        int skipY = 0;
        int srcW = w;
        int srcH = h;

        int translatedX = x + graphics.getTranslateX();
        int translatedY = y + graphics.getTranslateY();

        int dx = translatedX - this.viewX;
        int dy = translatedY - this.viewY;

        int cx0 = clipX0 - this.viewX;
        int cy0 = clipY0 - this.viewY;
        int cx1 = clipX1 - this.viewX;
        int cy1 = clipY1 - this.viewY;

        if (cx0 < 0) cx0 = 0;
        if (cx1 > this.bufferWidth) cx1 = this.bufferWidth;
        if (cy0 < 0) cy0 = 0;
        if (cy1 > this.bufferHeight) cy1 = this.bufferHeight;

        if (dy < cy0) {
            h += dy - cy0;
            if (h <= 0) {
                return;
            }
            skipY = -(dy - cy0);
            dy = cy0;
        }

        if (dy + h > cy1) {
            h = cy1 - dy;
            if (h <= 0) {
                return;
            }
        }

        if (dx < cx0) {
            w += dx - cx0;
            if (w <= 0) {
                return;
            }
            skipX = -(dx - cx0);
            dx = cx0;
        }

        if (dx + w > cx1) {
            w = cx1 - dx;
            if (w <= 0) {
                return;
            }
        }

        int pos = dy * this.bufferWidth + dx;
        int skip = this.bufferWidth - w;

        ensurePixelBuffer();

        if (flipY) {
            skipY = srcH - 1 - skipY;
        }
        if (flipX) {
            skipX = srcW - 1 - skipX;
        }

        if (packed) {
            int nibbleHi = (skipX & 1) == 1 ? 1 : 0;
            int nibbleLo = (skipX + w & 1) == 1 ? 1 : 0;
            int rowBytes = srcW + 1 >> 1;
            int pairs;
            int rowStep;
            if (!flipX) {
                pairs = (skipX & 1) + w + 1 >> 1;
                if (!flipY) {
                    rowStep = rowBytes - pairs;
                } else {
                    rowStep = -rowBytes - pairs;
                }
            } else {
                pairs = 1 - (skipX & 1) + w + 1 >> 1;
                rowStep = flipY ? -rowBytes + pairs : rowBytes + pairs;
                nibbleHi = nibbleHi == 0 ? 1 : 0;
                nibbleLo = nibbleLo == 0 ? 1 : 0;
            }

            int src = skipY * rowBytes + (skipX >> 1);
            if (nibbleHi != 0) {
                --pairs;
            }
            if (nibbleLo != 0) {
                --pairs;
            }

            int row;
            if (!flipX) {
                for (row = h; row > 0; --row) {
                    if (nibbleHi != 0) {
                        int px;
                        if ((px = palette[data[src++] & 0xF]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                    }
                    for (int col = pairs; col > 0; --col) {
                        byte b1 = data[src++];
                        int px;
                        if ((px = palette[b1 & 0xF0]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                        int px2;
                        if ((px2 = palette[b1 & 0xF]) != 0) {
                            pixels[pos] = px2;
                        }
                        ++pos;
                    }
                    if (nibbleLo != 0) {
                        int px;
                        if ((px = palette[data[src++] & 0xF0]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                    }
                    pos += skip;
                    src += rowStep;
                }
            } else {
                for (row = h; row > 0; --row) {
                    if (nibbleHi != 0) {
                        int cur = src;
                        src = cur - 1;
                        int px;
                        if ((px = palette[data[cur] & 0xF0]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                    }
                    for (int col = pairs; col > 0; --col) {
                        int cur = src;
                        src = cur - 1;
                        byte b1 = data[cur];
                        int px;
                        if ((px = palette[b1 & 0xF]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                        int px2;
                        if ((px2 = palette[b1 & 0xF0]) != 0) {
                            pixels[pos] = px2;
                        }
                        ++pos;
                    }
                    if (nibbleLo != 0) {
                        int cur = src;
                        src = cur - 1;
                        int px;
                        if ((px = palette[data[cur] & 0xF]) != 0) {
                            pixels[pos] = px;
                        }
                        ++pos;
                    }
                    pos += skip;
                    src += rowStep;
                }
            }
            return;
        }

        int rowStep;
        if (!flipX) {
            if (!flipY) {
                rowStep = srcW - w;
            } else {
                rowStep = -srcW - w;
            }
        } else if (!flipY) {
            rowStep = srcW + w;
        } else {
            rowStep = -srcW + w;
        }

        int src = skipY * srcW + skipX;
        if (!flipX) {
            for (int row = h; row > 0; --row) {
                for (int col = w; col > 0; --col) {
                    int px;
                    if ((px = palette[data[src++]]) != 0) {
                        pixels[pos] = px;
                    }
                    ++pos;
                }
                pos += skip;
                src += rowStep;
            }
        } else {
            for (int row = h; row > 0; --row) {
                for (int col = w; col > 0; --col) {
                    int cur = src;
                    src = cur - 1;
                    int px;
                    if ((px = palette[data[cur]]) != 0) {
                        pixels[pos] = px;
                    }
                    ++pos;
                }
                pos += skip;
                src += rowStep;
            }
        }
    }

    public final void drawScaledTile(Graphics graphics, byte[] data, boolean packed, int w, int h, int[] palette,
                                      int x, int y, int dw, int dh, boolean flipX, boolean flipY,
                                      int clipX0, int clipY0, int clipX1, int clipY1) {
        if (dw == 0 || dh == 0) {
            return;
        }

        int stepY = h * 65536 / dh;
        int stepX = w * 65536 / dw;
        int stepYFixed = 0;
        int srcYFixed = 0;
        int srcXFixed = 0;

        int translatedX = x + graphics.getTranslateX();
        int translatedY = y + graphics.getTranslateY();

        int dx = translatedX - this.viewX;
        int dy = translatedY - this.viewY;

        int cx0 = clipX0 - this.viewX;
        int cy0 = clipY0 - this.viewY;
        int cx1 = clipX1 - this.viewX;
        int cy1 = clipY1 - this.viewY;

        if (cx0 < 0) cx0 = 0;
        if (cx1 > this.bufferWidth) cx1 = this.bufferWidth;
        if (cy0 < 0) cy0 = 0;
        if (cy1 > this.bufferHeight) cy1 = this.bufferHeight;

        if (dy < cy0) {
            dh += dy - cy0;
            if (dh <= 0) {
                return;
            }
            stepYFixed += (cy0 - dy) * stepY;
            dy = cy0;
        }

        if (dy + dh > cy1) {
            dh = cy1 - dy;
            if (dh <= 0) {
                return;
            }
        }

        if (dx < cx0) {
            dw += dx - cx0;
            if (dw <= 0) {
                return;
            }
            srcYFixed += (cx0 - dx) * stepX;
            dx = cx0;
        }

        if (dx + dw > cx1) {
            dw = cx1 - dx;
            if (dw <= 0) {
                return;
            }
        }

        int pos = dy * this.bufferWidth + dx;
        int skip = this.bufferWidth - dw;

        if (flipX) {
            srcYFixed = (w - 1 << 16) + 65535 - srcYFixed;
            stepX = -stepX;
        }
        if (flipY) {
            stepYFixed = (h - 1 << 16) + 65535 - stepYFixed;
            stepY = -stepY;
        }

        ensurePixelBuffer();
        int row;
        int col;
        int rowStart;
        int fx;
        if (packed) {
            int rowBytes = w + 1 >> 1;
            for (row = dh; row > 0; --row) {
                rowStart = (stepYFixed >> 16) * rowBytes;
                fx = srcYFixed;
                for (col = dw; col > 0; --col) {
                    int px;
                    if ((fx & 65536) == 0) {
                        px = palette[data[rowStart + (fx >> 17)] & 0xF0];
                    } else {
                        px = palette[data[rowStart + (fx >> 17)] & 0xF];
                    }
                    if (px != 0) {
                        pixels[pos] = px;
                    }
                    ++pos;
                    fx += stepX;
                }
                stepYFixed += stepY;
                pos += skip;
            }
        } else {
            for (row = dh; row > 0; --row) {
                rowStart = (stepYFixed >> 16) * w;
                fx = srcYFixed;
                for (col = dw; col > 0; --col) {
                    int px;
                    if ((px = palette[data[rowStart + (fx >> 16)]]) != 0) {
                        pixels[pos] = px;
                    }
                    ++pos;
                    fx += stepX;
                }
                stepYFixed += stepY;
                pos += skip;
            }
        }
    }

    public final void setVibrateLevel(long millis) {
        try {
            if (this.loader.vibrationEnabled) {
                Display.getDisplay(this.loader).vibrate((int) millis);
            }
        } catch (Exception e) {
        }
    }

    public final Image createImage(int a, int b, int c, byte[] d, int e, byte[] f, int g, int h) {
        return makeImage(a, b, c, d, e, f, g, h);
    }

    protected final void initGame() {
        this.initCanvas();
        ResourceLoader.setVibrationRate(1);
        this.cheatCount = 0;
        this.cheatCodes = new int[10];
        this.cheatCodes[this.cheatCount++] = 336888869;
        this.cheatCodes[this.cheatCount++] = 1377075236;
        this.cheatCodes[this.cheatCount++] = 1445336336;
        this.cheatCodes[this.cheatCount++] = -2025770375;
        this.cheatCodes[this.cheatCount++] = -2041281447;
        this.cheatCodes[this.cheatCount++] = 1129792371;
        this.cheatCodes[this.cheatCount++] = 1984242454;
        this.cheatCodes[this.cheatCount++] = 2034374002;
    }

    final void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(1);
            this.gameThread.start();
        }
    }

    public final void stopThread() {
        this.gameThread = null;
    }

    public final void run() {
        if (Thread.currentThread() == this.gameThread) {
            this.gameLoop();
        } else {
            this.resumePending = false;
            try {
                this.loadPhase(this.pendingCommand);
            } catch (IOException e) {
            }
            this.progress = 101;
            this.pendingCommand = 0;
            this.finishScreen();
        }
    }

    public final boolean handleKeyState(int key, long keys) {
        if (this.pendingKey != -1) {
            this.useItem(this.pendingKey);
            this.pendingKey = -1;
        }
        if ((keys & 0x4000) != 0L && this.soundEnabled) {
            return useItem(0);
        } else if ((keys & 0x8000) != 0L && this.soundEnabled) {
            return useItem(1);
        } else if ((keys & 0x2000000) != 0L) {
            if ((key & 0xf000f000) == 536879104) {
                this.popStack();
                return true;
            } else if ((key & 0xf000f000) == 536883200) {
                this.resetGame();
                return true;
            }
        }
        return false;
    }

    private final void gameLoop() {
        this.lastFrameTime = System.currentTimeMillis();

        while (this.gameThread != null) {
            long now = System.currentTimeMillis();
            long delta = (int) (now - this.lastFrameTime);
            this.lastFrameTime = now;
            this.elapsedTime += delta;

            this.heldKeys &= ~this.releasedKeys;
            this.releasedKeys = 0L;

            if (this.resumePending && this.resumeFromPause()) {
                this.resumePending = false;
                continue;
            }

            if (delta >= 0L && delta < 500L) {
                try {
                    long heldSnapshot = this.heldKeys;
                    long pressedSnapshot = this.pressedKeys;
                    this.pressedKeys = 0L;
                    if (this.handleKeyState(this.state, pressedSnapshot)) {
                        continue;
                    }

                    if (!this.paused) {
                        this.updateGame(delta, this.state, heldSnapshot, pressedSnapshot);
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            if (!this.paused) {
                this.flushFrame();
            }

            this.sleepMillis(Math.max(5L, 100L - (System.currentTimeMillis() - now)));
        }

    }

    public final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public final void setProgress(int value) {
        this.progress = value;
        this.sleepMillis(10L);
    }

    public final void drawFrame(Graphics graphics, int unused, Image image, boolean fill, int color) {
        if (fill) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 320);
        }

        if (image != null) {
            graphics.drawImage(image, (240 - image.getWidth()) / 2,
                    (320 - image.getHeight()) / 2, 20); // TOP|LEFT
        }
    }

    public final void drawState(Graphics graphics, int key) {
        graphics.setClip(0, 0, 240, 320);
        if ((key & 0xf0000000) == 0x10000000 && (key & 0xf000) != 0x1000) {
            this.drawHeader(graphics, this.pendingCommand, this.progress);
            return;
        }

        if ((key & 0xf000) == 4096) {
            if (key == 536875012 && elapsedTime > 8000L && this.splashImage != null) {
                this.drawFrame(graphics, key, this.splashImage, true, -1);
                this.background = null;
                this.drawBlink(graphics);
                return;
            }
            this.drawFrame(graphics, key, this.background, true, 0);
            if (key != 536875012) {
                if (this.progress <= 100) {
                    graphics.setColor(15974502);
                    graphics.fillRect(70, 290, (this.progress - 1) * 100 / 100, 6);
                }
                graphics.setColor(0);
                graphics.drawRect(70, 290, 99, 5);
            }
        }
    }

    public final void drawBlink(Graphics graphics) {
        if ((elapsedTime / 250L & 1L) == 0L) {
            for (int i = 0; i < 5; i++) {
                graphics.setColor(0);
                graphics.drawLine(115 + i + 1, 313 + i + 1, 124 - i, 313 + i + 1);
                graphics.setColor(15974502);
                graphics.drawLine(115 + i, 313 + i, 123 - i, 313 + i);
            }
        }
    }

    public final void resetFrameTime() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void handleStateBits(int oldState, int newState) {
        if ((newState & 0xf0000000) != 0) {
            this.setSoundEnabled((newState & 0xf0000000) == 536870912); // 0x20000000
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void setScreen(int key) {
        this.resetScores();
        this.prevState = this.state;
        if ((this.prevState & 0xf000) == 12288) {
            this.savedSub = this.prevState & 0xfff;
        } else if ((key & 0xf000) == 12288) {
            key = key & 0xfffff000 | this.savedSub;
            if (!this.vibrateEnabled) {
                this.vibrateEnabled = true;
            }
        }

        this.state = key & 0xfffffff;
        this.handleStateBits(this.prevState, this.state);
    }

    public final void setScreenSub(int sub) {
        this.setScreen(this.state & 0xfffff000 | sub);
    }

    private final void setStateBits(int bits) {
        this.prevState = this.state;
        this.state = this.state & 0xfffffff | bits;
        this.handleStateBits(this.prevState, this.state);
    }

    public final void finishScreen() {
        if ((this.state & 0xf000) == 12288) {
            if (this.pendingRestart) {
                this.resetRound();
                this.pendingRestart = false;
            } else if (this.pendingSwitch) {
                this.pendingSwitch = false;
            }
        }

        this.clearInputState();
        this.setStateBits(536870912); // 0x20000000
    }

    public final void handleSystemKey(long time, int key, long keysA, long keysB) {
        switch (key) {
            case 4096:
                this.startLoader(-1);
                break;
            case 4098:
                this.startLoader(-5);
                break;
            case 4100:
                this.startLoader(-2);
                break;
            case 16384:
                return;
            case 536875008:
                this.setScreen(4098);
                break;
            case 536875010:
                this.setScreen(4100);
                break;
        }
    }

    int keyToMask(final int key) {
        int mask = 0;
        final int[] keys = this.keyCodes;
        final int[] flags = bitFlags;
        final int[] masks = this.keyMasks;
        for (int i = keys.length - 1; i >= 0; --i) {
            if (key == keys[i]) {
                if (i < keyMasks.length) {
                    mask |= flags[i] | masks[i];
                } else {
                    mask |= flags[i];
                }
            }
        }
        return mask;
    }

    public final void keyPressed(int key) {
        int digit = 0;
        switch (key) {
            case 35:
                digit = 11;
                break;
            case 42:
                digit = 10;
                break;
            case 48:
                digit = 0;
                break;
            case 49:
                digit = 1;
                break;
            case 50:
                digit = 2;
                break;
            case 51:
                digit = 3;
                break;
            case 52:
                digit = 4;
                break;
            case 53:
                digit = 5;
                break;
            case 54:
                digit = 6;
                break;
            case 55:
                digit = 7;
                break;
            case 56:
                digit = 8;
                break;
            case 57:
                digit = 9;
                break;
            default:
                this.keyBuffer = 0;
                break;
        }

        this.keyBuffer = this.keyBuffer << 4 | digit;
        final int buffered = this.keyBuffer & 0xFFFFFFFF;
        for (int i = 0; i < this.cheatCount; ++i) {
            if (this.cheatCodes[i] == buffered) {
                this.cheatMask |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
        }
        final int mask = keyToMask(key);
        this.heldKeys |= mask;
        this.pressedKeys |= mask;
        this.releasedKeys &= ~mask;
    }

    protected final void keyRepeated(int i) {
        super.keyRepeated(i);
    }

    public final void keyReleased(int key) {
        final int mask = keyToMask(key);
        this.releasedKeys |= mask;
    }

    public final void clearInputState() {
        this.releasedKeys = 0L;
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    public final void quitGame() {
        this.vibrateEnabled = false;
        this.setSoundEnabled(false);

        try {
            this.loader.saveScores();
        } catch (IOException e) {
        }

        this.loader.destroyApp(true);
    }

    public final void showNotify() {
        this.paused = false;
    }

    public final void pauseGame() {
        if (this.paused) {
            return;
        }

        this.paused = true;
        this.stopSounds();

        if ((this.state & 0xf000) == 12288) {
            this.resumePending = true;
        }
    }

    public final void loadStep(int step) throws IOException {
        switch (step) {
            case -5:
                if (this.background == null) {
                    try {
                        this.background = ResourceLoader.loadImage(0);
                    } catch (Exception e) {
                    }
                    this.loader.onImageLoaded();
                    return;
                }
                break;
            case -2:
                this.setProgress(10);
                try {
                    this.splashImage = ResourceLoader.loadImage(2);
                } catch (Exception e) {
                }
                this.setProgress(20);
                break;
            case -1:
                this.loadAssets();
                return;
            default:
                break;
        }
    }

    public final void startLoader(int command) {
        this.pendingCommand = command;
        this.progress = 0;
        this.setStateBits(268435456);
        Thread loaderThread;
        (loaderThread = new Thread(this)).setPriority(5);
        loaderThread.start();
    }

    public final String getText(int id) {
        return this.loader.getText(id);
    }

    public final void disableVibrate() {
        this.vibrateEnabled = false;
    }

    public final boolean isVibrateEnabled() {
        return this.vibrateEnabled;
    }

    public static final Image makeImage(int width, int height, int bpp, byte[] pixelData, int rowBytesOrSize, byte[] palette, int transparent, int flags) {

        int rowBytes = (width * bpp + 7) >> 3;
        int dataLen = (flags & 1) != 0 ? rowBytesOrSize : (rowBytes + 1) * height;
        int paletteEntries = palette.length / 3;

        int size = 80 + dataLen + palette.length;
        if ((flags & 4) != 0 || transparent < 255) {
            size += 12;
            if (transparent < 255) {
                size += paletteEntries;
            } else {
                size += 1;
            }
        }

        byte[] png = new byte[size];
        System.arraycopy(pngHeader, 0, png, 0, 29);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = (byte) bpp;

        int pos = writeInt(png, 29, crc32(png, 29, 17));
        pos = writeInt(png, pos, palette.length);
        pos = writeInt(png, pos, 0x504c5445);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));

        if (transparent < 255) {
            pos = writeInt(png, pos, paletteEntries);
            pos = writeInt(png, pos, 0x74524e53);

            if ((flags & 4) != 0) {
                png[pos++] = 0;
            } else {
                png[pos++] = (byte) transparent;
            }

            for (int j = 1; j < paletteEntries; ++j) {
                png[pos++] = (byte) transparent;
            }
            pos = writeInt(png, pos, crc32(png, pos, paletteEntries + 4));
        } else if ((flags & 4) != 0) {
            System.arraycopy(pngHeader, 41, png, pos, 13);
            pos += 13;
        }

        if ((flags & 1) != 0) {
            pos = writeInt(png, pos, rowBytesOrSize);
            pos = writeInt(png, pos, 0x49444154);
            System.arraycopy(pixelData, 0, png, pos, rowBytesOrSize);
            pos += rowBytesOrSize;
            pos = writeInt(png, pos, crc32(png, pos, 4 + dataLen));
        } else {
            pos = writeInt(png, pos, 11 + dataLen);
            pos = writeInt(png, pos, 0x49444154);
            png[pos++] = 120;
            png[pos++] = (byte) -38;
            png[pos++] = 1;
            png[pos++] = (byte) dataLen;
            png[pos++] = (byte) (dataLen >> 8);
            png[pos++] = (byte) ~dataLen;
            png[pos++] = (byte) (~dataLen >> 8);

            for (int row = 0; row < height; ++row) {
                png[pos++] = 0;
                System.arraycopy(pixelData, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }

            pos = writeInt(png, pos, adler32(png, pos, dataLen));
            pos = writeInt(png, pos, crc32(png, pos, 15 + dataLen));
        }
        System.arraycopy(pngHeader, 29, png, pos, 12);
        return Image.createImage(png, 0, png.length);
    }

    private static int adler32(byte[] data, int end, int len) {
        int a = 1;
        int b = 0;
        for (int i = end - len; i < end; ++i) {
            a = (a + (data[i] & 255)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) + a;
    }

    private static int crc32(byte[] data, int end, int len) {
        int crc = -1;
        for (int i = end - len; i < end; ++i) {
            int c = (crc ^ data[i]) & 255;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crc = c ^ crc >>> 8;
        }
        return ~crc;
    }

    public static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
        return pos;
    }

    public final void setLoader(ResourceLoader loader) {
        this.loader = loader;

        this.players = new Player[8];
        this.playerSounds = new short[8];
        this.playerLoops = new boolean[8];
        this.playCounts = new short[8];
        this.playerStreams = new InputStream[8];
        this.playerTypes = new int[8];
    }

    public final void playSoundDefault(int channel, int sound, int loops, boolean loop) {
        this.playSound(channel, sound, loops, loop, soundVolume);
    }

    public final void playSound(int channel, int sound, int loops, boolean loop, int volume) {
        if ((channel == 0 && !loader.musicEnabled) || (channel >= 1 && !loader.soundEnabled)
                || (!loader.musicEnabled && !loader.soundEnabled)
                || this.paused || volume <= 0) {
            return;
        }

        try {
            this.stopSounds();
            int idx = this.preparePlayer(sound);
            this.playerLoops[idx] = loop;
            this.loopsLeft = loops;
            this.players[idx].setLoopCount(loops);

            if (volume < 100) {
                try {
                    ((VolumeControl) ((Controllable) this.players[idx]).getControl("VolumeControl")).setLevel(volume);
                } catch (Exception e) {
                }
            }

            try {
                this.players[idx].setMediaTime(0L);
            } catch (Exception e) {
            }

            this.players[idx].start();
            ++this.playCounts[idx];
        } catch (Exception e) {
        }
    }

    public final void stopAllPlayers(int unused) {
        this.loopsLeft = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                } catch (MediaException e) {
                }
            }
        }
        this.currentSound = -1;
    }

    public final void stopSounds() {
        this.stopAllPlayers(0);
    }

    public final void setSoundVolume(int volume) {
        this.soundVolume = volume;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        int idx;
        if ((idx = this.indexOfPlayer(player)) != -1 && event.equals("started")) {
            this.currentSound = this.playerSounds[idx];
        }
        if ((event.equals("endOfMedia") || event.equals("stopped")
                || event.equals("deviceUnavailable") || event.equals("closed"))
                && idx != -1) {
            this.currentSound = -1;
            if (this.playerLoops[idx]) {
                if (event.equals("endOfMedia") && this.loopsLeft == -1) {
                    return;
                }
                if (--this.loopsLeft > 0) {
                    return;
                }
                this.playerLoops[idx] = false;
                this.releasePlayer(this.playerSounds[idx]);
            }
        }
    }

    public final int getCurrentSound() {
        return this.currentSound;
    }

    public final int loadSound(int sound) throws IOException {
        return this.preparePlayer(sound);
    }

    public final int preparePlayer(int sound) throws IOException {
        int slot;
        if ((slot = this.findPlayerBySound(sound)) == -1) {
            slot = this.findFreePlayer();
        }

        if (this.players[slot] == null) {
            InputStream stream;
            if ((stream = this.playerStreams[slot]) == null) {
                byte[] bytes;
                int type;
                if ((bytes = ResourceLoader.loadBytes(sound)) != null) {
                    type = loader.getSoundFormat() - 3;
                } else {
                    for (type = 0; type < soundExtensions.length; ++type) {
                        if ((bytes = ResourceLoader
                                .readRecord(ResourceLoader.lookup(sound, soundExtensions[type]))) != null) {
                            break;
                        }
                    }
                    if (bytes == null) {
                        throw new IOException();
                    }
                }
                int length = bytes.length;
                stream = new ByteArrayInputStream(bytes);
                this.playerTypes[slot] = type;
                this.loadedBytes += length;
            }

            stream.reset();
            try {
                if (this.playerTypes[slot] == 6) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int read;
                    while ((read = stream.read()) != -1) {
                        buffer.write(read);
                    }
                    this.players[slot] = Manager.createPlayer("device://tone");
                    this.players[slot].realize();

                    ToneControl control;
                    (control = (ToneControl) ((Controllable) this.players[slot]).getControl("ToneControl"))
                            .setSequence(buffer.toByteArray());
                } else {
                    this.players[slot] = Manager.createPlayer(stream, mimeTypes[this.playerTypes[slot]]);
                }
            } catch (MediaException e) {
                throw new IOException(e.toString());
            }

            this.playerStreams[slot] = stream;
            this.players[slot].addPlayerListener(this);
        }

        this.playerSounds[slot] = (short) sound;
        this.playCounts[slot] = 0;
        this.prefetchPlayer(slot);
        this.resetFrameTime();
        return slot;
    }

    public final void releasePlayer(int sound) {
        int slot;
        if ((slot = this.findPlayerBySound(sound)) != -1) {
            try {
                this.releaseIndex(slot);
            } catch (Exception e) {
            }
        }
    }

    private void releaseIndex(int slot) {
        this.deallocatePlayer(slot);
    }

    public final void releaseAllPlayers() {
        for (int i = 0; i < this.playerSounds.length; ++i) {
            if (this.playerSounds[i] != 0) {
                this.releasePlayer(this.playerSounds[i]);
            }
        }
    }

    private final int indexOfPlayer(Player player) {
        for (int i = 0; i < 8; ++i) {
            if (this.players[i] == player) {
                return i;
            }
        }
        return -1;
    }

    private final int findPlayerBySound(int sound) {
        for (int i = 0; i < 8; ++i) {
            if (this.playerSounds[i] == sound) {
                return i;
            }
        }
        return -1;
    }

    private final int findFreePlayer() {
        return this.findPlayerBySound(0);
    }

    private boolean isReadyState(int state) {
        if (state != 300 && state != 400) {
            return false;
        }
        return true;
    }

    private void prefetchPlayer(int slot) {
        if (this.isReadyState(this.players[slot].getState())) {
            return;
        }

        while (this.activePlayers >= 16 || this.loadedBytes > 14336) {
            int victim = -1;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < 8; ++i) {
                if (slot != i && this.players[i] != null) {
                    int state;
                    if (!(((state = this.players[i].getState()) == 300
                            || state == 400 || this.loadedBytes > 14336))
                            || this.playCounts[i] >= best) {
                        continue;
                    }
                    victim = i;
                    best = this.playCounts[i];
                }
            }
            if (victim == -1) {
                break;
            }
            this.releaseIndex(victim);
        }

        try {
            this.players[slot].prefetch();
            ++this.activePlayers;
        } catch (Exception e) {
        }
    }

    private void deallocatePlayer(int slot) {
        Player player;
        if ((player = this.players[slot]) != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }

            try {
                boolean ready = this.isReadyState(player.getState());
                player.deallocate();
                if (ready && !this.isReadyState(player.getState())) {
                    --this.activePlayers;
                }
            } catch (Exception e) {
            }

            if (this.loadedBytes > 14336) {
                player.close();
                this.players[slot] = null;
                try {
                    this.playerStreams[slot].reset();
                    this.loadedBytes -= this.playerStreams[slot].available();
                    this.playerStreams[slot] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public final void attachLoader(ResourceLoader loader) {
        this.setLoader(loader);
        this.stackLevels = new int[8];
    }

    protected final void loadAssets() {
        this.initGame();
        this.levelData = ResourceLoader.loadInts(132);
        this.resetScores();
        this.setSoundEnabled(true);
    }

    public final void pushScore(int a, int b, int c, int d) {
        int i = 0;
        int idx = 4;
        if (this.scoreData[5] != 0) {
            idx += 4;
        }
        this.scoreData[idx++] = a;
        this.scoreData[idx++] = b;
        this.scoreData[idx++] = c;
        this.scoreData[idx] = d;
        ++this.scoreData[2];
        if (this.scoreData[5] == 1 || this.scoreData[9] == 2) {
            final int[] tmp = new int[4];
            System.arraycopy(this.scoreData, 4, tmp, 0, 4);
            System.arraycopy(this.scoreData, 8, this.scoreData, 4, 4);
            System.arraycopy(tmp, 0, this.scoreData, 8, 4);
        }
    }

    public final void resetScores() {
        if (this.scoreData == null) {
            this.scoreData = new int[12];
        } else {
            for (int i = 0; i < this.scoreData.length; ++i) {
                this.scoreData[i] = 0;
            }
        }
    }

    public final boolean useItem(int index) {
        if ((this.state & 0xf0000000) != 536870912) {
            return false;
        }
        int kind;
        if ((kind = this.scoreData[4 + index * 4 + 3]) == 0) {
            return false;
        }
        this.handleAction(kind);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {

    }

    public final int startLevel(int level) {
        this.pressedKeys = 0L;
        this.releasedKeys = 0L;
        this.heldKeys = 0L;
        if ((this.state & 0xf000) != 8192) {
            this.clearStack();
            this.setScreen(8192);
        } else {
            this.resetScores();
        }
        this.levelId = level;
        this.levelInfo = this.buildLevelItems(level);
        this.levelIndex = this.levelInfo[3];
        final int flags = this.levelInfo[1];
        if ((flags & 0x1000) == 0) {
            this.stackLevels[this.stackSize++] = level;
        }
        if ((this.state & 0xf0000000) == 536870912) {
            this.setSoundEnabled(true);
        }
        return level;
    }

    public final void popStack() {
        if (this.stackSize > 1) {
            --this.stackSize;
            --this.stackSize;
            this.switchScreen(this.stackLevels[this.stackSize]);
        }
    }

    public final void clearStack() {
        this.stackSize = 0;
    }

    public final void setStack(int[] levels, int[] unused) {
        this.clearStack();
        System.arraycopy(levels, 0, this.stackLevels, 0, levels.length);
        this.stackSize = levels.length;
    }

    public final void handleCommand(int command) {
        switch (command & 0xFFFF0000) {
            case 65536:
                this.elapsedTime = 0L;
                this.setScreen(4098);
                break;
            case 131072:
                this.setScreen(command & 0xFFFF);
                break;
            case 262144:
                this.switchScreen(command & 0xFFFF);
                break;
            case 524288:
                this.popStack();
                break;
            case 1048576:
                if ((command & 0xFFFF) > 0) {
                    this.levelIndex = command & 0xFFFF;
                }
                this.enterLevel(this.levelIndex);
                break;
            case 2097152:
                this.pendingRestart = true;
                this.savedSub = 0;
                this.setScreen(12288);
                break;
            case 4194304:
                if (!this.vibrateEnabled) {
                    if (this.toneSupported()) {
                        this.pendingSwitch = true;
                    } else {
                        this.pendingRestart = true;
                    }
                }
                this.setScreen(12288);
                break;
            case 8388608:
                this.quitGame();
                break;
            case 16777216:
                if (!toneSupported() && !this.vibrateEnabled) {
                    this.handleAction(2097152);
                    break;
                }
                this.handleAction(262232);
                break;
            case 33554432:
                if (this.vibrateEnabled) {
                    this.disableVibrate();
                }
                this.loader.resetSettings();
                this.clearStack();
                this.resetGame();
                break;
            case 67108864:
                final int idx = (command & 0xFF00) >> 8;
                this.loader.setSetting(idx, this.loader.adjustSetting(idx, command & 0xFF));
                break;
            default:
                break;
        }
    }

    public final void enterLevel(int index) {
        this.handleAction(this.levelInfo[4 + index * 4 + 3]);
    }

    public final int[] buildLevelItems(int level) {
        boolean flag = false;
        int count = this.levelData[level + 2];
        int flags = this.levelData[level + 1];
        int size = count * 4 + 4;
        if ((this.levelData[level + 1] & 0x200) != 0) {
            size += 8;
        }

        int extra = 0;
        if ((flags & 0xff) == 2) {
            int bits = 0;
            for (int j = 4; j >= 0; j--) {
                if ((7 & 1 << j) > 0) {
                    ++bits;
                }
            }
            extra = bits + 0;
            size += extra * 4;
        }

        int[] items = new int[size];
        if ((flags & 0xff) == 1) {
            if (this.prevState != 4097 && (this.state & 0xf000) != 4096) {
                flag = this.toneSupported();
            }

            System.arraycopy(this.levelData, level, items, 0, 4);
            int src = level + 4;
            int dst = 4;

            for (int n = 0; n < count; n++) {
                int kind = this.levelData[src + 2];
                boolean hidden;
                switch (kind) {
                    case -3:
                        hidden = true;
                        break;
                    case -2:
                        hidden = !this.checkKeyAction(this.levelData[src + 1], this.state, this.prevState);
                        break;
                    case -1:
                        hidden = !flag && !this.vibrateEnabled;
                        break;
                    default:
                        hidden = false;
                        break;
                }
                if (hidden) {
                    --items[2];
                } else {
                    System.arraycopy(this.levelData, src, items, dst, 4);
                    if (kind == -1) {
                        items[dst + 0] = this.vibrateEnabled ? 203 : 13;
                    }
                    dst += 4;
                }
                src += 4;
            }
        } else if ((flags & 0xff) == 2) {
            items[0] = this.levelData[level + 0];
            items[1] = this.levelData[level + 1];
            items[2] = extra + count;
            items[3] = this.levelData[level + 3];

            int k = 0;
            for (int j = 0; j < this.loader.settings.length; j++) {
                if (j >= 5 || (7 & 1 << j) != 0) {
                    items[4 + k * 4 + 0] = this.loader.settingLabel(j);
                    if ((0x10 & 1 << j) > 0) {
                        items[4 + k * 4 + 3] = 0x8000000 | j << 8;
                    } else {
                        items[4 + k * 4 + 3] = 0x4000000 | j << 8;
                    }
                    k++;
                }
            }
            if (count > 0) {
                System.arraycopy(this.levelData, level + 4, items, 4 + k * 4, count * 4);
            }
        } else {
            System.arraycopy(this.levelData, level, items, 0, Math.min(size, this.levelData.length - level));
        }
        return items;
    }

    public final void restartGame() {
        this.switchScreen(220);
    }

    public final void handleEvent(long time, int key, long keysA, long keysB) {
        if (key == 4097) {
            this.switchScreen(0);
            this.finishScreen();
            return;
        }
        if (key == 536875012) {
            if (elapsedTime > 8000L && keysB > 0L) {
                this.resetGame();
                return;
            }
        } else if ((key & 0xf000) == 8192 || key == 536875009) {
            switch (key & 0xf0000000) {
                case 0:
                    this.finishScreen();
                    return;
                case 268435456:
                    return;
                case 536870912:
                    if ((keysB & 0x40000) != 0L) {
                        if (this.levelIndex > 0) {
                            --this.levelIndex;
                            return;
                        }
                        this.levelIndex = this.levelInfo[2] - 1;
                        return;
                    } else if ((keysB & 0x80000) != 0L) {
                        if (this.levelIndex + 1 >= this.levelInfo[2]) {
                            this.levelIndex = 0;
                            return;
                        }
                        ++this.levelIndex;
                        return;
                    } else if ((keysB & 0x120000) != 0L) {
                        this.handleAction(1048576);
                        return;
                    } else if ((keysB & 0x10000) != 0L) {
                        this.handleAction(524288);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if ((key & 0xf000f000) == 12288) {
            this.pushScore(43, 2, 0, 262364);
        }
        this.handleSystemKey(time, key, keysA, keysB);
    }

    public final void paintFrame(Graphics graphics, int key) {
        if ((key & 0xf000f000) == 536879104 || key == 536875009) {
            this.drawOverlay(graphics, key);
        } else {
            this.drawState(graphics, key);
        }
    }

    public static final int textWidth(int font, String s) {
        return textWidthFrom(font, s, 0);
    }

    public static final int textWidthFrom(int font, String s, int i) {
        if (font < 0) {
            return 0;
        }
        String charSet = ResourceLoader.charSets[font];
        int length = s.length();
        int[] widths = ResourceLoader.charWidths[font];
        int width = 0;
        for (; i < length; ++i) {
            char ch;
            if ((ch = s.charAt(i)) == '\n') {
                return width;
            }
            width += widths[charSet.indexOf(ch) + 1];
        }
        return width;
    }

    public static final void drawTextAt(Graphics g, int font, String s, int x, int y, int anchor) {
        drawTextLines(g, font, s, 0, x, y, anchor);
    }

    public static final void drawTextLines(Graphics g, int font, String s, int linesToSkip, int x, int y, int anchor) {
        if (font < 0) {
            return;
        }
        final int fontOffset = ResourceLoader.fontOffsets[font];
        final int imageSet = ResourceLoader.resourceTable[fontOffset + 7];
        final int[] glyphOffsets = ResourceLoader.glyphOffsets[imageSet];
        final Image[] images = ResourceLoader.glyphImages[imageSet];
        final String charSet = ResourceLoader.charSets[font];

        final int baseX = x;
        final int length = s.length();
        final int[] widths = ResourceLoader.charWidths[font];
        final int lineHeight = ResourceLoader.lineHeights[font];
        final boolean center = (anchor & 0x01) != 0;
        final boolean aligned = (anchor & 0x09) != 0;
        if ((anchor & 0x02) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= lineHeight;
        }
        char ch = '\n';
        int lineY = y - lineHeight;
        int pos = 0;
        // skip the requested number of leading lines
        while (linesToSkip-- > 0 && pos < length) {
            if ((pos = s.indexOf('\n', pos)) == -1) {
                break;
            }
            pos++;
        }
        if (pos < 0 || pos >= length) {
            return;
        }
        int cursor = pos;
        while (true) {
            if (ch == '\n') {
                x = baseX;
                if (aligned) {
                    int lw = textWidthFrom(font, s, cursor);
                    if (center) {
                        x -= lw / 2;
                    } else {
                        x -= lw;
                    }
                }
                lineY += lineHeight;
            } else {
                int indexOf = charSet.indexOf(ch);
                if (g != null && indexOf > -1) {
                    g.drawImage(images[indexOf], x, lineY + glyphOffsets[(indexOf << 1) + 1], 20);
                }
                x += widths[indexOf + 1];
            }
            if (cursor == length) {
                return;
            }
            ch = s.charAt(cursor);
            cursor++;
        }
    }

    public final void resetRound() {
        this.totalScore = this.restored ? this.savedTotal : 0;
        this.restored = false;
        this.flyingCount = 0;
        this.moveCount = 0;
        this.chainCount = 0;
        this.chainLevel = 0;
        this.hasFloating = false;
        this.chainPending = false;
        this.idleTimer = 5000 + ResourceLoader.randomInt(10000);
        this.comboSprite.selectAnimation(0);
        this.sprite.selectAnimation(0);
        this.comboTimer = 0;
        this.animating = false;
    }

    public final void drawHud(Graphics graphics, int key) {
        this.drawNumber(graphics, (key & 0xfff) == 7 ? this.totalScore : this.totalScore + this.score, 32, 7, -1, 1);
        this.drawNumber(graphics, this.timeLimit / 1000, 208, 7, -1, 1);
        this.drawNumber(graphics, this.pieceCount, 220, 34, -1, 1);
        this.drawNumber(graphics, this.stage + 1, 20, 34, -1, 1);
        graphics.setClip(0, 0, 240, 320);
    }

    public final synchronized void paintScene(Graphics graphics, int key) {
        if ((key & 0xf000) == 4096) {
            if (this.frameTime > 4000 && this.introImage != null) {
                this.background = this.introImage;
                this.introImage = null;
                this.introOffset = 0;
            }
            if (key == 536875012 && this.frameTime > 8000 && this.splashImage != null) {
                this.drawFrame(graphics, key, this.splashImage, true, 0);
                this.background = null;
                this.drawBlink(graphics);
                return;
            }
            this.drawFrame(graphics, key, this.background, true, this.introOffset);
            return;
        }
        if ((key & ~0xfff) == 536883200) {
            graphics.setClip(0, 0, 240, 320);
            switch (key & 0xfff) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                    this.drawBoard(graphics, key);
                    this.drawEffects(graphics);
                    this.drawRanking(graphics);
                    break;
                case 2:
                case 4:
                    this.drawBoard(graphics, key);
                    this.drawEffects(graphics);
                    break;
                case 7:
                    this.drawBoard(graphics, key);
                    this.drawEffects(graphics);
                    this.drawRanking(graphics);
                    graphics.setColor(16777215);
                    graphics.drawLine(this.cursorX + 8 + 16, this.boxY + 16 + 4 + (this.titleCount + 1) * this.lineHeight,
                            this.cursorX + 8 + 16 + this.cursorOffsetX,
                            this.boxY + 16 + 4 + (this.titleCount + 1) * this.lineHeight);
                    break;
                case 8:
                    this.drawRanking(graphics);
                    break;
                default:
                    break;
            }
            return;
        }
        this.paintFrame(graphics, key);
    }

    private final void drawBoard(Graphics graphics, int key) {
        graphics.drawImage(this.digitImages[this.stage / 10 % 3], 0, 0, 0);
        graphics.drawImage(this.menuBackground, 0, 0, 0);
        graphics.drawImage(this.menuFrame, 0, 320, 36);
        this.drawHud(graphics, key);
        this.drawAimColumn(graphics);
        for (int i = 0; i < 3; i++) {
            this.panels[i].drawAt(graphics, 29 + i * 24, 228);
        }
        if (this.timeLimit / 500 % 2 == 0) {
            graphics.setColor(16711680);
            graphics.drawLine(77, 254, 99, 254);
            graphics.drawLine(77, 253, 99, 253);
        }
        for (int level = 0; level < this.selectedRow; level++) {
            for (int row = 0; row < 7; row++) {
                for (int col = 6; col >= 0; col--) {
                    if (this.board[col][row][level] != null) {
                        this.board[col][row][level].draw(graphics);
                        if (level == 0 && this.flyingCount > 0) {
                            for (int i = 0; i < 7; i++) {
                                if (this.flyingPieces[i] != null && this.flyingPieces[i].x == col
                                        && this.flyingPieces[i].y == row) {
                                    this.flyingPieces[i].draw(graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.cursor >= 0 || this.panels[3].kind == 6 && this.dropTimer > 0) {
            this.panels[3].drawPreview(graphics);
        }
    }

    private void drawAimColumn(Graphics graphics) {
        if (this.cursor >= 0 && !this.hasFloating) {
            for (int i = 0; i <= this.stackHeight; i++) {
                if (this.cursor < 7) {
                    graphics.drawImage(this.stackImage, 36 + i * 12 + this.cursor * 12,
                            142 - i * 8 + this.cursor * 8 + 10, 0);
                } else {
                    graphics.drawImage(this.stackImage, 36 + (this.cursor - 7) * 12 + (6 - i) * 12,
                            142 - (this.cursor - 7) * 8 + (6 - i) * 8 + 10, 0);
                }
            }
        }
    }

    public final void drawText(Graphics graphics, int font, String s, int x, int y, int anchor) {
        drawTextAt(graphics, font, s, x, y, anchor);
    }

    public final void drawNumber(Graphics graphics, int value, int x, int y, int digits, int align) {
        int place = 1;
        if (digits == -1) {
            int original = value;
            digits = 1;
            while (value / 10 > 0) {
                ++digits;
                value /= 10;
            }
            value = original;
        }
        int k = 0;
        while (k < digits - 1) {
            ++k;
            place *= 10;
        }

        if ((align & 0x00000001) > 0) {
            x -= 8 * digits / 2;
        } else if ((align & 0x00000008) > 0) {
            x -= 8 * digits;
        }

        for (int d = 0; d < digits; ++d) {
            graphics.setClip(x, y, 8, 11);
            graphics.drawImage(this.digitSheet, x - value / place * 8, y, 20);
            value %= place;
            place /= 10;
            x += 8;
        }
    }

    private void updateStackHeight() {
        if (this.cursor < 0) {
            return;
        }
        this.stackHeight = this.cursor > 6 ? 6 : 0;
        if (this.cursor > 6) {
            while (this.stackHeight >= 0
                    && this.board[this.cursor - 7][this.stackHeight][0] == null) {
                --this.stackHeight;
            }
            this.stackHeight = 5 - this.stackHeight;
        } else {
            while (this.stackHeight <= 6 && this.board[this.stackHeight][this.cursor][0] == null) {
                ++this.stackHeight;
            }
            --this.stackHeight;
        }
    }

    final void computeScore() {
        this.timeBonus = 20 * (this.timeLimit / 1000);
        int count = 0;
        Piece piece = this.pieceList;
        int flyCount = 0;
        while (piece != null) {
            if (piece.kind == 0 || piece.kind == 5) {
                this.piecePenalty -= 15;
            } else if (piece.kind == 1) {
                this.flyPenalty -= 350;
            } else if (piece.kind == 3) {
                ++count;
            }
            piece = piece.next;
        }
        if (this.pieceTotal <= count) {
            this.levelBonus = this.score + this.bonusScore + this.timeBonus + this.piecePenalty + this.flyPenalty;
        } else {
            this.levelBonus = 0;
        }
        this.score += this.levelBonus + this.bonusScore + this.timeBonus + this.piecePenalty + this.flyPenalty;
        if (this.score < 0) {
            this.score = 0;
        }
    }

    public final void updateFlyingPieces(long delta) {
        Piece piece = this.pieceList;
        this.animating = false;
        while (piece != null) {
            this.animating |= piece.update(delta);
            piece = piece.next;
        }
        for (int i = 0; i < 4; ++i) {
            this.panels[i].update(delta);
        }
        if (flyingCount > 0) {
            for (int i = 0; i < 7; ++i) {
                if (this.flyingPieces[i] != null && !this.flyingPieces[i].update(delta)) {
                    this.flyingPieces[i] = null;
                    --this.flyingCount;
                }
            }
        }
    }

    public final void addFlyingPiece(Piece piece) {
        int i;
        for (i = 0; this.flyingPieces[i] != null; ++i) {
        }
        this.flyingPieces[i] = piece;
        ++this.flyingCount;
    }

    public final boolean updateFlyingPiece(long delta) {
        if (this.dropTimer > 0) {
            this.clearSprite.update(delta);
            this.dropTimer = (int) (this.dropTimer - delta);
            if (this.dropTimer <= 0) {
                if (this.stackHeight < 6) {
                    final Piece p = (this.lastCursor < 7)
                            ? this.board[this.stackHeight + 1][this.lastCursor][0]
                            : this.board[this.lastCursor - 7][6 - (this.stackHeight + 1)][0];

                    if (this.getCurrentSound() != 80) {
                        this.stopSounds();
                    }

                    if (p != null) {
                        p.state = 2;
                        p.setState(1);

                        if (this.getCurrentSound() == -1) {
                            this.playSoundDefault(1, 66, 1, false);
                        }

                        int points = 0;
                        switch (p.kind) {
                            case 0:
                            case 3:
                            case 5:
                                points = 30;
                                break;
                            case 1:
                                points = 700;
                                break;
                            default:
                                break;
                        }

                        this.spawnEffect(
                                37 + p.x * 12 + p.y * 12 + 11,
                                143 - p.x * 8 + p.y * 8 - 10 * p.z,
                                points,
                                0);
                        this.score += points;
                    }
                }

                for (int i = 0; i < this.stackHeight + 1; ++i) {
                    final int col = (this.lastCursor < 7) ? i : (this.lastCursor - 7);
                    final int row = (this.lastCursor < 7) ? this.lastCursor : (6 - i);
                    this.board[col][row][0] = null;
                }
                this.panels[3].state = 3;
            }
            return true;
        }
        return false;
    }

    public final void hideNotify() {
        this.stopSounds();
        this.releaseMenuSound();
        this.releaseEffectSounds();
        this.releaseAllPlayers();
        this.clearInputState();
        this.pauseGame();
    }

    public final boolean resumeFromPause() {
        this.clearInputState();
        if ((this.getState() & 0xf000) == 12288) {
            this.resetGame();
        }
        return true;
    }

    public final void resetGame() {
        this.restartGame();
    }

    public final void releaseEffectSounds() {
        this.releasePlayer(64);
        this.releasePlayer(65);
        this.releasePlayer(66);
        this.releasePlayer(67);
        this.releasePlayer(68);
        this.releasePlayer(69);
        this.releasePlayer(70);
    }

    public final void releaseMenuSound() {
        this.releasePlayer(80);
    }

    public final void loadSounds() {
        try {
            this.setProgress(10);
            this.loadSound(64);
            this.setProgress(20);
            this.loadSound(65);
            this.setProgress(30);
            this.loadSound(66);
            this.setProgress(40);
            this.loadSound(67);
            this.setProgress(50);
            this.loadSound(68);
            this.setProgress(60);
            this.loadSound(69);
            this.setProgress(70);
            this.loadSound(70);
            this.setProgress(80);
        } catch (Exception e) {
        }
        this.setProgress(100);
    }

    public final void loadImages() {
        try {
            this.setProgress(10);
            this.setProgress(30);
            this.setProgress(60);
            this.setProgress(80);
        } catch (Exception e) {
        }
        this.setProgress(100);
    }

    public final synchronized void updateGame(long delta, int key, long keysA, long keysB) {
        this.frameTime = (int) (this.frameTime + delta);
        if ((this.cheatMask & 0x1) > 0) {
            this.timerPaused = !this.timerPaused;
            this.cheatMask = 0;
        }
        if ((this.cheatMask & 0x00000010) > 0) {
            this.selectedRow++;
            if (this.selectedRow > 3) {
                this.selectedRow = 3;
            }
            this.cheatMask = 0;
        }
        if ((this.cheatMask & 0x00000020) > 0) {
            this.selectedRow--;
            if (this.selectedRow < 0) {
                this.selectedRow = 0;
            }
            this.cheatMask = 0;
        }
        if ((this.cheatMask & 0x00000040) > 0) {
            for (int i = 0; i < 7; i++) {
                for (int j = 6; j >= 0; j--) {
                    if (this.board[j][i][0] != null) {
                        this.board[j][i][0].kind = 5;
                        this.board[j][i][0].setState(0);
                    }
                }
            }
            this.cheatMask = 0;
        }
        if ((this.cheatMask & 0x00000080) > 0) {
            this.setScreenSub(8);
            spinCount = 0;
            cheatMask = 0;
        }
        int hi = key & 0xf000f000;
        int lo = key & 0xfff;
        switch (hi) {
            case 8192:
                switch (lo) {
                    case 11:
                        this.switchScreen(284);
                        this.handleEvent(delta, key, keysA, keysB);
                        return;
                    default:
                        this.stopSounds();
                        this.splashImage = null;
                        this.handleEvent(delta, key, keysA, keysB);
                        return;
                }

            case 12288:
                this.handleEvent(delta, key, keysA, keysB);
                if (this.pendingReset) {
                    this.setScreenSub(this.stage != 50 ? 1 : 10);
                    this.pendingReset = false;
                    return;
                }
                if (!firstFrame) {
                    this.firstFrame = true;
                    this.startLoader(1);
                    return;
                }
                switch (key & 0xfff) {
                    case 1:
                        this.menuActive = true;
                        if (this.lastSlot != this.slot) {
                            this.lastSlot = this.slot;
                            this.startLoader(2);
                            return;
                        }
                        if (!this.introShown) {
                            this.introShown = true;
                            this.startLoader(3);
                            return;
                        }
                        this.setLevelTitle();
                        break;
                    case 3:
                        this.buildStatusText();
                        this.setRanking(this.getText(272), this.statusText, 4, this.statusValues);
                        break;
                    case 5:
                        this.menuActive = false;
                        this.playSoundDefault(1, 68, 1, false);
                        this.setRanking(this.getText(264),
                                loader.rankOf(slot, totalScore + score) >= 0 ? this.getText(265) : null, 1, null);
                        break;
                    case 6:
                        this.setRanking(this.getText(levelBonus > 0 ? 280 : 279), null, 4, null);
                        break;
                    case 7:
                        this.setRanking(getText(266),
                                (loader.rankOf(slot, totalScore) + 1)
                                + ". " + new String(nameChars), 4, null);
                        cursorX = textWidth(fontId,
                                (loader.rankOf(slot, totalScore) + 1)
                                        + ". "
                                        + new String(nameChars, 0, nameLen))
                                - 1;
                        break;
                    case 8:
                        switch (this.spinCount) {
                            case 0:
                                this.setRanking(this.getText(264), null, 1, null);
                                break;
                            case 1:
                                this.setRanking(this.getText(264), this.getText(265), 1, null);
                                break;
                            case 2:
                                this.buildStatusText();
                                this.setRanking(this.getText(272), statusText,
                                        4, "88888\n88888\n88888\n88888\n88888\n88888");
                                break;
                            case 3:
                                this.setRanking(this.getText(280), null, 4, null);
                                break;
                            case 4:
                                this.setRanking(this.getText(279), null, 4, null);
                                break;
                            case 5:
                                this.setRanking(this.getText(266), "8. WWW", 4, null);
                                break;
                            case 6: {
                                String label, value;
                                int indexOf = (label = this.getText(this.slot == 1 ? 284 : 283)).indexOf("8");
                                value = label.substring(0, indexOf) + 88 + label.substring(indexOf + 2);
                                this.setRanking(this.getText(281) + " " + 88, value, 4, null);
                                break;
                            }
                            case 7:
                                this.setRanking(this.getText(285), null, 4, null);
                                break;
                            case 8:
                                this.setRanking(this.getText(286), null, 4, null);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        this.setRanking(this.getText(285), null, 4, null);
                        break;
                    case 10:
                        this.setRanking(this.getText(282), this.getText(286), 4, null);
                        break;
                    case 12:
                        this.startLoader(4);
                        return;
                    default:
                        break;
                }
                this.finishScreen();
                if (this.getCurrentSound() < 0) {
                    this.playSoundDefault(0, 80, -1, false);
                }
                return;
            case 536875008:
                if (key == 536875012 && this.frameTime > 8000 && this.splashImage != null && keysA != 0L) {
                    byte[] saved;
                    if ((saved = this.loader.readStore(1)) != null) {
                        this.loader.selectionText = new String(saved);
                        this.loader.loadSelection(50, 25);
                        this.handleEvent(delta, key, keysA, keysB);
                        return;
                    }
                    this.setScreen(8203);
                    return;
                }
                this.handleEvent(delta, key, keysA, keysB);
                break;

            case 536879104:
                if (levelId == 112) {
                    if ((keysB & 0x10000L) > 0L && selectedSide > 0) {
                        selectedSide = 0;
                        showRanking();
                        dirty = true;
                    } else if ((keysB & 0x20000L) > 0L && selectedSide == 0) {
                        selectedSide = 1;
                        showRanking();
                        dirty = true;
                    } else if ((keysB & 0x100000L) != 0L) {
                        handleAction(1048576);
                        dirty = true;
                    }
                    scrollList(keysB);
                    return;
                }
                if ((keysB & 0x40000L) != 0L && levelIndex > 0) {
                    levelIndex--;
                    dirty = true;
                } else if ((keysB & 0x80000L) != 0L && levelIndex + 1 < levelInfo[2]) {
                    levelIndex++;
                    dirty = true;
                } else if ((keysB & 0x120000L) != 0L) {
                    handleAction(1048576);
                    dirty = true;
                } else if ((keysB & 0x10000L) != 0L) {
                    handleAction(524288);
                    dirty = true;
                }
                if (levelId != 36 && levelId != 44 && levelId != 52 && levelId != 60) {
                    scrollListToSelection(keysB);
                    return;
                }
                scrollList(keysA);
                return;

            case 536883200:
                if ((key & 0xfff) != 0 && this.getCurrentSound() < 0) {
                    this.playSoundDefault(0, 80, -1, false);
                }
                this.idleTimer = (int) (this.idleTimer - delta);
                if (this.idleTimer < 0) {
                    this.comboSprite.update(delta);
                    if (this.comboSprite.isFinished()) {
                        this.idleTimer = 5000 + ResourceLoader.randomInt(10000);
                        this.comboSprite.selectAnimation(0);
                    }
                }
                switch (key & 0xfff) {
                    case 0:
                        this.setScreenSub(12);
                        return;

                    case 1:
                        if ((keysB & 0x100000L) > 0L) {
                            this.setScreenSub(4);
                        }
                        this.scrollSecond(keysB);
                        return;

                    case 2:
                        this.updateEffects(delta);
                        this.updateFlyingPieces(delta);
                        if (this.comboTimer > 0) {
                            this.sprite.update(delta);
                            this.comboTimer = (int) (this.comboTimer - delta);
                        }
                        if (this.updateFlyingPiece(delta)) {
                            return;
                        }
                        if (this.animating) {
                            return;
                        }
                        this.updatePieces();

                        if (this.chainPending) {
                            int startChain = this.chainLevel;
                            Piece piece = this.pieceList;
                            int value;
                            while (piece != null) {
                                if (piece.active && (value = piece.getValue()) != 0) {
                                    ++this.chainCount;
                                    int gained = value * this.chainCount;
                                    this.playSoundDefault(1, 64, 1, false);
                                    if (this.chainLevel == startChain) {
                                        ++this.chainLevel;
                                    }
                                    if (this.chainLevel > 1) {
                                        this.bonusScore += gained;
                                        this.playSoundDefault(1, 67, 1, false);
                                        this.comboTimer = 2000;
                                        this.sprite.selectAnimation(0);
                                    }
                                    this.score += gained;
                                    this.spawnEffect(37 + piece.x * 12 + piece.y * 12 + 11,
                                            143 - piece.x * 8 + piece.y * 8 - 10 * piece.z, gained, 0);
                                }
                                piece = piece.next;
                            }
                            this.chainPending = false;
                        }

                        this.advanceTurn();
                        return;

                    case 3:
                        if ((keysB & 0x100000L) > 0L) {
                            this.introShown = false;
                            totalScore += score;
                            ++this.stage;
                            this.setScreenSub(this.stage != 50 ? 1 : 10);
                        }
                        this.scrollSecond(keysB);
                        return;

                    case 4:
                        this.updateEffects(delta);
                        this.updateFlyingPieces(delta);
                        if (this.timeLimit <= 0) {
                            this.setScreenSub(5);
                            return;
                        }
                        if ((this.cheatMask & 0x00000002) > 0) {
                            this.cheatMask = 0;
                            ++this.stage;
                            this.computeScore();
                            this.setScreenSub(6);
                            return;
                        }
                        if ((this.cheatMask & 0x00000004) != 0) {
                            this.panels[3].kind = 6;
                            this.panels[3].setState(0);
                            this.cheatMask = 0;
                        } else if ((this.cheatMask & 0x00000008) != 0) {
                            this.timeLimit = 10000;
                            this.cheatMask = 0;
                        }
                        if ((keysA & 0x30000) > 0L) {
                            this.holdTime = (int) (this.holdTime + delta);
                        } else {
                            this.holdTime = 0;
                        }
                        if ((keysB & 0x20000) > 0L
                                || ((keysA & 0x20000) > 0L && this.holdTime > 400)) {
                            this.moveCursorDown();
                        } else if ((keysB & 0x10000) > 0L
                                || ((keysA & 0x10000) > 0L && this.holdTime > 400)) {
                            this.moveCursorUp();
                        } else if ((keysB & 0x100000) > 0L && this.placePiece()) {
                            this.lastCursor = this.cursor;
                            this.cursor = -1;
                            if (this.panels[3].kind != 6) {
                                this.playSoundDefault(1, 70, 1, false);
                            } else {
                                this.playSoundDefault(1, 69, 1, false);
                            }
                            this.setScreenSub(2);
                        }
                        if (!this.timerPaused) {
                            this.timeLimit = Math.max(0, this.timeLimit - (int) delta);
                            return;
                        }
                        break;

                    case 5:
                        if ((keysB & 0x100000L) != 0L) {
                            totalScore += score;
                            if (loader.rankOf(slot, totalScore) >= 0) {
                                this.nameChars = new char[3];
                                this.nameChars[0] = 'A';
                                this.nameLen = 0;
                                this.cursorOffsetX = textWidth(this.fontId, "" + this.nameChars[this.nameLen]) - 1;
                                this.setScreenSub(7);
                                return;
                            }
                            this.disableVibrate();
                            this.switchScreen(220);
                            return;
                        }
                        break;

                    case 6:
                        if ((keysB & 0x100000) > 0L) {
                            this.setScreenSub(3);
                            return;
                        }
                        break;

                    case 7:
                        if ((keysB & 0x40000L) > 0L) {
                            if (nameChars[nameLen] == ' ') {
                                nameChars[nameLen] = 'A';
                            } else if (nameChars[nameLen] == 'Z') {
                                nameChars[nameLen] = ' ';
                            } else {
                                nameChars[nameLen]++;
                            }
                            this.setRanking(getText(266), (loader.rankOf(this.slot, this.totalScore) + 1)
                                    + ". " + new String(nameChars), 4, null);
                            this.cursorOffsetX = textWidth(this.fontId, "" + this.nameChars[this.nameLen]) - 1;
                        } else if ((keysB & 0x80000L) > 0L) {
                            if (nameChars[nameLen] == ' ') {
                                nameChars[nameLen] = 'Z';
                            } else if (nameChars[nameLen] == 'A') {
                                nameChars[nameLen] = ' ';
                            } else {
                                nameChars[nameLen]--;
                            }
                            this.setRanking(getText(266), (loader.rankOf(slot, totalScore) + 1)
                                    + ". "
                                    + new String(nameChars), 4, null);
                            this.cursorOffsetX = textWidth(this.fontId, "" + this.nameChars[this.nameLen]) - 1;
                        } else if ((keysB & 0x10000L) > 0L && this.nameLen > 0) {
                            this.nameLen--;
                            if (nameChars[nameLen] == '\u0000') {
                                nameChars[nameLen] = ' ';
                            }
                            this.cursorOffsetX = textWidth(this.fontId, "" + this.nameChars[this.nameLen]) - 1;
                            this.cursorX = textWidth(
                                    this.fontId, (loader.rankOf(slot, totalScore) + 1)
                                            + ". " + new String(nameChars, 0, nameLen));
                        } else if ((keysB & 0x20000L) > 0L && this.nameLen < 2) {
                            this.nameLen++;
                            if (nameChars[nameLen] == '\u0000') {
                                nameChars[nameLen] = ' ';
                            }
                            this.cursorOffsetX = textWidth(this.fontId, "" + this.nameChars[this.nameLen]) - 1;
                            this.cursorX = textWidth(
                                    this.fontId, (loader.rankOf(slot, totalScore) + 1)
                                            + ". " + new String(nameChars, 0, nameLen));
                        }
                        if ((keysB & 0x100000L) > 0L) {
                            int len;
                            for (len = 1; len < 3 && nameChars[len] != '\u0000'; ++len) {
                            }
                            int[] scores = {totalScore};
                            loader.addScore(slot, new String(nameChars, 0, len), scores);
                            try {
                                loader.saveScores();
                            } catch (IOException e) {
                            }
                            disableVibrate();
                            selectedSide = slot;
                            switchScreen(112);
                            setStack(new int[]{220, 112}, null);
                            return;
                        }
                        break;

                    case 8:
                        if ((keysB & 0x100000L) > 0L) {
                            ++spinCount;
                            setScreenSub(spinCount > 6 ? 1 : 8);
                            return;
                        }
                        scrollSecond(keysB);
                        break;

                    case 9:
                        if ((keysB & 0x100000L) > 0L) {
                            setScreenSub(5);
                        }
                        scrollSecond(keysB);
                        return;

                    case 10:
                        if ((keysB & 0x100000L) > 0L) {
                            setScreenSub(1);
                        }
                        scrollSecond(keysB);
                        return;

                    case 12:
                        this.introShown = false;
                        setScreenSub(1);
                        return;

                    default:
                        break;
                }
                return;

            default:
                break;
        }
        this.handleEvent(delta, key, keysA, keysB);
    }

    public final void moveCursorUp() {
        if (this.cursor > 0) {
            --this.cursor;
            this.updateStackHeight();
            this.panels[3].animating = (this.cursor < 7);
            if (this.panels[3].kind == 2) {
                this.panels[3].setState(0);
            }
            if (this.cursor < 7) {
                this.panels[3].x = -1;
                this.panels[3].y = this.cursor;
            } else {
                this.panels[3].y = 7;
                this.panels[3].x = this.cursor - 7;
            }
        }
    }

    public final void moveCursorDown() {
        if (this.cursor < 13) {
            ++this.cursor;
            this.updateStackHeight();
            this.panels[3].animating = (this.cursor < 7);
            if (this.panels[3].kind == 2) {
                this.panels[3].setState(0);
            }
            if (this.cursor < 7) {
                this.panels[3].x = -1;
                this.panels[3].y = this.cursor;
            } else {
                this.panels[3].y = 7;
                this.panels[3].x = this.cursor - 7;
            }
        }
    }

    public final void drawOverlay(Graphics graphics, int key) {
        if (!this.dirty) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        if (this.headerImage == null) {
            graphics.setColor(9470566);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (this.headerImage != null) {
            graphics.drawImage(this.headerImage, 120, 0, 17); // TOP|HCENTER
        }

        this.drawMenu(graphics);

        if (levelId == 112) {
            if (this.selectedSide == 0) {
                graphics.setClip(Math.min(234, 185), 76, 6, 10);
                graphics.drawImage(this.markerImage, Math.min(228, 179), 76, 0);
            } else {
                graphics.setClip(Math.max(0, 49), 76, 6, 10);
                graphics.drawImage(this.markerImage, Math.max(0, 49), 76, 0);
            }
        }
        this.dirty = false;
    }

    public final void drawHeader(Graphics graphics, int unused, int value) {
        graphics.setClip(0, 0, 240, 320);
        if (this.headerImage == null) {
            graphics.setColor(9470566);
            graphics.fillRect(0, 0, 240, 320);
        }

        if (this.headerImage != null) {
            graphics.drawImage(this.headerImage, 120, 0, 17); // TOP|HCENTER
        }

        if (value > 0) {
            graphics.setColor(0);
            graphics.fillRect(70, 290, (value - 1) * 100 / 100, 6);
            graphics.setColor(16777215);
            graphics.drawLine(70, 290, 170, 290);
            graphics.drawLine(70, 290, 70, 296);
            graphics.setColor(0);
            graphics.drawLine(170, 290, 170, 296);
            graphics.drawLine(70, 296, 170, 296);
        }

        if (this.helpLines != null) {
            for (int i = 0; i < this.helpLines.length; ++i) {
                drawText(graphics, this.fontId, this.helpLines[i],
                        120, (320 - (this.lineHeight * this.helpLines.length >> 1) >> 1) + this.lineHeight * i,
                        17); // TOP|HCENTER
            }
        }
    }

    public final void loadResources() throws IOException {
        this.setProgress(10);
        this.scoreSprite = AnimatedSprite.load(this, 38);
        this.setProgress(20);
        this.digitImages = new Image[3];
        for (int i = 0; i < 3; i++) {
            this.digitImages[i] = ResourceLoader.loadImage(16 + i);
        }
        this.setProgress(30);
        this.stackImage = ResourceLoader.loadImage(23);
        this.setProgress(40);
        this.digitSheet = ResourceLoader.loadImage(20);
        this.setProgress(50);
        this.menuBackground = ResourceLoader.loadImage(22);
        this.setProgress(60);
        this.menuFrame = ResourceLoader.loadImage(21);
        this.setProgress(70);
        this.sprite = AnimatedSprite.load(this, 27);
        this.sprite.setPosition(120, 160);
        this.setProgress(80);
        this.comboSprite = AnimatedSprite.load(this, 25);
        this.setProgress(85);
        this.clearSprite = AnimatedSprite.load(this, 40);
        this.setProgress(90);
        this.effectSprite = AnimatedSprite.load(this, 43);
        this.setProgress(95);
        this.frameSprite = new AnimatedSprite(ResourceLoader.loadImage(131), 16, 16);
        this.setProgress(97);
        this.waveTable = ResourceLoader.loadBytes(5);
        this.flyingPieces = new Piece[7];
        this.setProgress(100);
    }

    public final void loadStageSet() {
        this.setProgress(1);
        this.loadLevels(this.slot);
        this.setProgress(100);
    }

    public final void startStage() {
        this.setProgress(1);
        this.loadLevel(this.stage % 50);
    }

    public final void loadPhase(int phase) throws IOException {
        switch (phase) {
            case -5:
                if (this.introImage == null) {
                    this.introImage = ResourceLoader.loadImage(3);
                    this.loader.onImageLoaded();
                    return;
                }
                break;
            case -2:
                this.loadStep(phase);
                ResourceLoader.initFonts();
                this.fontId = ResourceLoader.loadFont(130);
                this.lineHeight = 16;
                this.headerImage = ResourceLoader.loadImage(50);
                this.markerImage = ResourceLoader.loadImage(52);
                this.rowImage = ResourceLoader.loadImage(51);
                this.arrowImage = ResourceLoader.loadImage(49);
                this.loadState();
                return;
            case -1:
                if (this.background == null) {
                    this.loadStep(phase);
                    this.background = ResourceLoader.loadImage(0);
                    this.frameTime = 0;
                    return;
                }
                break;
            case 1:
                this.setProgress(1);
                this.setHelp(phase);
                this.loadResources();
                return;
            case 2:
                this.setProgress(1);
                this.setHelp(phase);
                this.loadStageSet();
                if (!this.introShown) {
                    this.setHelp(3);
                    this.introShown = true;
                    this.startStage();
                }
                return;
            case 3:
                this.setProgress(1);
                this.setHelp(phase);
                this.startStage();
                return;
            case 4:
                this.setProgress(1);
                this.setHelp(phase);
                this.loadSounds();
                this.loadImages();
                return;
            default:
                this.loadStep(phase);
                break;
        }
    }

    private void loadLevels(int mode) {
        byte[] data = ResourceLoader.loadBytes(mode == 0 ? 6 : 7);
        this.levelTiles = new byte[50][];
        int pos = 0;
        for (int i = 0; i < 50; i++) {
            short hi = data[pos++];
            short lo = data[pos++];
            this.levelTiles[i] = new byte[((0xff & hi) << 8) + (0xff & lo)];
            System.arraycopy(data, pos, this.levelTiles[i], 0, this.levelTiles[i].length);
            pos += this.levelTiles[i].length;
            this.setProgress((i + 1) * 100 / 50);
        }
    }

    private void loadLevel(int index) {
        this.moveCount = 0;
        this.chainCount = 0;
        this.chainLevel = 0;
        this.hasFloating = false;
        this.chainPending = false;
        this.idleTimer = 5000 + ResourceLoader.randomInt(10000);
        this.comboSprite.selectAnimation(0);
        this.sprite.selectAnimation(0);
        this.comboTimer = 0;
        this.animating = false;
        this.clearPieces();
        this.setProgress(10);
        byte[] tiles = this.levelTiles[index];
        int pos = 0;
        ++pos;
        this.pieceCount = (short) (tiles[0] & 0xff);
        ++pos;
        this.timeLimit = (short) (tiles[1] & 0xff) * 1000;
        ++pos;
        byte pieceTypes;
        Piece.frames = new byte[pieceTypes = tiles[2]][][];
        Piece.frameDelays = new short[pieceTypes];
        Piece.frameIndices = new short[pieceTypes][];
        this.setProgress(20);
        for (int i = 0; i < pieceTypes; i++) {
            Piece.frameDelays[i] = (short) (tiles[pos++] & 0xff);
            byte frameCount = tiles[pos++];
            Piece.frames[i] = new byte[frameCount][];
            Piece.frameIndices[i] = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                int len;
                byte[] frame;
                (frame = new byte[len = 1 + tiles[pos + 2]])[0] = tiles[pos++];
                Piece.frameIndices[i][j] = (short) (tiles[pos++] & 0xff);
                System.arraycopy(tiles, pos + 1, frame, 1, len - 1);
                Piece.frames[i][j] = frame;
                pos += len;
            }
        }
        this.setProgress(30);
        Piece.cycleCount = 0;
        Piece.activeIndex = -1;
        this.cursor = 0;
        this.panels = new Piece[4];
        for (int i = 0; i < 4; i++) {
            this.pushPanel();
        }
        this.panels[3].x = -1;
        this.panels[3].y = 0;
        this.panels[3].z = 0;
        this.panels[3].animating = true;
        this.setProgress(40);
        this.board = new Piece[7][7][3];
        int typeCount = 0;
        this.setProgress(50);
        while (pos < tiles.length) {
            Piece lb;
            if ((lb = new Piece(this, tiles[pos++], tiles[pos++], tiles[pos++], tiles[pos++], tiles[pos++])).kind == 1) {
                ++typeCount;
            }
            lb.init();
            this.addPiece(lb);
        }
        this.setProgress(60);
        if (this.slot == 1) {
            this.pieceCount = typeCount;
        }
        this.setProgress(70);
        for (int i = 0; i < this.stage / 50; i++) {
            this.timeLimit = this.timeLimit * 85 / 100;
        }
        this.setProgress(80);
        this.score = 0;
        this.bonusScore = 0;
        this.timeBonus = 0;
        this.piecePenalty = 0;
        this.flyPenalty = 0;
        this.setLevelTitle();
        this.setProgress(90);
        this.updateStackHeight();
        this.clearEffects();
        this.setProgress(100);
    }

    public final void setLevelTitle() {
        String label, value;
        int indexOf = (label = this.getText(this.slot == 1 ? 284 : 283)).indexOf("8");
        value = label.substring(0, indexOf) + levelTiles[stage % 50][0] + label.substring(indexOf + 2);
        this.setRanking(this.getText(281) + " " + (this.stage + 1), value, 4, null);
    }

    public final void pushPanel() {
        System.arraycopy(this.panels, 0, this.panels, 1, 3);
        this.panels[0] = Piece.create(this);
    }

    private boolean placePiece() {
        if (this.panels[3] == null || this.cursor == -1) {
            return false;
        }
        if (this.panels[3].kind != 6) {
            boolean ok;
            if (ok = (this.cursor < 7 ? this.panels[3].place(0, this.cursor, 0)
                    : this.panels[3].place(this.cursor - 7, 6, 0))) {
                this.addPiece(this.panels[3]);
            }
            return ok;
        }
        for (int i = 0; i < this.stackHeight + 1; i++) {
            final int col = this.cursor < 7 ? i : this.cursor - 7;
            final int row = this.cursor < 7 ? this.cursor : 6 - i;
            this.board[col][row][0] = new Piece(this, 7, -1, col, row, 0);
            this.board[col][row][0].state = 0;
        }
        this.dropTimer = 1039;
        this.clearSprite.selectAnimation(this.cursor < 7 ? 0 : 1);
        return true;
    }

    public final void addPiece(Piece piece) {
        if (piece == null) {
            return;
        }
        piece.next = this.pieceList;
        this.pieceList = piece;
        this.pieceTotal++;
    }

    public final void updatePieces() {
        if (this.pieceList != null) {
            this.pieceList.updateChain();
        }
    }

    public final void removePiece(Piece piece) {
        if (this.pieceList == null) {
            return;
        }
        if (this.pieceList == piece) {
            this.pieceList = this.pieceList.next;
            this.pieceTotal--;
            return;
        }
        this.pieceList.remove(piece);
    }

    public final void clearPieces() {
        if (this.pieceList != null) {
            this.pieceList.releaseAll();
        }
        this.pieceList = null;
        this.pieceTotal = 0;
    }

    public final boolean toneSupported() {
        return false;
    }

    public final void advanceTurn() {
        int allDone = 1;
        int moved = 0;
        Piece piece = this.pieceList;
        while (piece != null) {
            if (piece.state == 3) {
                this.removePiece(piece);
                piece.destroy();
                if (piece.kind != 6) {
                    if (this.slot == 1) {
                        if (piece.kind == 1) {
                            this.pieceCount += this.pieceCount == 0 ? 0 : -1;
                        }
                    } else {
                        this.pieceCount += this.pieceCount == 0 ? 0 : -1;
                    }
                }
            } else if (piece.state == 1 || piece.state == 2) {
                allDone = 0;
            }
            piece = piece.next;
        }

        this.updateBoardFlags();

        if (this.pieceCount == 0 && !this.hasFloating && this.comboTimer <= 0
                && !this.animating && allDone != 0 && this.flyingCount == 0) {
            this.playSoundDefault(1, 65, 1, false);
            this.moveCount = 0;
            this.computeScore();
            this.chainCount = 0;
            this.chainLevel = 0;
            this.setScreenSub(6);
            return;
        }

        if (this.cursor == -1 && !this.hasFloating && this.comboTimer <= 0
                && !this.animating && allDone != 0 && this.flyingCount == 0) {
            this.cursor = this.lastCursor;
            this.pushPanel();
            this.panels[3].animating = (this.cursor < 7);
            this.panels[3].setState(0);
            if (this.cursor < 7) {
                this.panels[3].x = -1;
                this.panels[3].y = this.cursor;
            } else {
                this.panels[3].y = 7;
                this.panels[3].x = this.cursor - 7;
            }
            this.panels[3].z = 0;
            this.moveCount = 0;
            this.updateStackHeight();
            this.chainCount = 0;
            this.chainLevel = 0;
            if (this.canClearBoard()) {
                this.setScreenSub(9);
                return;
            }
            this.setScreenSub(4);
        }
    }

    public final void updateBoardFlags() {
        this.hasFloating = false;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                for (int k = 1; k < 3; k++) {
                    if (this.board[i][j][k] != null && this.board[i][j][k].kind != 3
                            && this.board[i][j][k - 1] == null) {
                        this.hasFloating = true;
                        return;
                    }
                }
            }
        }
    }

    final boolean canClearBoard() {
        if (this.panels[3].kind == 6) {
            return false;
        }
        int d;
        for (int i = 0; i < 7; i++) {
            if (this.board[0][i][0] == null) {
                return false;
            }
            d = this.board[0][i][0].kind;
            if ((this.panels[3].kind == 2 || this.panels[3].kind == 4)
                    && (this.board[0][i][1] == null || this.board[0][i][2] == null)) {
                return false;
            }
            if (this.panels[3].kind == 0 && this.board[1][i][0] == null && d != 3) {
                return false;
            }
            if (d == 5) {
                return false;
            }
            if (this.board[i][6][0] == null) {
                return false;
            }
            d = this.board[i][6][0].kind;
            if ((this.panels[3].kind == 2 || this.panels[3].kind == 4)
                    && (this.board[i][6][1] == null || this.board[i][6][2] == null)) {
                return false;
            }
            if (this.panels[3].kind == 0 && this.board[i][5][0] == null && d != 3) {
                return false;
            }
            if (d == 5) {
                return false;
            }
        }
        return true;
    }

    public final Piece getPiece(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= 7 || y >= 7 || z >= 3) {
            return null;
        }
        return this.board[x][y][z];
    }

    public final void handleAction(int action) {
        this.dirty = true;
        if ((action & 0x40000000) != 0) {
            switch (action & 0xffff) {
                case 1:
                    this.pendingSlot = 0;
                    action = 16777216;
                    break;
                case 2:
                    this.pendingSlot = 1;
                    action = 16777216;
                    break;
                case 4:
                    this.introShown = false;
                    ++this.stage;
                    this.pendingReset = true;
                    action = 4194304;
                    break;
                case 8:
                    this.pendingReset = true;
                    this.introShown = false;
                    action = 4194304;
                    break;
                case 16:
                    this.saveState();
                    action = 524288;
                    break;
                case 32:
                    this.restored = true;
                    this.pendingSlot = this.savedSlot;
                    this.stage = this.savedStage;
                    this.totalScore = this.savedTotal;
                    action = 2097152;
                    break;
                case 64:
                case 128:
                    loader.selectionText = this.getText(this.levelInfo[this.levelIndex * 4 + 4 + 1]);
                    this.loader.applySelection();
                    this.loader.writeStore(1, this.loader.selectionText.getBytes(), true);
                    this.clearStack();
                    this.setScreenSub(0);
                    this.switchScreen(220);
                    break;
                default:
                    break;
            }
        } else if ((action & 0x40070) != 0) {
            this.selectedSide = 0;
        }

        if (action == 8388608 || (levelId == 24 && action == 524288)) {
            this.loader.saveSettings();
        }

        if (action == 33554432) {
            this.savedTotal = -1;
            this.savedStage = -1;
            this.savedSlot = -1;
        }

        this.handleCommand(action);

        if ((action & 0xFFFF0000) == 2097152) {
            this.slot = this.pendingSlot;
            this.introShown = false;
            this.stage = this.restored ? this.savedStage : 0;
        }

        if (levelId == 24) {
            final int count = this.levelInfo[2];
            this.menuItems = new String[count];
            this.menuValues = null;
            int i = 0;
            int idx = 4;
            while (i < count) {
                String suffix = "";
                int hasCount = (this.levelInfo[idx + 3] & 0x4000000) > 0 ? 1 : 0;
                final int hasRef = (this.levelInfo[idx + 3] & 0x8000000) > 0 ? 1 : 0;
                int refValue = 0;
                if (hasCount != 0 || hasRef != 0) {
                    refValue = this.loader.getSetting((this.levelInfo[idx + 3] & 0xFF00) >> 8);
                }
                if (hasCount != 0) {
                    if (refValue == 0) {
                        suffix = ": " + this.getText(8);
                    } else {
                        suffix = ": " + this.getText(7);
                    }
                } else if (hasRef != 0) {
                    suffix = ": " + String.valueOf(refValue);
                }
                this.menuItems[i] = this.getText(this.levelInfo[idx + 0]) + suffix;
                ++i;
                idx += 4;
            }
            this.setList(this.getText(this.levelInfo[0]), 1, true);
        }
    }

    public final void showRanking() {
        int count;
        if ((count = loader.scoreCount(this.selectedSide)) > 0) {
            this.menuItems = new String[count];
            this.menuValues = new String[count];
            for (int i = 0; i < count; ++i) {
                final int[] entry = loader.scoreValues(this.selectedSide, i);
                this.menuItems[i] = (i + 1) + ". "
                        + loader.scoreName(this.selectedSide, i);
                this.menuValues[i] = Integer.toString(entry[0]);
            }
        } else {
            this.menuItems = null;
            this.menuValues = null;
        }

        this.setList(this.getText(this.selectedSide == 0 ? 204 : 205), 4, true);
    }

    public final int switchScreen(int screen) {
        int result = this.startLevel(screen);
        this.dirty = true;
        switch (screen) {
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
                int count = this.levelInfo[2];
                this.menuItems = new String[count];
                this.menuValues = null;
                int i = 0;
                int idx = 4;
                while (i < count) {
                    this.menuItems[i] = this.getText(this.levelInfo[idx + 0]);
                    ++i;
                    idx += 4;
                }
                this.setList(this.getText(this.levelInfo[0]), 1, true);
                break;
            }
            case 24: {
                int count = this.levelInfo[2];
                this.menuItems = new String[count];
                this.menuValues = null;
                int i2 = 0;
                int idx2 = 4;
                while (i2 < count) {
                    String suffix = "";
                    int hasCount = (this.levelInfo[idx2 + 3] & 0x4000000) > 0 ? 1 : 0;
                    final int hasRef = (this.levelInfo[idx2 + 3] & 0x8000000) > 0 ? 1 : 0;
                    int refValue = 0;
                    if (hasCount != 0 || hasRef != 0) {
                        refValue = this.loader.getSetting((this.levelInfo[idx2 + 3] & 0xFF00) >> 8);
                    }
                    if (hasCount != 0) {
                        if (refValue == 0) {
                            suffix = ": " + this.getText(8);
                        } else {
                            suffix = ": " + this.getText(7);
                        }
                    } else if (hasRef != 0) {
                        suffix = ": " + String.valueOf(refValue);
                    }
                    this.menuItems[i2] = this.getText(this.levelInfo[idx2 + 0]) + suffix;
                    ++i2;
                    idx2 += 4;
                }
                this.setList(this.getText(this.levelInfo[0]), 1, true);
                break;
            }
            case 36:
                this.setMenu(this.getText(10), "" + this.getText(263), 4);
                break;
            case 44:
                this.setMenu(this.getText(213), this.getText(261), 4);
                break;
            case 52:
                this.setMenu(this.getText(214), this.getText(260), 4);
                break;
            case 60:
                this.setMenu(this.getText(215), this.getText(262), 4);
                break;
            case 112:
                this.showRanking();
                break;
            default:
                break;
        }
        return result;
    }

    public final void spawnEffect(int x, int y, int value, int kind) {
        int best = 1510;
        int slotIdx = 0;
        for (int i = 0; i < 8; i++) {
            if (this.effectTimers[i] <= 0) {
                slotIdx = i;
                break;
            }
            if (this.effectTimers[i] < best) {
                best = this.effectTimers[i];
                slotIdx = i;
            }
        }
        this.effectKinds[slotIdx] = kind;
        this.effectX[slotIdx] = x;
        this.effectY[slotIdx] = x;
        this.effectXs[slotIdx] = y;
        this.effectYs[slotIdx] = value;
        this.effectTimers[slotIdx] = 1500;
    }

    public final void updateEffects(long delta) {
        for (int i = 0; i < 8; ++i) {
            if (this.effectTimers[i] > 0 && this.effectKinds[i] == 0) {
                this.effectXs[i] -= 3;
                this.effectY[i] = this.effectX[i] + this.waveTable[this.effectTimers[i] * 255 / 1000 % 256] * 0 / 127;
                this.effectTimers[i] = (int) (this.effectTimers[i] - delta);
            } else if (this.effectTimers[i] > 0 && this.effectKinds[i] >= 2) {
                this.effectXs[i] -= 6;
                this.effectY[i] = this.effectX[i] - this.waveTable[this.effectTimers[i] * 255 / 1000 % 256] * 3 / 127;
                this.effectYs[i] = (int) (this.effectYs[i] + delta);
                this.effectTimers[i] = (int) (this.effectTimers[i] - delta);
            }
        }
    }

    public final void drawEffects(Graphics graphics) {
        for (int i = 0; i < 8; ++i) {
            if (this.effectTimers[i] > 0) {
                if (this.effectKinds[i] == 0) {
                    this.drawNumber(graphics, this.effectYs[i], this.effectY[i], this.effectXs[i], -1, 1);
                } else if (this.effectKinds[i] >= 2) {
                    this.effectSprite.selectAnimation(this.effectKinds[i] - 2);
                    this.effectSprite.update((long) this.effectYs[i]);
                    this.effectSprite.drawAt(graphics, this.effectY[i], this.effectXs[i]);
                }
            }
        }

        graphics.setClip(0, 0, 240, 320);
        if (this.comboTimer > 0) {
            this.sprite.drawAt(graphics, 0, -(106 - this.comboTimer * 320 / 3 / 2000));
        }
    }

    public final void clearEffects() {
        for (int i = 0; i < 8; i++) {
            this.effectTimers[i] = 0;
        }
    }

    final void setList(String title, int align, final boolean rankingMode) {
        final int rowsFit = (227 - this.lineHeight) / this.lineHeight;
        this.menuTitle = title;
        this.rankingMode = rankingMode;
        if (this.menuItems != null) {
            this.textAlign = align;
            this.itemCount = this.menuItems.length;
            this.visibleCount = Math.min(rankingMode ? 10 : rowsFit, this.itemCount);
            this.pageWidth = 230 / (rankingMode ? 20 : this.lineHeight);
            if (this.visibleCount < rowsFit) {
                this.pageWidth -= (rankingMode ? 10 : rowsFit) - this.visibleCount;
            }
        } else {
            this.menuItems = null;
            this.menuValues = null;
            this.itemCount = 0;
            this.visibleCount = 0;
            this.pageWidth = 3;
        }
        switch (this.textAlign) {
            case 1:
                this.textX = 120;
                break;
            case 4:
                this.textX = (rankingMode ? 63 : 55);
                break;
            case 8:
                this.textX = (rankingMode ? 177 : 185);
                break;
            default:
                break;
        }
        this.scrollPos = 0;
    }

    final void setMenu(final String s, final String s2, final int n) {
        this.menuItems = ResourceLoader.splitLines(s2);
        this.menuValues = null;
        this.setList(s, n, false);
    }

    final void drawButton(Graphics graphics, int x, int y, int style) {
        if (this.rowImage != null) {
            graphics.setClip(x, y, 130, 20);
            graphics.drawImage(this.rowImage, x, y - style * 20, 0);
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        graphics.setColor(style == 0 ? 6248534 : style == 1 ? 7555110 : 13082718);
        graphics.fillRect(x, y, 129, 19);
        graphics.setColor(16777215);
        graphics.drawLine(x, y, x + 130, y);
        graphics.drawLine(x, y, x, y + 20);
        graphics.setColor(0);
        graphics.drawLine(x + 130, y, x + 130, y + 20);
        graphics.drawLine(x, y + 20, x + 130, y + 20);
    }

    final void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        this.drawButton(graphics, 55, 72 - (20 - this.lineHeight) / 2, 1);
        drawText(graphics, this.fontId, this.menuTitle, 120, 72, 17);
        for (int i = 0; i < this.visibleCount && this.scrollPos + i < this.itemCount; i++) {
            if (this.rankingMode) {
                this.drawButton(graphics, 55, 75 + (i + 1) * 20 - (20 - this.lineHeight) / 2,
                        this.levelIndex - this.scrollPos == i && this.levelId != 112 ? 2 : 0);
            }
            drawText(graphics, this.fontId, this.menuItems[this.scrollPos + i], this.textX,
                    75 + (i + 1) * (this.rankingMode ? 20 : this.lineHeight) + 0, this.textAlign | 0x10);
            if (this.menuValues != null) {
                drawText(graphics, this.fontId, this.menuValues[this.scrollPos + i], this.rankingMode ? 177 : 185,
                        75 + (i + 1) * (this.rankingMode ? 20 : this.lineHeight) + 0, 24);
            }
        }
        if (this.itemCount > this.visibleCount) {
            if (this.scrollPos > 0) {
                graphics.setClip(115, 66 - (20 - this.lineHeight) / 2, 10, 6);
                graphics.drawImage(this.arrowImage, 115, 66 - (20 - this.lineHeight) / 2, 0);
            }
            if (this.scrollPos < this.itemCount - this.visibleCount) {
                graphics.setClip(115, 75 + (this.visibleCount + 1) * (this.rankingMode ? 20 : this.lineHeight), 10, 6);
                graphics.drawImage(this.arrowImage, 115,
                        75 + (this.visibleCount + 1) * (this.rankingMode ? 20 : this.lineHeight) - 6, 0);
            }
        }
    }

    final void scrollList(long keys) {
        if (this.itemCount > this.visibleCount) {
            if ((keys & 0x40000L) > 0L && this.scrollPos > 0) {
                this.scrollPos--;
                this.dirty = true;
                return;
            }
            if ((keys & 0x80000L) > 0L && this.scrollPos < this.itemCount - this.visibleCount) {
                this.scrollPos++;
                this.dirty = true;
            }
        }
    }

    final void scrollListToSelection(long keys) {
        if (this.itemCount > this.visibleCount) {
            if ((keys & 0x40000L) > 0L && this.scrollPos > 0 && this.levelIndex - this.scrollPos < 0) {
                this.scrollPos--;
                this.dirty = true;
                return;
            }
            if ((keys & 0x80000L) > 0L && this.levelIndex - this.scrollPos >= this.visibleCount
                    && this.scrollPos < this.itemCount - this.visibleCount) {
                this.scrollPos++;
                this.dirty = true;
            }
        }
    }

    final void setRanking(final String s, final String s2, final int bodyAlign, final String s3) {
        this.titleText = ResourceLoader.splitLines(s);
        this.titleCount = this.titleText.length;
        final int rowsMax = (272 - this.lineHeight * this.titleCount - 4) / this.lineHeight;
        if (s2 != null) {
            this.bodyAlign = bodyAlign;
            this.bodyItems = ResourceLoader.splitLines(s2);
            this.bodyCount = this.bodyItems.length;
            this.bodyVisible = Math.min(rowsMax, this.bodyCount);
            this.boxRows = 19;
            if (this.bodyVisible < rowsMax) {
                this.boxRows = (this.bodyVisible + this.titleCount) * this.lineHeight / 16 + 2 + (((this.bodyVisible + this.titleCount) * this.lineHeight % 16 != 0) ? 1 : 0);
            }
            this.bodyValues = ((s3 != null) ? ResourceLoader.splitLines(s3) : null);
        } else {
            this.bodyItems = null;
            this.bodyValues = null;
            this.bodyCount = 0;
            this.bodyVisible = 0;
            this.boxRows = this.titleCount * this.lineHeight / 16 + 2 + ((this.titleCount * this.lineHeight % 16 != 0) ? 1 : 0);
        }
        this.boxY = (320 - this.boxRows * 16) / 2;
        this.bodyScroll = 0;
    }

    final void scrollSecond(final long n) {
        if (this.bodyCount > this.bodyVisible) {
            if ((n & 0x40000) > 0L && this.bodyScroll > 0) {
                --this.bodyScroll;
            } else if ((n & 0x80000) > 0L && this.bodyScroll < this.bodyCount - this.bodyVisible) {
                ++this.bodyScroll;
            }
        }
    }

    final void drawRanking(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < this.boxRows; ++i) {
            for (int j = 0; j < 14; ++j) {
                if (i == 0) {
                    if (j == 0) {
                        this.frameSprite.setFrame(0);
                    } else if (j == 13) {
                        this.frameSprite.setFrame(2);
                    } else {
                        this.frameSprite.setFrame(1);
                    }
                } else if (i == this.boxRows - 1) {
                    if (j == 0) {
                        this.frameSprite.setFrame(6);
                    } else if (j == 13) {
                        this.frameSprite.setFrame(8);
                    } else {
                        this.frameSprite.setFrame(7);
                    }
                } else if (j == 0) {
                    this.frameSprite.setFrame(3);
                } else if (j == 13) {
                    this.frameSprite.setFrame(5);
                } else {
                    this.frameSprite.setFrame(4);
                }
                this.frameSprite.drawAt(graphics, 8 + j * 16, this.boxY + i * 16);
            }
        }
        for (int i = 0; i < this.titleCount; ++i) {
            drawText(graphics, this.fontId, this.titleText[i], 120, this.boxY + 16 + i * this.lineHeight,
                    17); // TOP|HCENTER
        }

        for (int i = 0; i < this.bodyVisible && this.bodyScroll + i < this.bodyCount; ++i) {
            drawText(graphics, this.fontId, this.bodyItems[this.bodyScroll + i],
                    this.bodyAlign == 4 ? 24 : this.bodyAlign == 1 ? 120 : 216,
                    this.boxY + 16 + 4 + (i + this.titleCount) * this.lineHeight, this.bodyAlign | 0x00000010);
            if (this.bodyValues != null) {
                drawText(graphics, this.fontId, this.bodyValues[this.bodyScroll + i], 216,
                        this.boxY + 16 + 4 + (i + this.titleCount) * this.lineHeight, 24);
            }
        }

        if (this.bodyCount > this.bodyVisible) {
            if (this.bodyScroll > 0) {
                graphics.setClip(115, this.boxY + 16 - 6, 10, 6);
                graphics.drawImage(this.arrowImage, 115, this.boxY + 16 - 6, 0);
            }

            if (this.bodyScroll < this.bodyCount - this.bodyVisible) {
                graphics.setClip(115, this.boxY + (this.boxRows - 1) * 16, 10, 6);
                graphics.drawImage(this.arrowImage, 115, this.boxY + (this.boxRows - 1) * 16 - 6, 0);
            }
        }
    }

    public final boolean checkKeyAction(int key, int unusedA, int unusedB) {
        if (key == 5) {
            return true;
        }
        if ((this.isVibrateEnabled() && this.menuActive && key != 4)
                || (this.savedStage >= 0 && key == 4)) {
            return true;
        }
        return false;
    }

    public final void saveState() {
        final byte[] bytes = new byte[12];
        bytes[0] = (byte) (this.totalScore >> 24 & 0xFF);
        bytes[1] = (byte) (this.totalScore >> 16 & 0xFF);
        bytes[2] = (byte) (this.totalScore >> 8 & 0xFF);
        bytes[3] = (byte) (this.totalScore & 0xFF);
        bytes[4] = (byte) (this.stage >> 24 & 0xFF);
        bytes[5] = (byte) (this.stage >> 16 & 0xFF);
        bytes[6] = (byte) (this.stage >> 8 & 0xFF);
        bytes[7] = (byte) (this.stage & 0xFF);
        bytes[8] = (byte) (this.slot >> 24 & 0xFF);
        bytes[9] = (byte) (this.slot >> 16 & 0xFF);
        bytes[10] = (byte) (this.slot >> 8 & 0xFF);
        bytes[11] = (byte) (this.slot & 0xFF);
        this.savedTotal = this.totalScore;
        this.savedStage = this.stage;
        this.savedSlot = this.slot;
        this.loader.writeStore(0, bytes, true);
    }

    public final void loadState() {
        try {
            final byte[] bytes = this.loader.readStore(0);
            this.savedTotal = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
            this.savedStage = (bytes[4] & 0xff) << 24 | (bytes[5] & 0xff) << 16 | (bytes[6] & 0xff) << 8 | (bytes[7] & 0xff);
            this.savedSlot = (bytes[8] & 0xff) << 24 | (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8 | (bytes[11] & 0xff);
        } catch (Exception e) {
            this.savedTotal = -1;
            this.savedStage = -1;
            this.savedSlot = -1;
        }
    }

    public final void buildStatusText() {
        int i = 0;
        this.statusText = "";
        this.statusValues = "";
        final String[] array = ResourceLoader.splitLines(this.getText(273));
        final int n = array.length - 1;
        this.statusText = this.statusText + this.getText(273) + "\n";
        for (int j = 0; j < n; ++j) {
            this.statusValues += "\n";
        }
        this.statusValues = this.statusValues + this.bonusScore + "\n";
        final String[] array2 = ResourceLoader.splitLines(this.getText(274));
        final int n2 = array2.length - 1;
        this.statusText = this.statusText + this.getText(274) + "\n";
        for (int j = 0; j < n2; ++j) {
            this.statusValues += "\n";
        }
        this.statusValues = this.statusValues + this.timeBonus + "\n";
        final String[] array3 = ResourceLoader.splitLines(this.getText(275));
        final int n3 = array3.length - 1;
        this.statusText = this.statusText + this.getText(275) + "\n";
        for (int j = 0; j < n3; ++j) {
            this.statusValues += "\n";
        }
        this.statusValues = this.statusValues + this.levelBonus + "\n";
        final String[] array4 = ResourceLoader.splitLines(this.getText(276));
        final int n4 = array4.length - 1;
        this.statusText = this.statusText + this.getText(276) + "\n";
        for (int j = 0; j < n4; ++j) {
            this.statusValues += "\n";
        }
        this.statusValues = this.statusValues + "" + this.piecePenalty + "\n";
        final String[] array5 = ResourceLoader.splitLines(this.getText(277));
        final int n5 = array5.length - 1;
        this.statusText = this.statusText + this.getText(277) + "\n";
        for (int j = 0; j < n5; ++j) {
            this.statusValues += "\n";
        }
        this.statusValues = this.statusValues + "" + this.flyPenalty + "\n";
        final String[] array6 = ResourceLoader.splitLines(this.getText(278));
        final int n6 = array6.length - 1;
        this.statusText = this.statusText + this.getText(278) + "\n";
        while (i < n6) {
            this.statusValues += "\n";
            ++i;
        }
        this.statusValues = this.statusValues + "" + this.score;
    }

    public final void setHelp(int mode) {
        this.helpLines = null;
        switch (mode) {
            case 1:
                this.helpLines = ResourceLoader.splitLines(this.getText(269));
                break;
            case 2:
                this.helpLines = ResourceLoader.splitLines(this.getText(268));
                break;
            case 3:
                this.helpLines = ResourceLoader.splitLines(this.getText(270));
                break;
            case 4:
                this.helpLines = ResourceLoader.splitLines(this.getText(271));
                break;
            default:
                this.helpLines = ResourceLoader.splitLines(this.getText(267));
                break;
        }
    }

    public final void bindLoader(ResourceLoader lz) {
        this.attachLoader(lz);
    }

    public final void setupLoader(ResourceLoader lz) throws IOException {
        this.bindLoader(lz);
    }

    public GameView(ResourceLoader lz) throws IOException {
        super(false);
        this.setupLoader(lz);
    }

}
