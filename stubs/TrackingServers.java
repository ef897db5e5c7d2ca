// Stand-in for the tracking portal and resolver servers that Bgent talks to, for trying Test here.
// Run: java stubs/TrackingServers.java PORT, then set Bgent's portal to http://localhost:PORT/agent.
// The portal (/agent/<code>/<code>) names this server's /resolver, which keeps saves in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServers {

    // FullCode -> FieldName -> saved Data
    private static final Map<String, Map<String, List<String>>> saved = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/agent/", TrackingServers::portal);
        server.createContext("/resolver", TrackingServers::resolver);
        server.start();
        System.out.println("tracking portal and resolver on port " + args[0]);
    }

    private static void portal(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String code = params.get("AuthenticationCode");
        if (code == null || code.isEmpty())
            reply(ex, "{\"success\":false,\"message\":\"AuthenticationCode is empty\"}");
        else
            reply(ex, "{\"success\":true,\"data\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/resolver\"}");
    }

    private static synchronized void resolver(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String fullCode = params.get("FullCode");
        String data = params.get("Data");
        if (data == null) {
            reply(ex, "{\"success\":true,\"data\":" + saved.containsKey(fullCode) + "}");
            return;
        }
        List<String> values = saved.computeIfAbsent(fullCode, k -> new HashMap<>())
                .computeIfAbsent(params.get("FieldName"), k -> new ArrayList<>());
        if ("1".equals(params.get("SaveMode")))
            values.clear();
        values.add(data);
        System.out.println("saved " + fullCode + " " + params.get("FieldName") + ": " + values);
        reply(ex, "{\"success\":true}");
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
