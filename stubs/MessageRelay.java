/*
 * Stand-in for the message relay (the SMS and push notification gateway behind
 * net.raltaza.keycloak.tokencode.relay). It is not the real gateway: it keeps what it delivers in
 * memory, per address, and gives it back to a reader, which is how a test or a person reads an SMS.
 *
 * Run: java stubs/MessageRelay.java <port> [seed file]   (the code reaches it through RELAY_API_HOST)
 *   POST /messages            {"to":..., "mediaType":"SMS"|"PUSH_NOTIFICATION", "title":..., "body":..., ...}
 *                             SMS needs a 10- or 11-digit address; push needs a registered device.
 *   GET  /messages/{address}  what was delivered to the address, oldest first, as a JSON array
 *   POST /devices/{address}   registers a push device for the address (a user id)
 * Seed: MessageRelay.txt beside this file, one address with a device per line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageRelay {
    static final Map<String, List<String>> delivered = new ConcurrentHashMap<>();
    static final Set<String> devices = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/MessageRelay.txt");
        for (String line : Files.readAllLines(seed)) {
            if (!line.isBlank() && !line.startsWith("#")) devices.add(line.trim());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/messages", MessageRelay::messages);
        server.createContext("/devices/", exchange -> {
            devices.add(exchange.getRequestURI().getPath().substring("/devices/".length()));
            reply(exchange, 201, "{\"registered\":true}");
        });
        server.start();
        System.out.println("Message relay stand-in on port " + args[0]);
    }

    static void messages(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/messages/")) {
            List<String> messages = delivered.getOrDefault(path.substring("/messages/".length()), List.of());
            reply(exchange, 200, "[" + String.join(",", messages) + "]");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"method_not_allowed\"}");
            return;
        }
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String to = field(json, "to");
        String mediaType = field(json, "mediaType");
        if (to == null || mediaType == null) {
            reply(exchange, 400, "{\"error\":\"to and mediaType are necessary\"}");
        } else if ("SMS".equals(mediaType) && !to.matches("\\d{10,11}")) {
            reply(exchange, 400, "{\"error\":\"not a phone number\"}");
        } else if ("PUSH_NOTIFICATION".equals(mediaType) && !devices.contains(to)) {
            reply(exchange, 404, "{\"error\":\"no device\"}");
        } else if (!"SMS".equals(mediaType) && !"PUSH_NOTIFICATION".equals(mediaType)) {
            reply(exchange, 400, "{\"error\":\"unknown media type\"}");
        } else {
            delivered.computeIfAbsent(to, key -> new ArrayList<>()).add(json);
            System.out.println("Delivered " + mediaType + " to " + to + ": " + field(json, "body"));
            reply(exchange, 200, "{\"delivered\":true}");
        }
    }

    /** The string or scalar value of a top-level key of a JSON object, or null; nested keys are skipped. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        do {
            if (!m.find()) return null;
        } while (depth(json, m.start()) != 1);
        if ("null".equals(m.group(1))) return null;
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    /** How deep in objects and arrays a position of JSON text is, or -1 inside a string. */
    static int depth(String json, int end) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < end; i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
        }
        return inString ? -1 : depth;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
