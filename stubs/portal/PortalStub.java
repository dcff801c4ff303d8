// Stand-in for the portal at portal.example, which can't be had here: it serves only
// POST /offline_clock.php, the call that OfflineClockManager makes. Run: java stubs/portal/PortalStub.java PORT
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStub {
    // Every clock accepted so far, in the order it came.
    public static final List<Map<String, String>> CLOCKS = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/offline_clock.php", PortalStub::offlineClock);
        server.start();
        return server;
    }

    private static void offlineClock(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String secret = form.get("secret_code");
            if (secret == null || secret.isEmpty()) {
                status = 400;
            } else {
                form.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
                CLOCKS.add(form);
                System.out.println("offline clock " + form);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("portal stand-in on http://127.0.0.1:" + args[0]);
    }
}
