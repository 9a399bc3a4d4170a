// Stand-in for the project's own server (not its code): a small HTTP server on 127.0.0.1 for tests
// and the start driver. It checks sign-in tokens as the Google sign-in stand-in
// (com.google.android.gms.auth.GoogleAuthUtil) makes them and answers a user id per account, keeps
// push ids and feedback, stores uploaded animations and serves them at a share link, and checks
// render requests (nothing is rendered). Everything is kept in memory.
package projectserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProjectServer {

    /** The scopes a token must grant: the server learns who the user is from them. */
    private static final String[] REQUIRED_SCOPES = {
            "https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/userinfo.email"};
    private static final int MAX_BODY = 8 * 1024 * 1024;
    private static final int MAX_ENTRIES = 1000;

    private final HttpServer http;
    private final Map<String, String> userIds = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> pushIds = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final List<JSONObject> renderRequests = new ArrayList<>();

    private ProjectServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 on a free port; requests are handled one at a time. */
    public static ProjectServer start() throws IOException {
        final ProjectServer server = new ProjectServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16));
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        server.http.start();
        return server;
    }

    /** The base address, with a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The sign-in tokens sent to the server, taken or refused. */
    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    public synchronized List<String> pushIds() {
        return new ArrayList<>(pushIds);
    }

    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<JSONObject> renderRequests() {
        return new ArrayList<>(renderRequests);
    }

    /** The user id given to the account, or null when it never signed in. */
    public synchronized String userId(String account) {
        return userIds.get(account);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/share/")) {
                JSONObject upload;
                synchronized (this) {
                    upload = uploads.get(path.substring("/share/".length()));
                }
                answer(exchange, upload == null ? 404 : 200, upload == null ? new JSONObject().put("error", "not found") : upload);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, new JSONObject().put("error", "method not allowed"));
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            if (body == null) {
                answer(exchange, 413, new JSONObject().put("error", "too large"));
                return;
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                if (path.equals("/auth")) {
                    if (tokens.size() < MAX_ENTRIES) {
                        tokens.add(request.optString("token"));
                    }
                    String account = checkToken(request.optString("token"));
                    if (account == null) {
                        answer(exchange, 401, new JSONObject().put("error", "token refused"));
                        return;
                    }
                    if (!userIds.containsKey(account) && userIds.size() < MAX_ENTRIES) {
                        userIds.put(account, UUID.randomUUID().toString());
                    }
                    answer(exchange, userIds.containsKey(account) ? 200 : 503, new JSONObject().put("user_id", userIds.get(account)));
                } else if (path.equals("/gcm")) {
                    String id = request.optString("registration_id");
                    boolean ok = !id.isEmpty() && pushIds.size() < MAX_ENTRIES;
                    if (ok) {
                        pushIds.add(id);
                    }
                    answer(exchange, ok ? 200 : 400, new JSONObject().put("result", ok ? "ok" : "error"));
                } else if (path.equals("/feedback")) {
                    boolean ok = !request.optString("feedback").trim().isEmpty() && feedback.size() < MAX_ENTRIES;
                    if (ok) {
                        feedback.add(request);
                    }
                    answer(exchange, ok ? 200 : 400, new JSONObject().put("result", ok ? "ok" : "error"));
                } else if (path.equals("/upload")) {
                    boolean ok = userIds.containsValue(request.optString("user_id")) && decodes(request.optString("data"))
                            && uploads.size() < MAX_ENTRIES;
                    JSONObject reply = new JSONObject().put("result", ok ? "ok" : "error");
                    if (ok) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        uploads.put(id, new JSONObject().put("name", request.optString("name")).put("data", request.getString("data")));
                        reply.put("share_link", url() + "share/" + id);
                    }
                    answer(exchange, ok ? 200 : 400, reply);
                } else if (path.equals("/render")) {
                    boolean ok = userIds.containsValue(request.optString("user_id")) && decodes(request.optString("data"))
                            && request.optInt("width") > 0 && request.optInt("height") > 0 && renderRequests.size() < MAX_ENTRIES;
                    if (ok) {
                        renderRequests.add(request);
                    }
                    answer(exchange, ok ? 200 : 400, new JSONObject().put("success", ok));
                } else {
                    answer(exchange, 404, new JSONObject().put("error", "not found"));
                }
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers the account a token was made for, or null when the token is malformed, foreign, or
     * does not grant the scopes the server needs.
     */
    private static String checkToken(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 4 || !parts[0].equals("standin-oauth2") || parts[3].isEmpty()) {
            return null;
        }
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            String account = new String(b64.decode(parts[1]), StandardCharsets.UTF_8);
            String scope = new String(b64.decode(parts[2]), StandardCharsets.UTF_8);
            b64.decode(parts[3]);
            if (!account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !scope.startsWith("oauth2:")) {
                return null;
            }
            List<String> granted = Arrays.asList(scope.substring("oauth2:".length()).split(" "));
            for (String required : REQUIRED_SCOPES) {
                if (!granted.contains(required)) {
                    return null;
                }
            }
            return account;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean decodes(String data) {
        try {
            return Base64.getDecoder().decode(data.replaceAll("\\s", "")).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The body, or null when it is larger than MAX_BODY. */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (body.size() + read > MAX_BODY) {
                return null;
            }
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, Object reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
