/*
 * Runs the game's online flows through WebServices, which each test starts and sets as the game's
 * proxy and which is stopped afterwards. The ranking test uploads a new 3-lap record, then a
 * slower time under another name, then cancels an upload, and reads the server's stored times
 * through sent. The other tests cover a locked track that asks the store and a subscription that
 * is refused, sent with a leading space in the name, or fails once the server is gone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.WebServices;

/** The game's web service flows, against the stand-in server as the game's HTTP proxy. */
public class WebTest {
    WebServices services;

    @Before
    public void startServices() throws Exception {
        services = new WebServices(0);
        Emulator.useProxy(services.port());
    }

    @After
    public void stopServices() {
        services.stop();
    }

    List<?> sent(String track) throws Exception {
        // rankings is private, a map from track key to the times stored for that track, so it is
        // read by reflection; a track with no times gives an empty list.
        java.lang.reflect.Field field = WebServices.class.getDeclaredField("rankings");
        field.setAccessible(true);
        List<?> times = (List<?>) ((Map<?, ?>) field.get(services)).get(track);
        return times == null ? new ArrayList<>() : times;
    }

    @Test
    public void aNewRecordAtThreeLapsGoesToTheRanking() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        System.arraycopy("ANONM".getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        game.startRace(1);
        game.driveToStandings();
        Object player = game.car(0);
        int total = game.number(player, "totalTime");
        Emulator.waitFor(() -> game.number("GameView", "frameCount") > 3);
        game.key(-7);
        Object view = game.view();
        game.waitRanking(5);
        game.key(-6);
        game.waitRanking(7);
        // These edit keys change the name to BMONM before it is sent.
        game.key(-2);
        game.key(-4);
        game.key(-1);
        game.key(-6);
        game.waitRanking(6);
        assertEquals("BMONM", new String((byte[]) game.get("MainClass", "userName")));
        // statusText is the place reached; detailText and rankTime give the first-placed entry, as
        // the second upload shows.
        assertEquals("    1", game.get(view, "statusText"));
        assertEquals("-BMONM-", game.get(view, "detailText"));
        assertEquals(total, game.number(view, "rankTime"));
        // The record reaches scoreTable[0][0] through the upload, since checkNewRecord alone
        // leaves that entry at 3 laps.
        Emulator.waitFor(() -> ((int[][]) game.get("MainClass", "scoreTable"))[0][0] == total);

        // A slower total under ZZ ZZ ranks second, and the reply still names BMONM with the first
        // time.
        game.set(player, "totalTime", total + 5000);
        System.arraycopy("ZZ ZZ".getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        game.call(view, "startRankingUpload");
        game.waitRanking(5);
        game.key(-6);
        game.waitRanking(7);
        game.key(-6);
        game.waitRanking(6);
        assertEquals("    2", game.get(view, "statusText"));
        assertEquals("-BMONM-", game.get(view, "detailText"));
        assertEquals(total, game.number(view, "rankTime"));
        // The server holds both times for track 0, the second with its name intact, space
        // included.
        assertEquals(2, sent("0").size());
        assertEquals("ZZ ZZ", ((Object[]) sent("0").get(1))[1]);

        // Leaving at step 5 sends nothing, so two times remain.
        game.call(view, "startRankingUpload");
        game.waitRanking(5);
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);
        assertEquals(2, sent("0").size());
    }

    @Test
    public void aLockedTrackAsksTheStoreAndStaysLocked() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        game.toTrackSelect(1);
        // From index 0, three presses reach track 3, the first closed one.
        game.key(-2);
        game.key(-2);
        game.key(-2);
        game.key(-6);
        Object view = game.view();
        // The store request ends in httpState 4 with text 110; after going back, level stays 1 and
        // track 3 stays closed.
        Emulator.waitFor(() -> game.number(view, "httpState") == 4);
        assertEquals(game.call(view, "text", (byte) 110, (byte) 0), game.get(view, "statusText"));
        game.key(-7);
        game.waitScreen(3);
        assertEquals(1, game.number("MainClass", "level"));
        assertEquals(false, game.call(view, "isTrackOpen", (byte) 3));
    }

    @Test
    public void theSubscriptionIsRefusedAndTheGameGoesBack() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        System.arraycopy("ANONM".getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        game.pick(1);
        game.pick(1);
        Object view = game.view();
        assertEquals(4, game.number(view, "subState"));
        game.key(-2);
        game.key(-6);
        // The refusal shows text 61, and the game then returns to menu 0 by itself, without a key.
        Emulator.waitFor(() -> game.number(view, "subState") == 7 && game.number(view, "httpState") == 6);
        assertEquals(game.call(view, "text", (byte) 61, (byte) 0), game.get(view, "statusText"));
        game.set("GameView", "frameMillis", 10L);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);
        assertEquals(0, game.number(view, "menuId"));
        // The edited name BNONM is kept as nickname even though the subscription failed, and a
        // second start reads both fields back from storage.
        assertEquals(0, game.number(game.get("MainClass", "instance"), "subscribed"));
        assertEquals("BNONM", game.get("MainClass", "nickname"));

        Emulator again = Emulator.start();
        assertEquals(0, again.number(again.get("MainClass", "instance"), "subscribed"));
        assertEquals("BNONM", again.get("MainClass", "nickname"));
    }

    @Test
    public void theSubscriptionSendsANameWithASpaceWholeAndShowsANetworkError() throws Exception {
        List<String> queries = new ArrayList<>();
        // This local server answers 200 with body 0 and records each query string it receives.
        HttpServer http = Emulator.serve(200, "0", queries);
        Emulator game = Emulator.start(true).toMenu();
        System.arraycopy("ANONM".getBytes(), 0, (byte[]) game.get("MainClass", "userName"), 0, 5);
        Object view = game.view();
        game.set("GameView", "frameMillis", 10L);
        game.pick(1);
        game.pick(1);
        game.key(-1);
        game.key(-6);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);
        http.stop(0);
        // The name " NONM" must be sent as is, leading space included, at the end of the query.
        assertTrue(queries.get(0), queries.get(0).endsWith("&n= NONM&d=30"));

        // With the server stopped, this try fails and shows texts 111 and 112, as in
        // RankingReplyTest, before returning to menu 0.
        game.pick(1);
        game.pick(1);
        game.key(-6);
        Emulator.waitFor(() -> game.number(view, "subState") == 7 && game.number(view, "httpState") == 6);
        assertEquals(game.call(view, "text", (byte) 111, (byte) 0), game.get(view, "statusText"));
        assertEquals(game.call(view, "text", (byte) 112, (byte) 0), game.get(view, "detailText"));
        Emulator.waitFor(() -> game.number(view, "subState") == 0);
        assertEquals(0, game.number(view, "menuId"));
    }
}
