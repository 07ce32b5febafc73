/*
 * STAND-IN for the pool-control server, which can't be had here. A small HTTP server on this
 * machine that answers the app's calls (index.php?controller=app_...): it reads its users, their
 * vasos and notifications from a data file (stubs/server-data.json), checks login and password,
 * opens a session (a cookie), refuses the other calls without one, and keeps and prints each form
 * and push token it receives.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.PoolControlServer -Dexec.args="8085"
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PoolControlServer {
    private static final String SESSION_COOKIE = "SESSION";

    private final HttpServer m_server;
    private final JsonArray m_users;
    private final Map<String, JsonObject> m_sessions = new ConcurrentHashMap<>();
    private final List<JsonObject> m_forms = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Map<String, String> m_pushTokens = new ConcurrentHashMap<>();

    public PoolControlServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            m_users = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("users");
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/index.php", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        PoolControlServer server = new PoolControlServer(port, args.length > 1 ? args[1] : "stubs/server-data.json");
        server.start();
        System.out.println("Server stand-in on " + server.getUrl());
    }

    public void start() {
        m_server.start();
    }

    public void stop() {
        m_server.stop(0);
    }

    /** The address that the app's autocontrol.server setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    /** The user's data as the data file gives it; changes show in later answers. */
    public JsonObject getUser(String login) {
        return userWith("login", login);
    }

    public List<JsonObject> getForms() {
        return m_forms;
    }

    public Map<String, String> getPushTokens() {
        return m_pushTokens;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseParams(exchange.getRequestURI().getRawQuery());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String controller = String.valueOf(query.get("controller"));
        JsonObject answer;
        if (controller.equals("app_login")) {
            answer = login(exchange, parseParams(body));
        } else {
            JsonObject user = m_sessions.get(sessionOf(exchange));
            if (user == null) {
                answer = failure("Sesión no iniciada");
            } else if (controller.equals("app_form")) {
                answer = receiveForm(user, JsonParser.parseString(body).getAsJsonObject());
            } else if (controller.equals("app_push_token")) {
                Map<String, String> params = parseParams(body);
                m_pushTokens.put(params.get("usuario_id"), params.get("token"));
                System.out.println("push token for user " + params.get("usuario_id") + ": " + params.get("token"));
                answer = success();
            } else if (controller.equals("app_notifications")) {
                JsonObject owner = userWith("usuario_id", parseParams(body).get("usuario_id"));
                answer = success();
                answer.add("results", owner != null ? owner.get("notificaciones") : new JsonArray());
            } else {
                answer = null;
            }
        }
        byte[] bytes = answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject login(HttpExchange exchange, Map<String, String> params) {
        JsonObject user = getUser(String.valueOf(params.get("login")));
        if (user == null || !user.get("password").getAsString().equals(params.get("password"))) {
            return failure("Usuario o contraseña incorrectos");
        }
        String session = UUID.randomUUID().toString();
        m_sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        JsonObject answer = user.deepCopy();
        answer.remove("password");
        answer.remove("notificaciones");
        answer.addProperty("success", true);
        return answer;
    }

    private JsonObject receiveForm(JsonObject user, JsonObject form) {
        m_forms.add(form);
        StringBuilder line = new StringBuilder("form from " + user.get("login").getAsString()
                + ": fecha=" + form.get("fecha").getAsString() + ", vaso=" + form.get("vaso").getAsString()
                + ", punto_toma=" + form.get("punto_toma"));
        for (JsonElement value : form.getAsJsonArray("valueList")) {
            JsonObject item = value.getAsJsonObject();
            line.append(", ").append(item.get("cod_medicion").getAsString()).append('=').append(item.get("valueParameter"));
        }
        System.out.println(line);
        return success();
    }

    private JsonObject userWith(String field, String value) {
        for (JsonElement user : m_users) {
            if (user.getAsJsonObject().get(field).getAsString().equals(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }
}
