/*
 * Checks single race rules on one game that @BeforeClass starts, puts into race 1 and pauses, so
 * most tests move cars and call their methods by hand; the last test lets frames run again. The
 * place helper puts car 0 at a chosen spot and the five other cars in a row 400 pixels or more to
 * its right. Each test then sets the car fields it relies on, because all tests share the same
 * cars and JUnit fixes no test order. Index 0 of lineX and lineY is the start-line point the tests
 * place cars against.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a race rests on, tried on the cars of a paused single race on the first track. */
public class RaceRulesTest {
    /**
     * One game for every test, so its cars carry their fields from one test to the next.
     */
    static Emulator game;
    static int[] lineX;
    static int[] lineY;

    @BeforeClass
    public static void pausedRace() throws Exception {
        game = Emulator.start(true).toMenu();
        game.startRace(1);
        // Lets the race run past 40 frames before key -7 pauses it; RaceTest shows that key
        // opening the pause menu.
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 40);
        game.key(-7);
        lineX = (int[]) game.get("Racer", "lineX");
        lineY = (int[]) game.get("Racer", "lineY");
    }

    /** Puts car 0 at (x, y) pixels heading up at speed, the other cars far away. */
    Object place(int x, int y, int speed) {
        // Positions are stored as pixels shifted left 16 bits, so x = 100 puts car 1 at 540 << 16
        // and car 5 at 700 << 16. Car 0 is moved by this loop too and then set again below.
        for (int i = 0; i < 6; i++) {
            Object car = game.car(i);
            game.set(car, "posX", (x + 400 + i * 40) << 16);
            game.set(car, "posY", y << 16);
        }
        Object car = game.car(0);
        game.set(car, "posX", x << 16);
        game.set(car, "posY", y << 16);
        game.set(car, "heading", (short) 200);
        game.set(car, "speed", speed);
        // Clears any held key, so update does not steer from a key left over.
        game.set("GameView", "keyState", (byte) 0);
        return car;
    }

    @Test
    public void aLapEndsOnTheStartLineOnlyAfterTheCheckpointAlsoAcrossTheMapEdge() {
        // Five pixels below the start line, heading up at 2560, the car crosses the line in one
        // update; the fields set below make it a car on lap 1 that has passed the checkpoint.
        Object car = place(lineX[0], lineY[0] + 5, 2560);
        game.set(car, "lap", (byte) 1);
        game.set(car, "checked", true);
        game.set(car, "lapTime", 30000);
        game.set(car, "totalTime", 1000);
        // Stores the surface under the new spot as the car's current surface, so update does not
        // start from the surface of the car's previous place.
        game.set(car, "surface", game.call(car, "surfaceAt"));
        game.call(car, "update");
        assertEquals(2, game.number(car, "lap"));
        // frameMillis for this frame is added before the lap closes: lapTime 30000 becomes a best
        // lap of 30000 + frameMillis, and totalTime 1000 grows by that lap to 31000 + frameMillis.
        assertEquals(30000 + game.number("GameView", "frameMillis"), game.number(car, "bestLap"));
        assertEquals(31000 + game.number("GameView", "frameMillis"), game.number(car, "totalTime"));
        assertEquals(0, game.number(car, "lapTime"));

        // The same crossing again, without setting checked, is not counted and lap stays 2.
        place(lineX[0], lineY[0] + 5, 2560);
        game.set(car, "surface", game.call(car, "surfaceAt"));
        game.call(car, "update");
        assertEquals(2, game.number(car, "lap"));

        // Shifted 1536 pixels right and 3072 up, this is the crossing across the map edge from the
        // test name; with checked set again it counts as lap 3.
        place(lineX[0] + 1536, lineY[0] + 5 - 3072, 2560);
        game.set(car, "checked", true);
        game.set(car, "surface", game.call(car, "surfaceAt"));
        game.call(car, "update");
        assertEquals(3, game.number(car, "lap"));
    }

    @Test
    public void offTheRoadACarSlowsToTheGrassSpeed() {
        // 288 pixels right of the start-line point and 600 up, the car is off the road; over 30
        // updates its speed falls from 5000 to 2048.
        Object car = place(lineX[0] + 3 * 96, lineY[0] - 600, 5000);
        for (int i = 0; i < 30; i++) {
            game.call(car, "update");
        }
        assertEquals(1, game.number(car, "offTrack"));
        assertEquals(2048, game.number(car, "speed"));
        // Straight above the start-line point is road, so one update there clears offTrack.
        place(lineX[0], lineY[0] - 600, 1000);
        game.call(car, "update");
        assertEquals(0, game.number(car, "offTrack"));
    }

    /** A race frame handles a crash once: each car of the pair keeps 3/4 of its speed. */
    @Test
    public void aCrashSlowsBothCarsOnceAndShakesThePhoneWhenVibrationIsOn() throws Exception {
        Object car = place(lineX[0], lineY[0] - 600, 3000);
        Object rival = game.car(1);
        Class<?> device = game.loader.loadClass("com.nokia.mid.ui.DeviceControl");
        Object main = game.get("MainClass", "instance");
        game.set(main, "vibration", (byte) 0);
        // Rival car 1 sits 6 pixels right of car 0 at the same height and speed, on the road and
        // not braking, so the two cars meet in the next frame.
        game.set(rival, "posX", game.number(car, "posX") + (6 << 16));
        game.set(rival, "posY", game.number(car, "posY"));
        game.set(rival, "speed", 3000);
        game.set(rival, "braking", false);
        game.set(car, "offTrack", (byte) 0);
        game.set(rival, "offTrack", (byte) 0);
        // Clears the stub's record of the last vibration, which an earlier test may have left.
        device.getField("vibration").set(null, 0L);
        game.call(game.view(), "updateRace");
        assertEquals(0L, device.getField("vibration").get(null));
        // Car 0 speeds up before the crash is handled, and the rival speeds up after it. With
        // engineLevel 1, car 0 ends at (3000 + 80 + 16) * 3 / 4 = 2322 and the rival at 2250 + 80
        // = 2330. A second handling on the rival's update would scale car 0 again.
        assertEquals((3000 + 80 + 16 * game.number("Racer", "engineLevel")) * 3 / 4, game.number(car, "speed"));
        assertEquals(3000 * 3 / 4 + 80, game.number(rival, "speed"));

        place(lineX[0], lineY[0] - 600, 3000);
        game.set(main, "vibration", (byte) 1);
        game.set(rival, "posX", game.number(car, "posX") + (6 << 16));
        game.set(rival, "posY", game.number(car, "posY"));
        // Only car 0's own update runs here, and with vibration on, its crash records a 200 ms
        // vibration.
        game.call(car, "update");
        assertEquals(200L, device.getField("vibration").get(null));
    }

    @Test
    public void theTableBreaksEqualPointsByWins() {
        // Cars 1 and 2 tie on 24 points, and car 2 leads on wins (2 to 0), so the order is car 2,
        // car 1, then 10, 8, 3 and 0 points: [2, 1, 0, 5, 3, 4].
        int[] points = {10, 24, 24, 3, 0, 8};
        int[] wins = {1, 0, 2, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            game.set(game.car(i), "points", points[i]);
            game.set(game.car(i), "wins", wins[i]);
        }
        game.call("Racer", "finishRace");
        byte[] rank = (byte[]) game.get("Racer", "rankOrder");
        assertEquals("[2, 1, 0, 5, 3, 4]", java.util.Arrays.toString(rank));
    }

    @Test
    public void aRecordIsKeptOnlyWhenBeaten() {
        Object main = game.get("MainClass", "instance");
        int[][] scores = (int[][]) game.get("MainClass", "scoreTable");
        // At 5 laps the record compared is scoreTable[1][0]: 250000 does not beat 200000 and
        // leaves it, while 150000 beats it and is written.
        game.set(main, "laps", (byte) 5);
        scores[1][0] = 200000;
        game.set(game.car(0), "totalTime", 250000);
        assertFalse((Boolean) game.call(game.view(), "checkNewRecord"));
        assertEquals(200000, scores[1][0]);
        game.set(game.car(0), "totalTime", 150000);
        assertTrue((Boolean) game.call(game.view(), "checkNewRecord"));
        assertEquals(150000, scores[1][0]);
        // At 3 laps the entry is scoreTable[0][0]; 150000 beats 200000 and the call returns true,
        // yet the call leaves the entry unchanged.
        game.set(main, "laps", (byte) 3);
        scores[0][0] = 200000;
        assertTrue((Boolean) game.call(game.view(), "checkNewRecord"));
        assertEquals(200000, scores[0][0]);
    }

    @Test
    public void atTheEndUnfinishedCarsGetTheirLapAndUpToFiveSecondsAndComeLast() throws Exception {
        int[] finished = {1, 1, 1, 0, 0, 0};
        int[] totals = {102000, 100000, 101000, 60000, 60000, 60000};
        for (int i = 0; i < 6; i++) {
            Object car = game.car(i);
            // place moves all six cars on each call, so this loop only sets fields, and the next
            // loop lines the cars up.
            place(lineX[0], lineY[0] - 900 + i * 100, 0);
            game.set(car, "finishState", (byte) finished[i]);
            game.set(car, "totalTime", totals[i]);
            game.set(car, "lapTime", 20000);
            game.set(car, "lap", (byte) (finished[i] == 1 ? 4 : 2));
            game.set(car, "waypoint", 100 + i);
            game.set(car, "points", 0);
        }
        // Stacks the six cars 100 pixels apart on the start-line column, so none of them touch.
        for (int i = 0; i < 6; i++) {
            game.set(game.car(i), "posY", (lineY[0] - 900 + i * 100) << 16);
            game.set(game.car(i), "posX", lineX[0] << 16);
        }
        // Closing the pause menu lets frames run again until screen state 9, where racerOrder
        // holds the final order.
        game.set("Racer", "countdown", 2);
        game.set("GameView", "menuOpen", (byte) 0);
        game.waitScreen(9);
        byte[] order = (byte[]) game.get("Racer", "racerOrder");
        // Finished cars come first by totalTime: car 1 with 100000, car 2 with 101000, car 0 with
        // 102000.
        assertEquals(1, order[0]);
        assertEquals(2, order[1]);
        assertEquals(0, order[2]);
        // Each unfinished car had 60000 plus a running lapTime of 20000, so it ends at 80000 or
        // more, with at most 5 seconds added plus a margin of 2 * 115.
        for (int place = 3; place < 6; place++) {
            int total = game.number(game.car(order[place]), "totalTime");
            assertTrue(total >= 80000 && total <= 85000 + 2 * 115);
        }
        // Car 0 finishes third here and its points stay 0.
        assertEquals(0, game.number(game.car(0), "points"));
    }
}
