import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet: starts the game and serves its resources, texts and record stores.
public final class Util extends MIDlet {

    // Records: 0 saved game, 1 language code, 2 high scores, 3 settings.
    static final int SCORES_RECORD = 2;
    static final int SETTINGS_RECORD = 3;
    static final int TABLE_SIZE = 5;

    static Random rnd = new Random();

    static String[] charSets;
    static int[][] fontWidths;
    static int[] fontRefs;
    static int[] fontData;
    static int[][] glyphOffsets;
    static Image[][] glyphImages;
    static int[] fontHeights;

    public Game game;
    // The code of the chosen language; its texts are read from /<code>.txt.
    public String language = "en";
    String[] texts;

    // Settings: screen 24 lists none below index 5 and nothing reads a value, so this version has none.
    static final int[] SETTING_LABELS = {};
    int[] settings = new int[SETTING_LABELS.length];

    // High scores, one table per mode.
    String[][] names = new String[2][TABLE_SIZE];
    int[][] scores = new int[2][TABLE_SIZE];
    int[] counts = new int[2];

    protected void startApp() {
        if (game != null) {
            showGame();
            return;
        }
        applyLanguage();
        loadRecords();
        try {
            game = new Game(this);
        } catch (IOException e) {
            notifyDestroyed();
            return;
        }
        Display.getDisplay(this).setCurrent(game);
        game.changeState(4096);
        game.startThread();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (game != null)
            game.stopThread();
        notifyDestroyed();
    }

    public void showGame() {
        if (Display.getDisplay(this).getCurrent() != game)
            Display.getDisplay(this).setCurrent(game);
    }

    // --- Resources ---

    static String resourcePath(int id, String ext) {
        return "/" + id + "." + ext;
    }

    static InputStream openStream(String path) {
        return Util.class.getResourceAsStream(path);
    }

    static InputStream openResource(int id) {
        return openStream(resourcePath(id, "bin"));
    }

    static Image loadImage(int id) throws IOException {
        return Image.createImage(resourcePath(id, "png"));
    }

    static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] loadBytes(int id) {
        return readAll(openResource(id));
    }

    // An ints resource is text: numbers (decimal, or hex after 0x) split by white space; '#' starts a comment.
    static int[] loadInts(int id) {
        String[] lines = split(new String(readAll(openStream(resourcePath(id, "txt")))));
        int[] values = new int[256];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            int pos = 0;
            while (pos < line.length()) {
                while (pos < line.length() && line.charAt(pos) <= ' ')
                    pos++;
                int end = pos;
                while (end < line.length() && line.charAt(end) > ' ')
                    end++;
                if (end == pos)
                    break;
                String token = line.substring(pos, end);
                if (count == values.length) {
                    int[] grown = new int[count * 2];
                    System.arraycopy(values, 0, grown, 0, count);
                    values = grown;
                }
                values[count++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16)
                        : Integer.parseInt(token);
                pos = end;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    static int random(int n) {
        return rnd.nextInt(n);
    }

    // The lines of s; a line break at its end starts no further line.
    static String[] split(String s) {
        int count = s.endsWith("\n") ? 0 : 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
            count++;
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = s.length();
            lines[i] = s.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    // Called once at boot with 1; the code shows no meaning for it, so it does nothing.
    static void reset(int value) {
    }

    // --- Fonts ---

    static void initResources() {
        charSets = new String[1];
        fontWidths = new int[1][];
        fontRefs = new int[1];
        glyphOffsets = new int[1][];
        glyphImages = new Image[1][];
        fontHeights = new int[1];
    }

    // A font resource holds 8 ints: first char, char count, line height, advance width,
    // glyph width, glyph height, glyph y offset, glyph set. Its glyphs are blank placeholders.
    static int loadFont(int id) {
        fontData = loadInts(id);
        int font = 0;
        int base = fontRefs[font] = 0;
        int first = fontData[base];
        int count = fontData[base + 1];
        int set = fontData[base + 7];
        StringBuffer chars = new StringBuffer();
        fontWidths[font] = new int[count + 1];
        fontWidths[font][0] = fontData[base + 3];
        glyphOffsets[set] = new int[count * 2];
        glyphImages[set] = new Image[count];
        for (int i = 0; i < count; i++) {
            chars.append((char) (first + i));
            fontWidths[font][i + 1] = fontData[base + 3];
            glyphOffsets[set][(i << 1) + 1] = fontData[base + 6];
            glyphImages[set][i] = Image.createImage(fontData[base + 4], fontData[base + 5]);
        }
        charSets[font] = chars.toString();
        fontHeights[font] = fontData[base + 2];
        return font;
    }

    // --- Texts ---

    public String getString(int id) {
        return texts[id];
    }

    // Reads the texts of the chosen language: a line a text, "<id> <text>", '|' for a line break.
    public void applyLanguage() {
        String[] lines = split(new String(readAll(openStream("/" + language + ".txt"))));
        texts = new String[300];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space > 0)
                texts[Integer.parseInt(lines[i].substring(0, space))] = lines[i].substring(space + 1).replace('|', '\n');
        }
    }

    // Called with the stored language in place; the code shows no meaning for its two numbers.
    public void loadLanguage(int a, int b) {
        applyLanguage();
    }

    // --- Records ---

    public void writeStore(int id, byte[] data, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, create);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public byte[] readStore(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + id, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    void loadRecords() {
        byte[] data = readStore(SETTINGS_RECORD);
        for (int k = 0; data != null && k < settings.length && k < data.length; k++)
            settings[k] = data[k];
        data = readStore(SCORES_RECORD);
        if (data == null)
            return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int mode = 0; mode < 2; mode++) {
                counts[mode] = in.readInt();
                for (int i = 0; i < counts[mode]; i++) {
                    names[mode][i] = in.readUTF();
                    scores[mode][i] = in.readInt();
                }
            }
        } catch (IOException e) {
            counts = new int[2];
        }
    }

    // --- High scores ---

    public int rank(int mode, int score) {
        int i = 0;
        while (i < counts[mode] && scores[mode][i] >= score)
            i++;
        return i < TABLE_SIZE ? i : -1;
    }

    public void addScore(int mode, String name, int[] values) {
        int place = rank(mode, values[0]);
        if (place < 0)
            return;
        int last = Math.min(counts[mode], TABLE_SIZE - 1);
        for (int i = last; i > place; i--) {
            names[mode][i] = names[mode][i - 1];
            scores[mode][i] = scores[mode][i - 1];
        }
        names[mode][place] = name;
        scores[mode][place] = values[0];
        counts[mode] = last + 1;
    }

    public void flush() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int mode = 0; mode < 2; mode++) {
            out.writeInt(counts[mode]);
            for (int i = 0; i < counts[mode]; i++) {
                out.writeUTF(names[mode][i]);
                out.writeInt(scores[mode][i]);
            }
        }
        writeStore(SCORES_RECORD, bytes.toByteArray(), true);
    }

    public int recordCount(int mode) {
        return counts[mode];
    }

    public String recordName(int mode, int i) {
        return names[mode][i];
    }

    public int[] recordScores(int mode, int i) {
        return new int[] { scores[mode][i] };
    }

    // --- Settings ---

    public int settingLabel(int k) {
        return SETTING_LABELS[k];
    }

    public int getSetting(int k) {
        return settings[k];
    }

    // The next value of an on/off setting; the code shows no meaning for the second number.
    public int adjustSetting(int k, int v) {
        return settings[k] == 0 ? 1 : 0;
    }

    public void setSetting(int k, int value) {
        settings[k] = value;
    }

    public void saveSettings() {
        byte[] data = new byte[settings.length];
        for (int k = 0; k < data.length; k++)
            data[k] = (byte) settings[k];
        writeStore(SETTINGS_RECORD, data, true);
    }

    // The reset action: the settings back to their defaults, and the saved game (record 0) dropped
    // from the store as Game drops it from memory.
    public void resetSettings() {
        settings = new int[SETTING_LABELS.length];
        saveSettings();
        try {
            RecordStore.deleteRecordStore("r0");
        } catch (Exception e) {
        }
    }
}
