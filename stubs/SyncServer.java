// Stand-in for the calendar sync server that SyncClient talks to
// (https://api.calendar-sync.example/api/mobile/v1), which can't be had here. It serves the calls
// that SyncClient makes, from what SyncClient sends and reads: login, logout, events/upsert,
// events/delete and snapshot, with events per account, in memory, over HTTPS with the self-signed
// certificate for api.calendar-sync.example in stubs/sync-server.p12 (store password changeit).
//
// Start from the repository root:  java stubs/SyncServer.java [port] user:password ...
// The port is 443 unless given; stubs/hosts points api.calendar-sync.example at this machine.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
    static final String PREFIX = "/api/mobile/v1";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final String[] EVENT_FIELDS = {"client_uuid", "title", "starts_at", "category", "location", "notes", "all_day", "status"};

    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static long nextId = 1;

    static class Account {
        final Map<Long, Map<String, Object>> events = new LinkedHashMap<>();
        final List<Long> deletedIds = new ArrayList<>();
    }

    static class Failure extends Exception {
        final int status;
        Failure(int status, String detail) { super(detail); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) passwords.put(arg.substring(0, colon), arg.substring(colon + 1));
            else port = Integer.parseInt(arg);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keystore", "stubs/sync-server.p12"))) { store.load(in, STORE_PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX + "/", SyncServer::handle);
        server.start();
        System.out.println("sync server listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            String method = exchange.getRequestMethod();
            Map<String, Object> body = method.equals("POST") ? Json.object(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
            synchronized (SyncServer.class) {
                if (path.equals("/login") && method.equals("POST")) answer = login(body);
                else {
                    String header = exchange.getRequestHeaders().getFirst("Authorization");
                    String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
                    String user = tokens.get(token);
                    if (user == null) throw new Failure(401, "未登录或会话已失效");
                    Account account = accounts.computeIfAbsent(user, key -> new Account());
                    if (path.equals("/logout") && method.equals("POST")) { tokens.remove(token); answer = Map.of(); }
                    else if (path.equals("/events/upsert") && method.equals("POST")) answer = upsert(account, body);
                    else if (path.equals("/events/delete") && method.equals("POST")) answer = delete(account, body);
                    else if (path.equals("/snapshot") && method.equals("GET")) answer = snapshot(account);
                    else throw new Failure(404, "接口不存在");
                }
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = Map.of("detail", failure.getMessage());
        } catch (RuntimeException error) {
            status = 400;
            answer = Map.of("detail", "请求格式错误");
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Object login(Map<String, Object> body) throws Failure {
        String user = String.valueOf(body.get("username"));
        String password = passwords.get(user);
        if (password == null || !password.equals(body.get("password"))) throw new Failure(401, "账号或密码错误");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return Map.of("access_token", token);
    }

    /** The stored event that remote_id names, at the version that the client last saw. */
    static Map<String, Object> current(Account account, Map<String, Object> body) throws Failure {
        Map<String, Object> event = account.events.get(((Number) body.get("remote_id")).longValue());
        if (event == null) throw new Failure(404, "日程已在服务器删除");
        Object version = body.get("version");
        if (!(version instanceof Number) || ((Number) version).longValue() != ((Number) event.get("version")).longValue()) throw new Failure(409, "日程已在其他设备修改");
        return event;
    }

    static Object upsert(Account account, Map<String, Object> body) throws Failure {
        Map<String, Object> event;
        if (body.get("remote_id") == null) {
            for (Map<String, Object> stored : account.events.values()) {
                if (body.get("client_uuid") != null && body.get("client_uuid").equals(stored.get("client_uuid"))) return Map.of("remote_id", stored.get("id"), "version", stored.get("version"), "already_exists", true);
            }
            event = new LinkedHashMap<>();
            event.put("id", nextId++);
            event.put("version", 0L);
            account.events.put((Long) event.get("id"), event);
        } else event = current(account, body);
        for (String field : EVENT_FIELDS) if (body.containsKey(field)) event.put(field, body.get(field));
        event.put("version", ((Number) event.get("version")).longValue() + 1);
        return Map.of("remote_id", event.get("id"), "version", event.get("version"), "already_exists", false);
    }

    static Object delete(Account account, Map<String, Object> body) throws Failure {
        Map<String, Object> event = current(account, body);
        account.events.remove((Long) event.get("id"));
        account.deletedIds.add((Long) event.get("id"));
        return Map.of("deleted", true);
    }

    static Object snapshot(Account account) {
        return Map.of("events", new ArrayList<>(account.events.values()), "deleted_ids", account.deletedIds);
    }

    /** Just enough JSON for SyncClient's flat objects: reads an object, writes maps, lists and values. */
    static class Json {
        final String text;
        int at;
        Json(String text) { this.text = text; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (!(value instanceof Map) || json.at != text.length()) throw new IllegalArgumentException("not a JSON object");
            return (Map<String, Object>) value;
        }

        void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

        void expect(char c) {
            space();
            if (at >= text.length() || text.charAt(at) != c) throw new IllegalArgumentException("expected " + c + " at " + at);
            at++;
        }

        Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("expected } at " + at);
                return map;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped);
                }
            }
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                return out.append('"').toString();
            }
            if (value instanceof Map) {
                List<String> parts = new ArrayList<>();
                ((Map<?, ?>) value).forEach((key, item) -> parts.add(write(String.valueOf(key)) + ":" + write(item)));
                return "{" + String.join(",", parts) + "}";
            }
            if (value instanceof List) {
                List<String> parts = new ArrayList<>();
                for (Object item : (List<?>) value) parts.add(write(item));
                return "[" + String.join(",", parts) + "]";
            }
            return String.valueOf(value);
        }
    }
}
