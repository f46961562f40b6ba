/*
 * Stand-in for the game's web services, which can't be had: the store (paid.php, addon.php,
 * tracks.php), the ranking (ranking.php) and the subscription service (mvc/FA?o=alta). The game
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the absolute
 * URLs it sends name the real hosts but only come here. The ranking ranks for real; the store and the
 * subscription always answer unpaid.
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
