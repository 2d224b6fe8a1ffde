// Stand-in for the SDK's backend, which can't be had here: a small working replacement of its three
// endpoints (EndPoint.kt), listening on 127.0.0.1. It issues client credentials per account, checks
// them to issue access tokens, checks the token on mapp/events and accepts the events, printing a
// line per accepted event. The OAuth calls' fields come XOR-encrypted under XORCipher's key, as
// SecurityUtil writes them. JSON is read and written with org.json, from the test class path (android-all).
// Run (after the build): mvn -B -q org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
//     -Dexec.mainClass=com.telverix.hydra.stubs.HydraBackend -Dexec.args=PORT
package com.telverix.hydra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests go through one handle wrapper, which parses the body as JSON, turns a RuntimeException
 * or JSONException (a bad Base64 field included) into a 400 error reply, then writes and closes
 * the exchange. Calls need a set order: authorize stores a client pair per account, token accepts
 * only a pair found in credentialsByAccount and adds a fresh token to tokens, and mapp/events
 * accepts only a Bearer token from that set. A repeated authorize for one account returns the pair
 * issued first.
 */
public class HydraBackend {
    private static final String KEY = "hydra-sdk-credentials-key";

    private final Map<String, String[]> credentialsByAccount = new ConcurrentHashMap<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every accepted event, as JSON. */
    public final List<String> accepted = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new HydraBackend().start(Integer.parseInt(args[0]));
        System.out.println("HydraBackend listening on 127.0.0.1:" + args[0]);
    }

    public HydraBackend start(int port) throws IOException {
        return start(port, null);
    }

    /** Serves HTTPS with that TLS context when one is given. */
    public HydraBackend start(int port, SSLContext tls) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/oauth/authorize", ex -> handle(ex, this::authorize));
        server.createContext("/oauth/token", ex -> handle(ex, this::token));
        server.createContext("/mapp/events", ex -> handle(ex, this::events));
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        Reply answer(HttpExchange exchange, JSONObject body);
    }

    private record Reply(int code, JSONObject body) {}

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = endpoint.answer(exchange, new JSONObject(text));
        } catch (RuntimeException | JSONException e) {
            reply = new Reply(400, error("bad request: " + e));
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code(), out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Reply authorize(HttpExchange exchange, JSONObject body) {
        String account = decrypt(body.opt("account_id"));
        if (account.isEmpty()) return new Reply(400, error("account_id is required"));
        String[] issued = credentialsByAccount.computeIfAbsent(account,
                a -> new String[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()});
        return new Reply(200, new JSONObject(Map.of("client_id", issued[0], "client_secret", issued[1])));
    }

    private Reply token(HttpExchange exchange, JSONObject body) {
        String clientId = decrypt(body.opt("client_id"));
        String secret = decrypt(body.opt("client_secret"));
        boolean known = credentialsByAccount.values().stream()
                .anyMatch(c -> c[0].equals(clientId) && c[1].equals(secret));
        if (!known) return new Reply(401, error("invalid_client"));
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new Reply(200, new JSONObject(Map.of("access_token", token, "token_type", "Bearer")));
    }

    private Reply events(HttpExchange exchange, JSONObject body) {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) return new Reply(401, error("invalid_token"));
        Object requestId = body.opt("request_id");
        JSONArray events = body.optJSONArray("events");
        if (!(requestId instanceof String) || events == null) return new Reply(400, error("request_id and events are required"));
        for (int i = 0; i < events.length(); i++) {
            if (!(events.opt(i) instanceof JSONObject fields)
                    || !(fields.opt("client_id") instanceof String) || !(fields.opt("name") instanceof String)) {
                return new Reply(400, error("every event needs client_id and name"));
            }
        }
        for (int i = 0; i < events.length(); i++) {
            String line = events.opt(i).toString();
            accepted.add(line);
            System.out.println("EVENT " + line);
        }
        return new Reply(200, new JSONObject(Map.of("request_id", requestId, "accepted", events.length())));
    }

    private static String decrypt(Object value) {
        if (!(value instanceof String)) return "";
        byte[] data = Base64.getDecoder().decode((String) value);
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return new String(data, StandardCharsets.UTF_8);
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("error", message));
    }
}
