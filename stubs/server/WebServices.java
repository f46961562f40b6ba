/*
 * Stand-in for the game's web services, which can't be had: the store (paid.php, addon.php,
 * tracks.php), the ranking (ranking.php), the subscription service (mvc/FA?o=alta) and the online
 * game service (mvc/FA, the other values of o). The game reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the absolute URLs it sends name the real
 * hosts but only come here. The ranking ranks for real; the store and the subscription always answer
 * unpaid. The online service is a plain relay: games by name of up to four players, whose states,
 * track choices, start and car states it hands from each player to the others.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServices {
    private final HttpServer http;
    /** Per track, the times sent so far with their names. */
    private final Map<String, List<Object[]>> rankings = new HashMap<>();

    public WebServices(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String reply;
        if (path.endsWith("/ranking.php")) {
            reply = rank(query.get("track"), Integer.parseInt(query.get("total_time")), query.get("username"));
        } else if (path.endsWith("/paid.php") || path.endsWith("/addon.php") || path.endsWith("/tracks.php")) {
            reply = "N";
        } else if (path.endsWith("/mvc/FA") && "alta".equals(query.get("o"))) {
            reply = "0";
        } else if (path.endsWith("/mvc/FA")) {
            reply = relay(query, exchange.getRequestBody().read());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The place of the time just sent (5 characters), the best time and its name, as the game reads. */
    synchronized String rank(String track, int time, String name) {
        List<Object[]> times = rankings.computeIfAbsent(track, t -> new ArrayList<>());
        times.add(new Object[] {time, name});
        int place = 1;
        Object[] best = times.get(0);
        for (Object[] entry : times) {
            if ((Integer) entry[0] < time) {
                place++;
            }
            if ((Integer) entry[0] < (Integer) best[0]) {
                best = entry;
            }
        }
        return String.format("%5d\r\n%d\r\n%s\r", place, best[0], best[1]);
    }

    /** One online game: four seats, each a player's id, name, state, score, track, level and car. */
    static class Game {
        boolean locked;
        String start;
        final int[] ids = new int[4];
        final String[] names = new String[4];
        final String[] states = new String[4];
        final String[] cars = new String[4];
        final boolean[] invited = new boolean[4];
    }

    private final Map<String, Game> games = new HashMap<>();
    private int lastId;

    synchronized String relay(Map<String, String> query, int body) {
        String op = query.get("o");
        String name = query.get("h");
        Game game = name == null ? null : games.get(name);
        if ("crear".equals(op)) {
            if (game != null) {
                return "X";
            }
            game = new Game();
            games.put(name, game);
            return Integer.toString(seat(game, 0, query.get("n")));
        }
        if ("buscar".equals(op)) {
            for (Map.Entry<String, Game> entry : games.entrySet()) {
                if ((name == null || entry.getKey().equals(name)) && !entry.getValue().locked
                        && free(entry.getValue()) >= 0) {
                    return entry.getKey();
                }
            }
            return "-";
        }
        if (game == null) {
            return "X";
        }
        if ("unir".equals(op)) {
            int slot = game.locked ? -1 : free(game);
            return slot < 0 ? "X" : slot + " " + seat(game, slot, query.get("n"));
        }
        int slot = -1;
        for (int i = 0; i < 4; i++) {
            if (game.names[i] != null && Integer.toString(game.ids[i]).equals(query.get("id"))) {
                slot = i;
            }
        }
        if (slot < 0) {
            return "X";
        }
        if ("salir".equals(op)) {
            game.names[slot] = null;
            if (slot == 0) {
                games.remove(name);
            }
            return "OK";
        }
        if ("canal".equals(op) && "1".equals(query.get("c"))) {
            return "OK";
        }
        if ("estado".equals(op)) {
            if ("10".equals(query.get("s"))) {
                for (int i = 0; i < 4; i++) {
                    game.invited[i] = i != slot && game.names[i] != null;
                }
            } else {
                game.states[slot] = query.get("s") + " " + query.get("p") + " " + query.get("t") + " "
                        + query.get("l");
            }
            if (query.containsKey("x")) {
                game.cars[slot] = game.ids[slot] + " " + query.get("x") + " " + query.get("y") + " " + query.get("a")
                        + " " + query.get("v") + " " + query.get("g") + " " + query.get("f") + " " + query.get("T");
            }
        } else if ("ronda".equals(op)) {
            game.start = null;
            game.locked = false;
            for (int i = 0; i < 4; i++) {
                game.cars[i] = null;
            }
        } else if ("bloquear".equals(op)) {
            game.locked = true;
        } else if ("resultado".equals(op)) {
            game.start = query.get("d") + " " + query.get("t") + " " + query.get("r");
        }
        return snapshot(game, slot);
    }

    static int free(Game game) {
        for (int i = 0; i < 4; i++) {
            if (game.names[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Seats a player and gives back a new id; names travel as NAME_id, spaces as +. */
    int seat(Game game, int slot, String player) {
        game.ids[slot] = ++lastId;
        game.names[slot] = player.replace(' ', '+') + "_" + lastId;
        game.states[slot] = "2 0 0 0";
        game.cars[slot] = null;
        return lastId;
    }

    /** The game as one player sees it: every seat, the start once set, the other cars, a newcomer. */
    static String snapshot(Game game, int slot) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (game.names[i] != null) {
                text.append("P ").append(i).append(' ').append(game.ids[i]).append(' ').append(game.names[i])
                        .append(' ').append(game.states[i]).append('\n');
            }
        }
        if (game.start != null) {
            text.append("R ").append(game.start).append('\n');
        }
        for (int i = 0; i < 4; i++) {
            if (i != slot && game.names[i] != null && game.cars[i] != null) {
                text.append("C ").append(game.cars[i]).append('\n');
            }
        }
        if (game.invited[slot]) {
            game.invited[slot] = false;
            text.append("I\n");
        }
        return text.toString();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        WebServices services = new WebServices(Integer.parseInt(args[0]));
        System.out.println("web services stand-in on 127.0.0.1:" + services.port());
    }
}
