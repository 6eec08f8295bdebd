// Stand-in for the app's server (MarleyApiClient's BASE_URL), which can't be had here: a small
// JDK-only program that serves the calls the app makes, each answer computed from the request.
// Start from the project's root: java stubs/server/MarleyServer.java PORT (users: users.txt beside it)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarleyServer {
    private static final Map<String, String[]> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    private static final List<String> FIXES = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (String line : Files.readAllLines(Path.of("stubs/server/users.txt"))) {
            String[] user = line.split(":");
            if (user.length == 3 && !line.startsWith("#")) {
                USERS.put(user[0], user);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MarleyServer::handle);
        server.start();
        System.out.println("Marley server stand-in on http://127.0.0.1:" + port + "/marley");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/marley", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }
        if (path.equals("/api/login")) {
            String[] user = USERS.get(String.valueOf(field(body, "name")));
            if (user == null || !user[1].equals(field(body, "password"))) {
                reply(exchange, 401, "{\"error\":\"Wrong name or password\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, user);
            reply(exchange, 200, "{\"token\":\"" + token + "\",\"person_id\":\"" + user[2]
                    + "\",\"name\":\"" + user[0] + "\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] user = auth == null ? null : TOKENS.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            reply(exchange, 401, "{\"error\":\"Not signed in\"}");
            return;
        }
        switch (path) {
            case "/api/chat":
                reply(exchange, 200, "{\"response\":\"" + json(user[0] + ", you said: "
                        + field(body, "message")) + "\"}");
                break;
            case "/api/tts":
                String text = String.valueOf(field(body, "text"));
                reply(exchange, 200, "{\"audio_url\":\"http://127.0.0.1:" + exchange.getLocalAddress().getPort()
                        + "/marley/audio/" + Integer.toHexString(text.hashCode()) + ".wav\"}");
                break;
            case "/api/location":
                String fix = "person " + field(body, "person_id") + " at " + field(body, "latitude") + ","
                        + field(body, "longitude") + " accuracy " + field(body, "accuracy") + " m, time " + field(body, "time");
                FIXES.add(fix);
                System.out.println("Fix " + FIXES.size() + ": " + fix);
                reply(exchange, 200, "{\"received\":" + FIXES.size() + "}");
                break;
            default:
                reply(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    /** The value of a top-level string or number field of a flat JSON object, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE+]+)").matcher(body);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(1);
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
