/*
 * Plays whole races through key presses, with each test on a fresh game started with
 * Emulator.start(true). key, pick and the menu helpers move through the screens, and the tests
 * wait on screen-state numbers and read game fields to check what happened. drive starts the
 * left-and-right driver and stopDriving ends it, so a race runs without frame-by-frame input from
 * the test. Before driving, frameMillis is fixed to a set step.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The offline race jobs, played through the keys with a driver holding left and right. */
public class RaceTest {
    /**
     * The tests count a bestLap below this value as a timed lap.
     */
    static final int UNTIMED = 268435455;

    @Test
    public void trackSelectRunsThroughNineTracksThreeOpen() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.toTrackSelect(1);
        Object view = game.view();
        // Nine presses step selectedIndex 1, 2, ..., 8 and back to 0, wrapping at 9; only indexes
        // 0, 1 and 2 are open.
        for (int i = 1; i <= 9; i++) {
            game.key(-2);
            assertEquals(i % 9, game.number("GameView", "selectedIndex"));
            boolean open = (Boolean) game.call(view, "isTrackOpen", (byte) (i % 9));
            assertEquals(i % 9 < 3, open);
        }
        // One press the other way wraps from 0 to 8, and the next five presses reach index 3, a
        // closed track.
        game.key(-1);
        assertEquals(8, game.number("GameView", "selectedIndex"));
        game.key(-1);
        game.key(-1);
        game.key(-1);
        game.key(-1);
        game.key(-1);
        // Confirming closed track 3 starts no race: the game ends on screen state 1 with trackId
        // still 1.
        game.key(-6);
        Emulator.waitFor(() -> game.number("GameView", "screenState") == 1);
        assertEquals(1, game.number("GameView", "trackId"));
    }

    @Test
    public void practiceIsOneCarForTheSetLapsWithItsBestLap() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.toTrackSelect(0);
        game.key(-6);
        game.waitScreen(5);
        game.key(-7);
        assertEquals(1, game.number("Racer", "engineLevel"));
        game.key(-2);
        game.key(-7);
        assertEquals(0, game.number("Racer", "tireLevel"));
        game.key(-6);
        game.waitScreen(4);
        // Practice puts a single car in the race.
        assertEquals(1, game.number("Racer", "racerCount"));
        // Fixes the per-frame time that lap times grow by, as RaceRulesTest shows with
        // frameMillis.
        game.set("GameView", "frameMillis", 15L);
        game.drive();
        Emulator.waitFor(() -> game.number(game.car(0), "lap") == 2);
        // Once lap 2 has begun, the first lap has a time.
        assertTrue(game.number(game.car(0), "bestLap") < UNTIMED);
        game.waitScreen(9);
        game.stopDriving();
        Object player = game.car(0);
        // After the three laps, lap reads 4, the shown time is the best lap, and the total of
        // three laps exceeds three times the best.
        assertEquals(4, game.number(player, "lap"));
        assertEquals(game.number(player, "bestLap"), game.number(player, "displayTime"));
        assertTrue(game.number(player, "totalTime") > 3 * game.number(player, "bestLap"));
    }

    @Test
    public void singleRaceRanksSixCarsAndSavesABeatenRecord() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.pick(2);
        game.pick(1);
        game.pick(2);
        game.startRace(1);
        assertEquals(6, game.number("Racer", "racerCount"));
        byte[] grid = (byte[]) game.get("Racer", "racerOrder");
        // The player, car 0, starts from the last grid place.
        assertEquals(0, grid[5]);
        game.driveToStandings();
        // A copy keeps this order fixed while the game goes on.
        byte[] order = ((byte[]) game.get("Racer", "racerOrder")).clone();
        Set<Byte> cars = new HashSet<>();
        int last = 0;
        for (int place = 0; place < 6; place++) {
            cars.add(order[place]);
            Object car = game.car(order[place]);
            // Only finished cars must follow rising totalTime; the set catches a car listed twice.
            if (game.number(car, "finishState") != 0) {
                assertTrue(game.number(car, "totalTime") >= last);
                last = game.number(car, "totalTime");
            }
        }
        assertEquals(6, cars.size());
        int total = game.number(game.car(0), "totalTime");
        // A few more frames pass before the table is read, so the game has time to store the
        // record.
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 3);
        // The record lands in scoreTable[1][0], the entry RaceRulesTest ties to 5 laps.
        assertEquals(total, ((int[][]) game.get("MainClass", "scoreTable"))[1][0]);

        // A second start without true reads the table back from storage, and the record is still
        // there.
        Emulator again = Emulator.start();
        assertEquals(total, ((int[][]) again.get("MainClass", "scoreTable"))[1][0]);
    }

    @Test
    public void championshipQualifiesRacesScoresAndEndsWithTheResults() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        // Mode 2 runs a qualifying session and then a race on each of three tracks.
        game.startRace(2);
        game.set("GameView", "frameMillis", 10L);
        game.drive();
        for (int track = 0; track < 3; track++) {
            assertEquals(1, game.number("GameView", "timeTrial"));
            assertEquals(track, game.number("GameView", "trackIndex"));
            game.waitScreen(9);
            // The qualifying order, copied, becomes the race's starting order.
            byte[] qualifying = ((byte[]) game.get("Racer", "racerOrder")).clone();
            game.key(-7);
            game.waitScreen(3);
            game.key(-6);
            game.waitScreen(4);
            assertEquals(0, game.number("GameView", "timeTrial"));
            for (int i = 0; i < 6; i++) {
                assertEquals(qualifying[i], ((byte[]) game.get("Racer", "racerOrder"))[i]);
            }
            game.waitScreen(9);
            byte[] order = (byte[]) game.get("Racer", "racerOrder");
            // Only the first race shows bare points of 10, 8, 6, 5, 4 and 3; later races add to
            // them.
            if (track == 0) {
                int[] points = {10, 8, 6, 5, 4, 3};
                for (int place = 0; place < 6; place++) {
                    assertEquals(points[place], game.number(game.car(order[place]), "points"));
                }
            }
            game.key(-7);
            // After the standings, the game either shows the points or, on a new record, first
            // goes to screen state 1 for the ranking.
            Emulator.waitFor(() -> game.number("GameView", "showPoints") == 1
                    || game.number("GameView", "screenState") == 1);
            if (game.number("GameView", "screenState") == 1) {
                // a new record: the game offers the ranking first, declined here
                game.waitRanking(5);
                game.key(-7);
            }
            game.waitScreen(9);
            Emulator.waitFor(() -> game.number("GameView", "showPoints") == 1);
            game.key(-7);
            if (track < 2) {
                game.waitScreen(3);
                game.key(-6);
                game.waitScreen(5);
                game.key(-6);
                game.waitScreen(4);
            }
        }
        game.waitScreen(8);
        game.stopDriving();
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            sum += game.number(game.car(i), "points");
        }
        // Each race hands out 10 + 8 + 6 + 5 + 4 + 3 = 36 points, so three races give 108.
        assertEquals(3 * 36, sum);
        byte[] rank = (byte[]) game.get("Racer", "rankOrder");
        for (int place = 1; place < 6; place++) {
            assertTrue(game.number(game.car(rank[place - 1]), "points") >= game.number(game.car(rank[place]), "points"));
        }
        game.key(-6);
        game.waitScreen(1);
    }

    /**
     * A race frame draws the player's car (its palette colour, 0xee1111) where the car is: race
     * positions are view coordinates, and the view stands at (4, 40) on the screen. A steering key held
     * long keeps the game going; a soft key pauses, and quit leaves the race.
     */
    @Test
    public void theCarIsDrawnWhereItIsAHeldKeyKeepsTheRaceGoingAndASoftKeyPauses() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.startRace(1);
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 3);
        Object player = game.car(0);
        // screenX and screenY are view coordinates, and adding the view's (4, 40) screen offset
        // gives the screen pixel.
        int carX = game.number(player, "screenX") + 4;
        int carY = game.number(player, "screenY") + 40;
        assertEquals(0xee1111, Emulator.pixel(carX - 2, carY - 2));
        // The same point without the offset must not show the car, so the check fails if the
        // offset is dropped.
        assertNotEquals(0xee1111, Emulator.pixel(carX - 6, carY - 42));

        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 40);
        game.set("GameView", "frameMillis", 15L);
        game.hold(-3, 200);
        int heading = game.number(player, "heading");
        assertTrue(heading >= 0 && heading < 320);
        game.key(-7);
        assertNotEquals(0, game.number("GameView", "menuOpen"));
        // While the game is paused, four frames leave car 1's posY unchanged.
        int y = game.number(game.car(1), "posY");
        game.frames(4);
        assertEquals(y, game.number(game.car(1), "posY"));
        game.key(-6);
        assertEquals(0, game.number("GameView", "menuOpen"));
        assertEquals(4, game.number("GameView", "screenState"));
        // Hiding the game pauses it again.
        game.call(game.view(), "hideNotify");
        assertNotEquals(0, game.number("GameView", "menuOpen"));
        // From the pause menu, one step and a confirm quit the race to screen state 1.
        game.key(-2);
        game.key(-6);
        game.waitScreen(1);
        assertEquals(0, game.number("GameView", "menuOpen"));
    }
}
