/*
 * Runs the ranking upload from the menu against a local HTTP server that gives one fixed status
 * and body, and checks what the ranking screen shows for each reply. send starts the server, takes
 * the upload through ranking steps 5 and 7, and waits for httpState 3 or 6. A status of 0 stops
 * the server at once, so the connection fails. After each send, key -7 returns to subState 0, so
 * the next send starts from the menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import org.junit.Test;

/** How the ranking flow reads a reply, and what it shows when the send fails. */
public class RankingReplyTest {
    /** Sends a ranking from the menu through a server that answers status and body to anything. */
    Object send(Emulator game, int status, String body) throws Exception {
        HttpServer http = Emulator.serve(status, body, new ArrayList<>());
        if (status == 0) {
            http.stop(0);
        }
        Object view = game.view();
        game.call(view, "startRankingUpload");
        game.waitRanking(5);
        game.key(-6);
        game.waitRanking(7);
        game.key(-6);
        Emulator.waitFor(() -> game.number(view, "httpState") == 3 || game.number(view, "httpState") == 6);
        http.stop(0);
        return view;
    }

    @Test
    public void repliesAndFailures() throws Exception {
        Emulator game = Emulator.start(true).toMenu();
        // The reply lines end in \r\n. The first line is kept as statusText with its spaces, the
        // second is read as the time 83450, and the third, up to its \r, is shown as -PEPE-.
        Object view = send(game, 200, "   12\r\n83450\r\nPEPE\r");
        assertEquals("   12", game.get(view, "statusText"));
        assertEquals(83450, game.number(view, "rankTime"));
        assertEquals("-PEPE-", game.get(view, "detailText"));
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);

        // Text 111 is the message shown for a failed send.
        String networkError = (String) game.call(view, "text", (byte) 111, (byte) 0);
        // A reply without a name line counts as a failure.
        send(game, 200, "    1\r\n83450");
        assertEquals(3, game.number(view, "httpState"));
        assertEquals(networkError, game.get(view, "statusText"));
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);

        // 12345678901 lies beyond the int range, which tops out at 2147483647, and also counts as
        // a failure.
        send(game, 200, "    1\r\n12345678901\r\nPEPE\r");
        assertEquals(networkError, game.get(view, "statusText"));
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);

        // A status other than 200 shows text 61 and the status code.
        send(game, 500, "");
        assertEquals(game.call(view, "text", (byte) 61, (byte) 0), game.get(view, "statusText"));
        assertEquals("Codigo error: 500", game.get(view, "detailText"));
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);

        // With no server, the detail line shows text 112.
        send(game, 0, "");
        assertEquals(networkError, game.get(view, "statusText"));
        assertEquals(game.call(view, "text", (byte) 112, (byte) 0), game.get(view, "detailText"));
        game.key(-7);
        Emulator.waitFor(() -> game.number(view, "subState") == 0);
    }
}
