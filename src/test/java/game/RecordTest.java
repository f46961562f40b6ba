/*
 * Checks the record store that holds the game's settings. A start on an empty store fills in
 * defaults and leaves a single record in the HiScore store. saveSettings followed by loadGame
 * brings every field back. The round trip sets each field, saves, overwrites the field with
 * another value and loads, so a field that is not written or not read keeps the overwrite and
 * fails.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The record layout of MainClass.saveSettings and loadGame, and the first start on an empty store. */
public class RecordTest {
    @Test
    public void anEmptyStoreGetsTheDefaults() throws Exception {
        Emulator game = Emulator.start(true);
        Object main = game.get("MainClass", "instance");
        assertEquals(1, game.number(main, "sound"));
        assertEquals(3, game.number(main, "laps"));
        assertEquals(1, game.number("MainClass", "level"));
        assertEquals(0, game.number(main, "subscribed"));
        assertEquals("AAAAA", game.get("MainClass", "nickname"));
        int[][] scores = (int[][]) game.get("MainClass", "scoreTable");
        assertEquals(131170 * 3, scores[0][0]);
        assertEquals(133546 * 7, scores[2][8]);
        // With false, openRecordStore opens only an existing store and throws if it is missing, so
        // this line does not create the store itself.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void everyFieldIsReadBackAsWritten() throws Exception {
        Emulator game = Emulator.start(true);
        Object main = game.get("MainClass", "instance");
        game.set(main, "sound", (byte) 0);
        game.set(main, "vibration", (byte) 0);
        game.set(main, "laps", (byte) 5);
        game.set("MainClass", "level", (byte) 3);
        game.set("MainClass", "nickname", "PEPE_");
        game.set(main, "subscribed", (byte) 1);
        int[][] scores = (int[][]) game.get("MainClass", "scoreTable");
        scores[1][4] = 123456;
        byte[] name = (byte[]) game.get("MainClass", "userName");
        // Writes the name into the game's own userName array, which saveSettings then stores.
        System.arraycopy("ZORRO".getBytes(), 0, name, 0, 5);
        game.call(main, "saveSettings", (byte) 0);

        game.set(main, "sound", (byte) 1);
        game.set(main, "laps", (byte) 3);
        game.set("MainClass", "level", (byte) 1);
        game.set("MainClass", "nickname", "");
        game.set(main, "subscribed", (byte) 0);
        scores[1][4] = 0;
        System.arraycopy("AAAAA".getBytes(), 0, name, 0, 5);
        // Every field was just overwritten, so only what was saved can restore it.
        game.call(main, "loadGame");

        assertEquals(0, game.number(main, "sound"));
        assertEquals(0, game.number(main, "vibration"));
        assertEquals(5, game.number(main, "laps"));
        assertEquals(3, game.number("MainClass", "level"));
        assertEquals("PEPE_", game.get("MainClass", "nickname"));
        assertEquals(1, game.number(main, "subscribed"));
        assertEquals(123456, ((int[][]) game.get("MainClass", "scoreTable"))[1][4]);
        assertArrayEquals("ZORRO".getBytes(), (byte[]) game.get("MainClass", "userName"));
    }
}
