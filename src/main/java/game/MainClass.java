/*
 * Starts the game as a MIDlet and prepares its shared state. startApp runs once: it reads every
 * text line, then loadGame builds two 168 by 168 offscreen buffers, restores settings and scores
 * from record 1 of the HiScore store or writes defaults there, reads the palette and builds the
 * intro and font tile sheets into GameView statics, and only then shows a new GameView.
 * saveSettings writes the same fields loadGame reads, in the same order. Music goes through one
 * static Player that each playMusic call replaces, stopping and closing the previous one first.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet implements GameData {
    public static MainClass instance;
    public static RecordStore recordStore;
    /**
     * Three rows of nine scores, filled by resetDefaults or from the stored record and written
     * back whole by saveSettings.
     */
    public static int[][] scoreTable = new int[3][9];
    public static byte level;
    public byte vibration;
    public byte sound;
    public byte laps;
    public byte subscribed;
    public static String nickname;
    public static byte[] defaultNameA = new byte[]{65, 65, 65, 65, 65};
    /**
     * Five bytes kept at the end of the stored record; loadGame overwrites these initial values
     * when a record exists.
     */
    public static byte[] userName = new byte[]{65, 78, 79, 78, 77};

    private GameView gameView;
    /**
     * MIDP can call startApp again after a pause, so this flag keeps the loading from running
     * twice.
     */
    private boolean started = false;
    static String currentMusic = null;
    static Player player = null;
    static long musicStartTime = 0L;

    static {
        System.gc();
    }

    public MainClass() {
        instance = this;
    }

    public void startApp() {
        if (started) {
            return;
        }
        started = true;
        System.gc();
        loadTexts();
        loadGame();
        // The view is created after loadGame so the static buffers, palette and sprites it uses
        // are already set. The display comes first: the view's first frame, on a thread of its own,
        // asks for it too, and two first asks at once can make two displays.
        Display display = Display.getDisplay(this);
        gameView = new GameView();
        display.setCurrent(gameView);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void resetDefaults() {
        sound = 1;
        vibration = 1;
        laps = 3;
        level = 1;
        // The same string goes to the field that saveSettings writes and to the first name slot of
        // Session.
        nickname = Session.names[0] = "AAAAA";
        subscribed = 0;
        for (byte row = 0; row < 3; row++) {
            for (int i = 0; i < 9; i++) {
                // Row r multiplies each weight by 3 + 2r.
                scoreTable[row][i] = scoreWeights[i] * (3 + row * 2);
            }
        }
    }

    /**
     * Record layout: sound, vibration, laps and level as bytes, then the name as UTF, subscribed, 27
     * ints row by row, and 5 name bytes. loadGame reads the fields in exactly this order. Action 1
     * appends the first record; any other value overwrites record 1. Any failure is swallowed and
     * leaves the store as it was.
     */
    public void saveSettings(byte action) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeByte(sound);
            out.writeByte(vibration);
            out.writeByte(laps);
            out.writeByte(level);
            out.writeUTF(nickname);
            out.writeByte(subscribed);
            for (byte row = 0; row < 3; row++) {
                for (byte col = 0; col < 9; col++) {
                    out.writeInt(scoreTable[row][col]);
                }
            }
            for (int i = 0; i < 5; i++) {
                out.writeByte(userName[i]);
            }
            out.close();
            // With the default name the record is 4 setting bytes, 7 name bytes including
            // writeUTF's two-byte length, 1 flag byte, 108 score bytes and 5 name bytes, 125 in
            // all.
            byte[] bytes = byteStream.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);
            try {
                if (action == 1) {
                    recordStore.addRecord(bytes, 0, bytes.length);
                } else {
                    // In a newly created store the first added record gets ID 1, the one
                    // overwritten here.
                    recordStore.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {}
    }

    public void loadGame() {
        GameView.bufferImageA = Image.createImage(168, 168);
        GameView.bufferImageB = Image.createImage(168, 168);
        GameView.bufferGraphicsA = GameView.bufferImageA.getGraphics();
        GameView.bufferGraphicsB = GameView.bufferImageB.getGraphics();
        GameView.bufferDirectA = DirectUtils.getDirectGraphics(GameView.bufferGraphicsA);
        GameView.bufferDirectB = DirectUtils.getDirectGraphics(GameView.bufferGraphicsB);
        GameView.backBuffer = GameView.bufferImageA;
        GameView.frontBuffer = GameView.bufferImageB;
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            if (recordStore.getNumRecords() != 0) {
                // Only record 1 is read, whatever the record count.
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                sound = in.readByte();
                vibration = in.readByte();
                laps = in.readByte();
                level = in.readByte();
                // A record shorter than this layout makes a read throw; the catch swallows it,
                // fields already read keep the stored values and the rest keep what they held
                // before.
                nickname = Session.names[0] = in.readUTF();
                subscribed = in.readByte();
                for (byte row = 0; row < 3; row++) {
                    for (int i = 0; i < 9; i++) {
                        scoreTable[row][i] = in.readInt();
                    }
                }
                for (int i = 0; i < 5; i++) {
                    userName[i] = in.readByte();
                }
                in.close();
                recordStore.closeRecordStore();
            } else {
                // The store is closed first because saveSettings opens and closes it itself.
                resetDefaults();
                recordStore.closeRecordStore();
                saveSettings((byte) 1);
            }
        } catch (Exception ex) {}

        // resolvePath returns its argument unchanged, so these are the resource paths as written.
        GameView.introMusic = resolvePath("/f1/Resources/inicio.mid");
        GameView.menuMusic = resolvePath("/f1/Resources/topgam.mid");
        GameView.finalMusic = resolvePath("/f1/Resources/loop2.mid");
        GameView.recordMusic = resolvePath("/f1/Resources/record.mid");

        try {
            // readShort takes each entry as two big-endian bytes, so the file holds 3520 bytes;
            // the array exists before reading, so a short file leaves the remaining entries zero.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/f1/Resources/paletas.bin"));
            GameView.paletteColors = new short[1760];
            try {
                for (int i = 0; i < 1760; i++) {
                    GameView.paletteColors[i] = in.readShort();
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {}

        GameView.introSheet = new TileSheet(null, "/f1/Resources/topgam_total.png", 134, 0, null, null, (byte) 0, spriteRects);
        GameView.fontSheet = new TileSheet(null, "/f1/Resources/typo+", 638, 0, null, null, (byte) 0, tileSize, true);
        GameView.fontSheet.modes = new byte[1];
    }

    /**
     * Builds frame rectangles for an image, four shorts per frame as width, height, x, y, or a
     * single width and height pair. A null src splits the image into count equal horizontal
     * strips; a src starting with -1 yields the whole image size; a count of 1 yields src's first
     * pair. Otherwise src pairs are cycled and frames are stacked downward, a new column starting
     * right of the widest frame so far when the next frame would pass the image's bottom.
     */
    static short[] buildSpriteRects(short[] src, int count, Image image) {
        // These stay 1 when the image is null, since getHeight then throws and the catch keeps the
        // defaults.
        int height = 1;
        int width = 1;
        try {
            height = image.getHeight();
            width = image.getWidth();
        } catch (Exception ex) {}

        if (src == null) {
            if (count == 0) {
                count = 1;
            }
            short frameW = (short) width;
            // Integer division: a 16 by 70 image with count 4 gives 17-pixel strips at y 0, 17, 34
            // and 51, leaving the last 2 rows unused.
            short frameH = (short) (height / count);
            short[] result = new short[count * 4];
            int col = 0;
            short rowY = 0;
            for (int i = 0; i < count; i++) {
                result[i * 4 + 2] = (short) col;
                result[i * 4 + 3] = rowY;
                result[i * 4 + 0] = frameW;
                result[i * 4 + 1] = frameH;
                rowY += frameH;
            }
            return result;
        }
        if (src[0] == -1) {
            short[] result = new short[2];
            result[0] = (short) width;
            result[1] = (short) height;
            return result;
        }
        if (count == 1) {
            short[] result = new short[2];
            result[0] = src[0];
            result[1] = src[1];
            return result;
        }

        short maxW = 0;
        short baseX = 0;
        short baseY = 0;
        short[] result = new short[count * 4];
        int idx = 0;
        for (int i = 0; i < count; i++) {
            // With pairs {8, 16} and an image 32 high, frames land at (0,0) and (0,16); the third
            // would reach 48, so it moves to (8,0).
            if (baseY + src[idx * 2 + 1] > image.getHeight()) {
                baseY = 0;
                baseX += maxW;
                maxW = 0;
            }
            result[i * 4 + 2] = baseX;
            result[i * 4 + 3] = baseY;
            result[i * 4 + 0] = src[idx * 2];
            result[i * 4 + 1] = src[idx * 2 + 1];
            baseY += src[idx * 2 + 1];
            if (maxW < result[i * 4 + 0]) {
                maxW = result[i * 4 + 0];
            }
            idx++;
            // Wrapping to the first pair lets src hold fewer pairs than count.
            if (idx * 2 >= src.length) {
                idx = 0;
            }
        }
        return result;
    }

    private String readLine(InputStream stream) {
        StringBuffer buffer = new StringBuffer();
        try {
            char c;
            // Each byte read becomes one char, so text is taken byte for byte with no multibyte
            // decoding, and every '|' is dropped.
            while ((c = (char) stream.read()) != '\r') {
                if (c != '|') {
                    buffer.append(c);
                }
            }
            // Skips the one byte that follows each carriage return, so lines are expected to end
            // in two bytes.
            stream.read();
        } catch (Exception ex) {}
        return buffer.toString();
    }

    private String[] readLines(InputStream stream, int count) {
        String[] lines = new String[count];
        for (int k = 0; k < count; k++) {
            lines[k] = readLine(stream);
        }
        return lines;
    }

    public void loadTexts() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/f1/Resources/Textos.txt");
            GameView.strings = new String[4][];
            // The four groups share one stream and are read in sequence, so their counts and order
            // must match the file's line order.
            GameView.strings[0] = readLines(resourceAsStream, 113);
            GameView.strings[1] = readLines(resourceAsStream, 20);
            GameView.strings[2] = readLines(resourceAsStream, 63);
            GameView.strings[3] = readLines(resourceAsStream, 6);
            resourceAsStream.close();
        } catch (Exception ex) {}
    }

    static String resolvePath(String path) {
        return path;
    }

    static void stopMusic(String name) {
        if (player != null) {
            try {
                // Each step drops the player one state, so the checks must run in this order to
                // reach close.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                if (player.getState() == Player.REALIZED) {
                    player.close();
                }
                currentMusic = null;
            } catch (Exception ex) {
                currentMusic = null;
            }
        }
    }

    static void loadMusic(String name) {
        stopMusic(name);
        try {
            currentMusic = name;
            // Object's class resolves the resource, so name must be an absolute path starting with
            // '/'.
            player = Manager.createPlayer(new Object().getClass().getResourceAsStream(name), "audio/midi");
            // Realizing and prefetching here lets playMusic start playback without waiting for
            // those steps.
            player.realize();
            player.prefetch();
        } catch (Exception ex) {}
    }

    static void playMusic(String name) {
        try {
            loadMusic(name);
            player.start();
            // Set only after start returns, so a failed start leaves the previous time.
            musicStartTime = System.currentTimeMillis();
        } catch (Exception ex) {}
    }
}
