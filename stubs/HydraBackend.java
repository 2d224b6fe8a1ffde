// Stand-in for the SDK's backend, which can't be had here: a small working replacement of its three
// endpoints (EndPoint.kt), listening on 127.0.0.1. It issues client credentials per account, checks
// them to issue access tokens, checks the token on mapp/events and accepts the events, printing a
// line per accepted event. The OAuth calls' fields come XOR-encrypted under XORCipher's key, as
// SecurityUtil writes them.
// Run: java stubs/HydraBackend.java PORT
package com.telverix.hydra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;

public class HydraBackend {
    private static final String KEY = "hydra-sdk-credentials-key";

    private final Map<String, String[]> credentialsByAccount = new ConcurrentHashMap<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Every accepted event, as JSON. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<>());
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
        Reply answer(HttpExchange exchange, Map<?, ?> body);
    }

    private record Reply(int code, String body) {}

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = endpoint.answer(exchange, (Map<?, ?>) new Json(text).value());
        } catch (RuntimeException e) {
            reply = new Reply(400, error("bad request: " + e));
        }
        byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code(), out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Reply authorize(HttpExchange exchange, Map<?, ?> body) {
        String account = decrypt(body.get("account_id"));
        if (account.isEmpty()) return new Reply(400, error("account_id is required"));
        String[] issued = credentialsByAccount.computeIfAbsent(account,
                a -> new String[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()});
        return new Reply(200, json(Map.of("client_id", issued[0], "client_secret", issued[1])));
    }

    private Reply token(HttpExchange exchange, Map<?, ?> body) {
        String clientId = decrypt(body.get("client_id"));
        String secret = decrypt(body.get("client_secret"));
        boolean known = credentialsByAccount.values().stream()
                .anyMatch(c -> c[0].equals(clientId) && c[1].equals(secret));
        if (!known) return new Reply(401, error("invalid_client"));
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new Reply(200, json(Map.of("access_token", token, "token_type", "Bearer")));
    }

    private Reply events(HttpExchange exchange, Map<?, ?> body) {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) return new Reply(401, error("invalid_token"));
        Object requestId = body.get("request_id");
        List<?> events = (List<?>) body.get("events");
        if (!(requestId instanceof String) || events == null) return new Reply(400, error("request_id and events are required"));
        for (Object event : events) {
            Map<?, ?> fields = (Map<?, ?>) event;
            if (!(fields.get("client_id") instanceof String) || !(fields.get("name") instanceof String)) {
                return new Reply(400, error("every event needs client_id and name"));
            }
        }
        for (Object event : events) {
            String line = json(event);
            accepted.add(line);
            System.out.println("EVENT " + line);
        }
        return new Reply(200, json(Map.of("request_id", requestId, "accepted", events.size())));
    }

    private static String decrypt(Object value) {
        if (!(value instanceof String)) return "";
        byte[] data = Base64.getDecoder().decode((String) value);
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        return json(Map.of("error", message));
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(HydraBackend::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (close('}')) return map;
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("'}' expected at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (close(']')) return list;
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("']' expected at " + i);
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> new BigDecimal(word);
            };
        }

        private boolean close(char end) {
            i++;
            skip();
            if (s.charAt(i) != end) return false;
            i++;
            return true;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> c = '\n';
                        case 't' -> c = '\t';
                        case 'r' -> c = '\r';
                        case 'b' -> c = '\b';
                        case 'f' -> c = '\f';
                        case 'u' -> {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        }
                        default -> { }
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
