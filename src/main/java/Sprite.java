/*
 * Loads a frame-animation sprite from a binary resource and draws one cell of a grid-sliced sheet
 * image, clipped to that cell. load reads an image table and per-sequence frame lists, then loads
 * each image and computes how many frame columns it holds. setSequence and advance step through
 * the current sequence by frame duration and copy the frame's image, cell and offset into the
 * fields that drawFrame reads. One sprite can serve many objects when each caller resets the
 * sequence and replays its own elapsed time, as Block does.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public  final class Sprite {

    Image[] images;
    int imageIndex;
    int frameIndex;
    int baseX;
    int baseY;
    /**
     * Per-image sheet data indexed by imageIndex; the column count splits a frame index into row
     * and column.
     */
    int[] frameWidths;
    int[] frameHeights;
    int[] columnCounts;
    int offsetX;
    int offsetY;
    boolean visible = true;

    boolean[] loops = new boolean[0];
    boolean[][] blocking;
    boolean[][] collidable;
    byte[][] imageRefs;
    /**
     * Per-sequence, per-frame tables filled by load and read by advance.
     */
    short[][] durations;
    short[][] frameX;
    short[][] frameY;
    short[][] frames;
    int sequence;
    int frame;
    int elapsed;

    public final void setSingleImage(Image image, int frameWidth, int frameHeight) {
        images = new Image[] { image };
        frameWidths = new int[] { frameWidth };
        frameHeights = new int[] { frameHeight };
        // Example: a 64-pixel-wide sheet with 16-pixel frames has 4 columns.
        columnCounts = new int[] { image.getWidth() / frameWidth };
    }

    protected final void allocate(int imageCount) {
        images = new Image[imageCount];
        frameWidths = new int[imageCount];
        frameHeights = new int[imageCount];
        columnCounts = new int[imageCount];
    }

    protected final void setFrame(int index, Image image, int frameWidth, int columnCount, int frameHeight) {
        images[index] = image;
        frameWidths[index] = frameWidth;
        frameHeights[index] = frameHeight;
        columnCounts[index] = columnCount;
    }

    public final void setFrameIndex(int index) {
        frameIndex = index;
    }

    public final void setBase(int x, int y) {
        baseX = x;
        baseY = y;
    }

    public final void draw(Graphics g, int x, int y) {
        drawFrame(null, g, x, y);
    }

    public final void drawFrame(Game game, Graphics g, int x, int y) {
        if (!visible)
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int drawX = x + baseX + offsetX;
        int drawY = y + baseY + offsetY;
        Image image = images[imageIndex];
        int width = frameWidths[imageIndex];
        int height = frameHeights[imageIndex];
        // Example: frame 5 with 4 columns of width 16 gives srcX 16 and srcY of one frame height.
        // The sheet is drawn shifted by that amount, so only cell (1,1) shows through the clip.
        int srcX = frameIndex % columnCounts[imageIndex] * width;
        int srcY = frameIndex / columnCounts[imageIndex] * height;
        // clipRect intersects the clip with the frame rectangle; the caller's clip is restored
        // afterwards.
        g.clipRect(drawX, drawY, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(image, drawX - srcX, drawY - srcY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected final void failIf(boolean failed) throws IOException {
        if (failed)
            throw new IOException();
    }

    public final void setImageIndex(int index) {
        imageIndex = index;
    }

    protected final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    Sprite() {
    }

    public Sprite(Image image,int frameWidth,int frameHeight) {
        setSingleImage(image, frameWidth, frameHeight);
    }

    public static final Sprite load(Game game, int id) throws IOException {
        String path = Util.resourcePath(id, "sex");
        InputStream stream;
        if ((stream = Util.openStream(path)) == null)
            stream = Util.openResource(id);
        DataInputStream in = new DataInputStream(stream);
        // The leading int is read and ignored.
        in.readInt();
        Sprite sprite = new Sprite();
        int imageCount = 0;
        int[] imageTable = null;
        short version;
        boolean noImageTable;
        version = in.readShort();
        // The stream must carry an image table; when the flag is set, load throws an IOException.
        sprite.failIf(noImageTable = in.readBoolean());
        in.readBoolean();
        if (!noImageTable) {
            imageCount = in.readByte() & 0xff;
            imageTable = new int[imageCount * 3];
            sprite.allocate(imageCount);
            for (int k = 0; k < imageCount; k++) {
                imageTable[k * 3 + 0] = in.readByte() & 0xff;
                // Format 4096 stores frame width and height as unsigned bytes; other versions
                // store them as signed shorts.
                imageTable[k * 3 + 1] = version == 4096 ? in.readByte() & 0xff
                        : in.readShort();
                imageTable[k * 3 + 2] = version == 4096 ? in.readByte() & 0xff
                        : in.readShort();
            }

        }
        int sequenceCount = in.readByte() & 0xff;
        sprite.allocateSequences(sequenceCount);
        for (int seq = 0; seq < sequenceCount; seq++) {
            // Each sequence has a loop flag and a frame count. Each frame has an image reference,
            // a cell index, an x/y offset, a duration and two flags.
            sprite.loops[seq] = in.readBoolean();
            int frameCount = in.readByte() & 0xff;
            sprite.allocateFrames(seq, frameCount);
            for (int f = 0; f < frameCount; f++) {
                sprite.imageRefs[seq][f] = in.readByte();
                sprite.frames[seq][f] = (short) (in.readByte() & 0xff);
                sprite.frameX[seq][f] = in.readShort();
                sprite.frameY[seq][f] = in.readShort();
                sprite.durations[seq][f] = in.readShort();
                sprite.blocking[seq][f] = in.readBoolean();
                sprite.collidable[seq][f] = in.readBoolean();
            }
        }
        in.close();
      
        System.gc();
        if (!noImageTable)
        {
            // Images are loaded after the stream closes. The column count comes from each image's
            // width divided by its frame width.
            for (int k = 0; k < imageCount; k++) {
                Image image = Util.loadImage(imageTable[k * 3 + 0]);
                sprite.setFrame(k, image, imageTable[k * 3 + 1],
                        image.getWidth() / imageTable[k * 3 + 1], imageTable[k * 3 + 2]);
            }
        }

        
        // advance(0) applies frame 0 of sequence 0, so the sprite is ready to draw straight after
        // loading.
        if (sequenceCount > 0)
            sprite.advance(0L);
        
        return sprite;
    }

    final void allocateSequences(int count) {
        loops = new boolean[count];
        imageRefs = new byte[count][];
        frames = new short[count][];
        frameX = new short[count][];
        frameY = new short[count][];
        durations = new short[count][];
        blocking = new boolean[count][];
        collidable = new boolean[count][];
    }

    final void allocateFrames(int seq, int count) {
        imageRefs[seq] = new byte[count];
        frames[seq] = new short[count];
        frameX[seq] = new short[count];
        frameY[seq] = new short[count];
        durations[seq] = new short[count];
        blocking[seq] = new boolean[count];
        collidable[seq] = new boolean[count];
    }

    public final void advance(long delta) {
        if (imageRefs == null)
            return;
        elapsed = (int) (elapsed + delta);
        // Example: durations {100, 50} on a looping sequence with advance(170) gives 170→70 at
        // frame 1, then 70→20 wrapping to frame 0, and it stops there with 20 ms elapsed.
        while (elapsed >= durations[sequence][frame]) {
            elapsed -= durations[sequence][frame];
            // Looping sequences wrap to frame 0; others stay on the last frame.
            if (++frame == frames[sequence].length) {
                if (loops[sequence])
                    frame %= frames[sequence].length;
                else
                    frame -= 1;
            }
        }
        setImageIndex(imageRefs[sequence][frame] & 0xFF);
        setFrameIndex(frames[sequence][frame]);
        setOffset(frameX[sequence][frame], frameY[sequence][frame]);
    }

    public final void setSequence(int seq) {
        sequence = seq;
        elapsed = 0;
        // Restarts from frame 0 with no elapsed time, then applies that frame's image, cell and
        // offset.
        frame = 0;
        advance(0L);
    }

    public final int getFrame() {
        return frame;
    }

    public final boolean isLastFrame() {
        // Only a non-looping sequence has a final frame to report; a looping one always gives
        // false.
        if ((!loops[sequence]) && (frame == frames[sequence].length - 1))
            return true;
        return false;
    }

    public final int getElapsed() {
        return elapsed;
    }
}
