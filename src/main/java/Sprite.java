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
    short[][] durations;
    short[][] frameX;
    short[][] frameY;
    short[][] frames;
    int sequence;
    int frame;
    int elapsed;

    public final void setSingleImage(Image paramImage, int paramInt1, int paramInt2) {
        images = new Image[] { paramImage };
        frameWidths = new int[] { paramInt1 };
        frameHeights = new int[] { paramInt2 };
        columnCounts = new int[] { paramImage.getWidth() / paramInt1 };
    }

    protected final void allocate(int paramInt) {
        images = new Image[paramInt];
        frameWidths = new int[paramInt];
        frameHeights = new int[paramInt];
        columnCounts = new int[paramInt];
    }

    protected final void setFrame(int paramInt1, Image paramImage, int paramInt2, int paramInt3, int paramInt4) {
        images[paramInt1] = paramImage;
        frameWidths[paramInt1] = paramInt2;
        frameHeights[paramInt1] = paramInt4;
        columnCounts[paramInt1] = paramInt3;
    }

    public final void setFrameIndex(int paramInt) {
        frameIndex = paramInt;
    }

    public final void setBase(int paramInt1, int paramInt2) {
        baseX = paramInt1;
        baseY = paramInt2;
    }

    public final void draw(Graphics paramGraphics, int paramInt1, int paramInt2) {
        drawFrame(null, paramGraphics, paramInt1, paramInt2);
    }

    public final void drawFrame(Game paramGame, Graphics paramGraphics, int paramInt1, int paramInt2) {
        if (!visible)
            return;
        int i = paramGraphics.getClipX();
        int j = paramGraphics.getClipY();
        int k = paramGraphics.getClipWidth();
        int m = paramGraphics.getClipHeight();
        int n = paramInt1 + baseX + offsetX;
        int i1 = paramInt2 + baseY + offsetY;
        Image localImage = images[imageIndex];
        int i2 = frameWidths[imageIndex];
        int i3 = frameHeights[imageIndex];
        int i4 = frameIndex % columnCounts[imageIndex] * i2;
        int i5 = frameIndex / columnCounts[imageIndex] * i3;
        paramGraphics.clipRect(n, i1, i2, i3);
        paramGraphics.drawImage(localImage, n - i4, i1 - i5, 20);
        paramGraphics.setClip(i, j, k, m);
    }

    protected final void failIf(boolean paramBoolean) throws IOException {
        if (paramBoolean)
            throw new IOException();
    }

    public final void setImageIndex(int paramInt) {
        imageIndex = paramInt;
    }

    protected final void setOffset(int paramInt1, int paramInt2) {
        offsetX = paramInt1;
        offsetY = paramInt2;
    }

    Sprite() {
    }

    public Sprite(Image image,int frameWidth,int frameHeight) {
        setSingleImage(image, frameWidth, frameHeight);
    }

    public static final Sprite load(Game gameref, int i) throws IOException {
        Object obj = null;
        String s = Util.resourcePath(i, "sex");
        Object obj1;
        if ((obj1 = Util.openStream(s)) == null)
            obj1 = Util.openResource(i);
        DataInputStream datainputstream = new DataInputStream(((InputStream) (obj1)));
        datainputstream.readInt();
        Sprite sprite = new Sprite();
        int j = 0;
        int ai[] = null;
        short word0;
        boolean flag1;
        word0 = datainputstream.readShort();
        sprite.failIf(flag1 = datainputstream.readBoolean());
        datainputstream.readBoolean();
        if (!flag1) {
            j = datainputstream.readByte() & 0xff;
            ai = new int[j * 3];
            sprite.allocate(j);
            for (int k1 = 0; k1 < j; k1++) {
                ai[k1 * 3 + 0] = datainputstream.readByte() & 0xff;
                ai[k1 * 3 + 1] = word0 == 4096 ? datainputstream.readByte() & 0xff
                        : datainputstream.readShort();
                ai[k1 * 3 + 2] = word0 == 4096 ? datainputstream.readByte() & 0xff
                        : datainputstream.readShort();
            }

        }
        int l = datainputstream.readByte() & 0xff;
        sprite.allocateSequences(l);
        for (int i1 = 0; i1 < l; i1++) {
            sprite.loops[i1] = datainputstream.readBoolean();
            int i2 = datainputstream.readByte() & 0xff;
            sprite.allocateFrames(i1, i2);
            for (int j2 = 0; j2 < i2; j2++) {
                sprite.imageRefs[i1][j2] = datainputstream.readByte();
                sprite.frames[i1][j2] = (short) (datainputstream.readByte() & 0xff);
                sprite.frameX[i1][j2] = datainputstream.readShort();
                sprite.frameY[i1][j2] = datainputstream.readShort();
                sprite.durations[i1][j2] = datainputstream.readShort();
                sprite.blocking[i1][j2] = datainputstream.readBoolean();
                sprite.collidable[i1][j2] = datainputstream.readBoolean();
            }
        }
        datainputstream.close();
      
        System.gc();
        if (!flag1)
        {
            for (int l1 = 0; l1 < j; l1++) {
                Image image = Util.loadImage(ai[l1 * 3 + 0]);
                sprite.setFrame(l1, image, ai[l1 * 3 + 1],
                        image.getWidth() / ai[l1 * 3 + 1], ai[l1 * 3 + 2]);
            }
        }

        
        if (l > 0)
            sprite.advance(0L);
        
        return sprite;
    }

    final void allocateSequences(int i) {
        loops = new boolean[i];
        imageRefs = new byte[i][];
        frames = new short[i][];
        frameX = new short[i][];
        frameY = new short[i][];
        durations = new short[i][];
        blocking = new boolean[i][];
        collidable = new boolean[i][];
    }

    final void allocateFrames(int i, int j) {
        imageRefs[i] = new byte[j];
        frames[i] = new short[j];
        frameX[i] = new short[j];
        frameY[i] = new short[j];
        durations[i] = new short[j];
        blocking[i] = new boolean[j];
        collidable[i] = new boolean[j];
    }

    public final void advance(long paramLong) {
        if (imageRefs == null)
            return;
        elapsed = (int) (elapsed + paramLong);
        while (elapsed >= durations[sequence][frame]) {
            elapsed -= durations[sequence][frame];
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

    public final void setSequence(int paramInt) {
        sequence = paramInt;
        elapsed = 0;
        frame = 0;
        advance(0L);
    }

    public final int getFrame() {
        return frame;
    }

    public final boolean isLastFrame() {
        if ((!loops[sequence]) && (frame == frames[sequence].length - 1))
            return true;
        return false;
    }

    public final int getElapsed() {
        return elapsed;
    }
}
