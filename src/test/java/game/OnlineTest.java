/*
 * Each test gets its own WebServices, and the game's HTTP reaches it through the proxy settings.
 * Some tests feed snapshot text to Session.apply by hand; the others run game.SecondPlayer in
 * another JVM and follow it through the lines it prints. heard consumes those lines in order, so a
 * test awaits LOBBY, SELECT, RACE, STANDINGS and MENU in the order the second player reaches them.
 * The After method kills that process and stops the services.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.WebServices;

/**
 * Online races between this test's game, the host, and a second game in another JVM, through the
 * stand-in's relay. The subscription is set by the tests alone.
 */
public class OnlineTest {
    WebServices services;
    Process second;
    /**
     * Lines the second player printed, without their SECOND prefix, filled by the reader thread
     * and drained by heard.
     */
    final BlockingQueue<String> said = new LinkedBlockingQueue<>();

    @Before
    public void startServices() throws Exception {
        services = new WebServices(0);
        Emulator.useProxy(services.port());
    }

    @After
    public void stop() {
        if (second != null) {
            second.destroyForcibly();
        }
        services.stop();
    }

    void startSecond(String join, String name) throws Exception {
        String classpath = System.getProperty("java.class.path");
        // Same classpath, told the services' port, how to join (by name or any open game) and its
        // name; stderr is merged so one reader drains both streams.
        second = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647",
                "-cp", classpath, "game.SecondPlayer", Integer.toString(services.port()), join, name)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.startsWith("SECOND ")) {
                        // Keeps only lines starting with SECOND and strips those seven characters;
                        // anything else the process prints is dropped.
                        said.add(line.substring(7));
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    String heard(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + Emulator.LIMIT;
        while (System.currentTimeMillis() < end) {
            // Lines that don't match are discarded, not put back, so a message that arrives before
            // the awaited one is lost to later calls.
            String line = said.poll(1, TimeUnit.SECONDS);
            if (line != null && line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("the second player did not say " + start);
    }

    /** The host's game from the start to the lobby of a game named AAAAA. */
    Emulator host(String name) throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        // Overwrites the first five bytes of the user name, so name must be at least five bytes
        // long.
        System.arraycopy(name.getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        // Marks the phone subscribed; without it online play is refused, as
        // withoutASubscriptionOnlineIsRefused shows.
        game.set(game.get("MainClass", "instance"), "subscribed", (byte) 1);
        game.pick(1);
        game.pick(1);
        game.key(-6);
        Emulator.waitFor(() -> game.number(game.view(), "menuId") == 4);
        game.pick(0);
        game.key(-6);
        // subState 6 is the lobby; the host flag then confirms this phone created the game.
        Emulator.waitFor(() -> game.number(game.view(), "subState") == 6);
        assertTrue((Boolean) game.get("Session", "host"));
        return game;
    }

    /** The start the host handed the relay: "delay track ids". */
    String startOnTheService() throws Exception {
        java.lang.reflect.Field field = WebServices.class.getDeclaredField("games");
        field.setAccessible(true);
        Object game = ((java.util.Map<?, ?>) field.get(services)).get("AAAAA");
        java.lang.reflect.Field start = game.getClass().getDeclaredField("start");
        start.setAccessible(true);
        return (String) start.get(game);
    }

    /** Once the second player is in the lobby: the host starts, both pick a track, the race begins. */
    void toRace(Emulator game) throws Exception {
        heard("LOBBY");
        // Waits until seat 1 reaches state 2 before the host's select key starts the game.
        Emulator.waitFor(() -> ((byte[]) game.get("Session", "playerStates"))[1] == 2);
        game.key(-6);
        game.waitScreen(3);
        heard("SELECT");
        // Lets the track select screen run a few frames before the key, as Emulator.startRace
        // does.
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 2);
        game.key(-6);
        game.waitScreen(4);
    }

    @Test
    public void snapshotsSeatTheOtherCarsAndDropPlayersWhoLeft() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.startRace(1);
        game.key(-7);
        // Seats this phone by hand as id 9, index 1 of the ranking, among three racers.
        game.set("Session", "rankIds", new short[] {5, 9, 7, 0});
        game.set("Session", "myIndex", (short) 1);
        game.set("Racer", "racerCount", (byte) 3);
        game.set("Session", "currentPlayer", 1);
        game.set("Session", "playerStates", new byte[] {2, 2, 2, 2});
        Object session = game.type("Session").getDeclaredConstructor().newInstance();
        // Car 0 is the player's own; the other ids fill the remaining seats in ranking order, so
        // id 5 takes car 1 and id 7 car 2. Positions arrive in whole units and are kept shifted
        // left 16 bits.
        game.call(session, "apply", "P 0 5 ANA_5 5 40 1 1\nP 1 9 YO_9 5 30 1 1\nC 7 100 200 40 0 2 0 0\n"
                + "C 5 300 400 120 0 3 1 99000\nI\n");
        assertEquals(300 << 16, game.number(game.car(1), "posX"));
        assertEquals(3, game.number(game.car(1), "lap"));
        assertEquals(99000, game.number(game.car(1), "totalTime"));
        assertEquals(100 << 16, game.number(game.car(2), "posX"));
        assertEquals(200 << 16, game.number(game.car(2), "posY"));
        byte[] states = (byte[]) game.get("Session", "playerStates");
        // Seat 0 takes state 5 from its P line, seat 1 (this phone) keeps its 2, and seats with no
        // P line, id 7 included though its car got a C line, drop to 0.
        assertEquals("[5, 2, 0, 0]", java.util.Arrays.toString(states));
        assertEquals("ANA_5", ((String[]) game.get("Session", "names"))[0]);
        assertEquals(1, game.number("Session", "inviteFlag"));
        assertEquals(40, ((short[]) game.get("Session", "roundTrips"))[0]);

        // the player who left (id 7, seat 2) keeps no one from the standings once the others finished
        game.set(game.car(0), "finishState", (byte) 1);
        game.set(game.car(1), "finishState", (byte) 1);
        game.set(game.car(2), "finishState", (byte) 0);
        game.set("Racer", "countdown", 20);
        // In phase 4 with the countdown set, a snapshot whose P lines omit id 7 must take receive,
        // run on the event thread, to the standings (screen 9).
        game.set("Session", "phase", (byte) 4);
        game.set(session, "snapshot", "P 0 5 ANA_5 5 40 1 1\nP 1 9 YO_9 5 30 1 1\n");
        game.betweenFrames(() -> game.call(session, "receive"));
        assertEquals(9, game.number("GameView", "screenState"));
    }

    /**
     * After a practice, a phone that joined a game and chose its track starts the race from the host's
     * R line, though the reply goes on after it; the cars of that race collide.
     */
    @Test
    public void aJoinedRaceAfterAPracticeStartsFromTheHostsLineAndItsCarsCollide() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.toTrackSelect(0);
        game.key(-7);
        game.waitScreen(1);
        game.pick(1);
        game.pick(1);
        Object session = game.get(game.view(), "session");
        game.set("Session", "hostName", "ANA");
        game.set("Session", "currentPlayer", 1);
        game.set("Session", "playerStates", new byte[] {0, 7, 0, 0});
        game.set("Session", "roundTrips", new short[] {0, 1000, 0, 0});
        game.set("GameView", "online", true);
        game.betweenFrames(() -> game.call(session, "apply", "P 0 5 ANA_5 7 40 2 1\nP 1 9 YO_9 7 0 2 1\n"
                + "P 2 7 LUIS_7 7 30 2 1\nR 0 2 5,9,7\nC 5 100 200 40 0 2 0 0\nI\n"));
        assertEquals(4, game.number("GameView", "screenState"));
        assertEquals(2, game.number("GameView", "trackIndex"));
        assertEquals(3, game.number("Racer", "racerCount"));
        // id 9 is second in the R line, so this phone becomes index 1.
        assertEquals(1, game.number("Session", "myIndex"));
        assertEquals("[5, 9, 7, 0]", java.util.Arrays.toString((short[]) game.get("Session", "rankIds")));
        assertEquals(1, game.number("Session", "inviteFlag"));

        int[] speeds = game.betweenFrames(() -> {
            Object car = game.car(0);
            Object other = game.car(1);
            game.set(other, "posX", game.number(car, "posX") + (6 << 16));
            game.set(other, "posY", game.number(car, "posY"));
            // Car 1 sits six units right of the player's car, and car 2 is moved 400 units away so
            // only those two touch.
            game.set(game.car(2), "posX", game.number(car, "posX") + (400 << 16));
            game.set(car, "speed", 3000);
            game.set(other, "speed", 3000);
            game.call(car, "collide");
            return new int[] {game.number(car, "speed"), game.number(other, "speed")};
        });
        // Both cars at 3000 leave the collision at 2250, three quarters of their speed.
        assertEquals("[2250, 2250]", java.util.Arrays.toString(speeds));
    }

    @Test
    public void withoutASubscriptionOnlineIsRefused() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.pick(1);
        game.pick(1);
        game.key(-6);
        Object view = game.view();
        // subState 7 with httpState 6 shows the answer to the refused request; the game stays
        // offline.
        Emulator.waitFor(() -> game.number(view, "subState") == 7 && game.number(view, "httpState") == 6);
        assertEquals(false, game.get("GameView", "online"));
        assertEquals(0, game.number(game.get("MainClass", "instance"), "subscribed"));
    }

    @Test
    public void twoPlayersJoinByNameRaceEachOtherAndLeave() throws Exception {
        Emulator game = host("PEPEA");
        startSecond("name", "JUANA");
        toRace(game);
        String[] names = (String[]) game.get("Session", "names");
        // The names carry a suffix after an underscore, so only their starts are checked.
        assertTrue(names[0].startsWith("PEPEA_"));
        assertTrue(names[1].startsWith("JUANA_"));
        heard("RACE");
        assertEquals(2, game.number("Racer", "racerCount"));
        short[] trips = (short[]) game.get("Session", "roundTrips");
        // The start delay the host sent is the sum of both round trips: with trips of 40 and 30
        // the start string begins "70 ".
        assertEquals((trips[0] + trips[1]) + " ", startOnTheService().substring(0, Integer.toString(trips[0] + trips[1]).length() + 1));
        assertEquals(game.number("GameView", "trackIndex"), ((byte[]) game.get("Session", "playerTracks"))[0]);
        game.set("GameView", "frameMillis", 15L);
        game.drive();
        Emulator.waitFor(() -> game.number(game.car(1), "speed") > 0);
        int y = game.number(game.car(1), "posY");
        // Car 1 is the second player; a change of its Y position shows its moves reach this phone.
        Emulator.waitFor(() -> game.number(game.car(1), "posY") != y);
        game.waitScreen(9);
        game.stopDriving();
        String standings = heard("STANDINGS");
        assertTrue(standings, standings.contains("PEPEA=") && standings.contains("JUANA="));
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 3);
        for (int place = 0; place < 2; place++) {
            // racerOrder maps each place to a car slot; both phones must report the same name and
            // total time for it.
            byte slot = ((byte[]) game.get("Racer", "racerOrder"))[place];
            String name = (String) game.call(game.view(), "playerName", slot);
            assertTrue(standings.contains(name + "=" + game.number(game.car(slot), "totalTime")));
        }
        game.key(-7);
        game.waitScreen(3);
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 2);
        game.key(-7);
        game.waitScreen(1);
        // The second player reports MENU once it too is back at its menu.
        heard("MENU");
        assertEquals(false, game.get("GameView", "online"));
    }

    @Test
    public void anyOpenGameCanBeJoinedAndAStoppedServerEndsTheRace() throws Exception {
        Emulator game = host("PEPEA");
        startSecond("any", "LUISA");
        toRace(game);
        assertTrue(((String[]) game.get("Session", "names"))[1].startsWith("LUISA_"));
        // Thirty frames make sure the race is under way before the services stop.
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 30);
        services.stop();
        // With no server, rankState 2 marks the failed exchange, and the game leaves the race for
        // the menu, offline.
        Emulator.waitFor(() -> game.number("GameView", "rankState") == 2);
        game.waitScreen(1);
        assertEquals(false, game.get("GameView", "online"));
        assertNotEquals(4, game.number("GameView", "screenState"));
    }
}
