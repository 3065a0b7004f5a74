/*
 * Stand-in for the app's relay server, which can't be had: a small HTTPS server on localhost
 * (the JDK's com.sun.net.httpserver, no other dependency) that follows ../shared/relay-protocol.md
 * with all state in memory. Sign-in is plain: user names, passwords and random session tokens.
 * Every account's membership is inactive (unpaid); nothing in this server makes one paid.
 *
 * Start: java stubs/relay/RelayServer.java [port] [keystore.p12] [storepass] [release.json]
 * The release file, when given, holds {"version", "versionCode", "downloadPath", "notes"} and is
 * read on every /v1/app-update call.
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayServer {
    static final long LIVE_WINDOW_MS = 600_000L;
    static final long INVITE_LIFE_MS = 7L * 24 * 60 * 60 * 1000;
    static final int MAX_BODY = 64 * 1024;

    /** An account; its membership fields start inactive and only change outside this server. */
    public static final class Account {
        public final String name;
        final String password;
        public String type = "trial";
        public boolean active;
        public long expires;
        public long revision = 1;
        long acknowledged;
        long seq;
        final List<Map<String, Object>> inbox = new ArrayList<>();
        final Map<String, Boolean> sent = new LinkedHashMap<>();

        Account(String name, String password, long now) {
            this.name = name;
            this.password = password;
            this.expires = now;
        }
    }

    static final class Session {
        final String id, token, device;
        final Account account;

        Session(String id, String token, String device, Account account) {
            this.id = id;
            this.token = token;
            this.device = device;
            this.account = account;
        }
    }

    static final class Share {
        final String id;
        final Account source, target;
        String status = "pending";

        Share(String id, Account source, Account target) {
            this.id = id;
            this.source = source;
            this.target = target;
        }
    }

    static final class Invite {
        final String id, token;
        final Account owner;
        final long created;
        boolean used, revoked;

        Invite(String id, String token, Account owner, long created) {
            this.id = id;
            this.token = token;
            this.owner = owner;
            this.created = created;
        }
    }

    /** Thrown by a handler to answer with an error status. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Share> shares = new ArrayList<>();
    final List<Invite> invites = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    final String release;
    final HttpsServer server;
    long ids;

    RelayServer(int port, String keystore, String storepass, String release) throws Exception {
        this.release = release;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on localhost; port 0 takes a free one. */
    public static RelayServer start(int port, String keystore, String storepass, String release)
            throws Exception {
        RelayServer relay = new RelayServer(port, keystore, storepass, release);
        relay.server.start();
        return relay;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        RelayServer relay = start(port, args.length > 1 ? args[1] : "target/relay.p12",
                args.length > 2 ? args[2] : "relay-localhost", args.length > 3 ? args[3] : null);
        System.out.println("Relay stand-in on https://localhost:" + relay.port());
    }

    void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            byte[] raw = read(exchange.getRequestBody());
            Map<String, Object> body = raw.length == 0 ? new LinkedHashMap<>() : object(Json.parse(
                    new String(raw, StandardCharsets.UTF_8)));
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Refusal refusal) {
            code = refusal.code;
            reply = Json.object("error", refusal.getMessage());
        } catch (RuntimeException bad) {
            code = 400;
            reply = Json.object("error", "Solicitud inválida / 请求无效");
        } catch (InterruptedException stopped) {
            code = 503;
            reply = Json.object("error", "Servicio detenido / 服务已停止");
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    static byte[] read(InputStream in) throws IOException, Refusal {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (data.size() + n > MAX_BODY) throw new Refusal(413, "Demasiado grande / 内容过大");
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("object expected");
        return (Map<String, Object>) value;
    }

    static String text(Map<String, Object> body, String key) throws Refusal {
        Object value = body.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty())
            throw new Refusal(400, "Falta " + key + " / 缺少 " + key);
        return (String) value;
    }

    synchronized Object route(String method, String path, Map<String, String> query, String auth,
                              Map<String, Object> body) throws Refusal, InterruptedException {
        long now = System.currentTimeMillis();
        boolean post = "POST".equals(method);
        if (post && path.equals("/v1/register")) return register(body, now);
        if (post && path.equals("/v1/login")) return login(body, now);
        if (!post && path.equals("/v1/app-update")) return update();
        if (post && path.equals("/v1/feedback")) {
            feedback.add(text(body, "text"));
            return Json.object();
        }
        Session session = auth != null && auth.startsWith("Bearer ")
                ? sessions.get(auth.substring(7)) : null;
        if (session == null) throw new Refusal(401, "Sesión vencida / 会话已失效");
        Account me = session.account;
        switch ((post ? "POST " : "GET ") + path) {
            case "GET /v1/me": return me(session, now);
            case "POST /v1/logout":
                sessions.remove(session.token);
                return Json.object();
            case "POST /v1/device/revoke": {
                String id = text(body, "id");
                if (!sessions.values().removeIf(s -> s.account == me && s.id.equals(id)))
                    throw new Refusal(404, "Sesión no encontrada / 未找到会话");
                return Json.object();
            }
            case "GET /v1/membership/watch": return watch(me, query.getOrDefault("after", ""));
            case "POST /v1/share/invite": {
                paid(me, now);
                Account target = accounts.get(text(body, "username").trim().toLowerCase());
                if (target == null) throw new Refusal(404, "Usuario no encontrado / 未找到该账号");
                if (target == me) throw new Refusal(400, "No puedes invitarte / 不能邀请自己");
                if (share(me, target) == null) shares.add(new Share(id("s"), me, target));
                return Json.object();
            }
            case "POST /v1/share/accept": {
                String id = text(body, "id");
                Share share = shares.stream().filter(s -> s.id.equals(id) && s.target == me)
                        .findFirst().orElseThrow(() -> new Refusal(404, "Vinculación no encontrada / 未找到绑定"));
                paid(me, now);
                return activate(share, now);
            }
            case "POST /v1/share/revoke": {
                String id = text(body, "id");
                if (!shares.removeIf(s -> s.id.equals(id) && (s.source == me || s.target == me)))
                    throw new Refusal(404, "Vinculación no encontrada / 未找到绑定");
                return Json.object();
            }
            case "POST /v1/invite-link/create": {
                paid(me, now);
                Invite invite = new Invite(id("i"), secret(32), me, now);
                invites.add(invite);
                return Json.object("id", invite.id, "url", "https://relay.example/invite/" + invite.token);
            }
            case "GET /v1/invite-link/preview": {
                Invite invite = invite(query.getOrDefault("token", ""), now);
                Share share = share(invite.owner, me);
                return Json.object("source", invite.owner.name,
                        "alreadyLinked", share != null && "active".equals(share.status));
            }
            case "POST /v1/invite-link/accept": {
                Invite invite = invite(text(body, "token"), now);
                if (invite.owner == me) throw new Refusal(400, "Es tu propia invitación / 这是你自己的邀请");
                paid(me, now);
                invite.used = true;
                Share share = share(invite.owner, me);
                if (share == null) shares.add(share = new Share(id("s"), invite.owner, me));
                return activate(share, now);
            }
            case "POST /v1/invite-link/revoke": {
                String id = text(body, "id");
                Invite invite = invites.stream().filter(i -> i.id.equals(id) && i.owner == me)
                        .findFirst().orElseThrow(() -> new Refusal(404, "Invitación no disponible / 邀请不可用"));
                invite.revoked = true;
                return Json.object();
            }
            case "POST /v1/receipts": return receive(me, body, now);
            case "GET /v1/receipts/next": return next(me, query, now);
            case "POST /v1/ack": {
                Object cursor = body.get("cursor");
                if (!(cursor instanceof Long)) throw new Refusal(400, "Cursor inválido / 游标无效");
                me.acknowledged = Math.max(me.acknowledged, (Long) cursor);
                return Json.object();
            }
            case "GET /v1/history": return history(me, query);
            default: throw new Refusal(404, "No encontrado / 未找到");
        }
    }

    String id(String prefix) {
        return prefix + (++ids);
    }

    /** Random bytes as lowercase hex: session tokens and invitation tokens. */
    String secret(int bytes) {
        byte[] secret = new byte[bytes];
        random.nextBytes(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : secret) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    Object register(Map<String, Object> body, long now) throws Refusal {
        String name = text(body, "username").trim().toLowerCase();
        String password = text(body, "password");
        if (password.length() < 8 || password.length() > 128)
            throw new Refusal(400, "La contraseña debe tener entre 8 y 128 caracteres. / 密码需8至128位字符。");
        if (accounts.containsKey(name)) throw new Refusal(409, "El usuario ya existe / 账号已存在");
        accounts.put(name, new Account(name, password, now));
        return login(body, now);
    }

    Object login(Map<String, Object> body, long now) throws Refusal {
        Account account = accounts.get(text(body, "username").trim().toLowerCase());
        if (account == null || !account.password.equals(text(body, "password")))
            throw new Refusal(401, "Usuario o contraseña incorrectos / 账号或密码错误");
        Object device = body.get("device");
        Session session = new Session(id("d"), secret(24),
                device instanceof String ? (String) device : "", account);
        sessions.put(session.token, session);
        Map<String, Object> me = me(session, now);
        me.put("token", session.token);
        me.put("deviceId", session.id);
        return me;
    }

    Map<String, Object> membership(Account account, long now) {
        return Json.object("type", account.type, "active", account.active,
                "expires", account.expires, "serverTime", now);
    }

    void paid(Account account, long now) throws Refusal {
        if (!account.active || (!"permanent".equals(account.type) && account.expires <= now))
            throw new Refusal(403, "Membresía inactiva o vencida / 会员未开通或已到期");
    }

    Map<String, Object> me(Session session, long now) {
        Account me = session.account;
        List<Object> linked = new ArrayList<>(), links = new ArrayList<>(), devices = new ArrayList<>();
        for (Share s : shares)
            if (s.source == me || s.target == me) linked.add(Json.object("id", s.id,
                    "source", s.source.name, "target", s.target.name, "status", s.status));
        for (Invite i : invites)
            if (i.owner == me && !i.revoked) links.add(Json.object("id", i.id, "used", i.used));
        for (Session s : sessions.values())
            if (s.account == me) devices.add(Json.object("id", s.id, "name", s.device,
                    "current", s == session));
        return Json.object("username", me.name, "membership", membership(me, now),
                "shares", linked, "inviteLinks", links, "devices", devices);
    }

    Object watch(Account me, String after) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (after.equals(String.valueOf(me.revision)) && System.currentTimeMillis() < until)
            wait(200);
        if (after.equals(String.valueOf(me.revision))) return Json.object();
        return Json.object("membership", membership(me, System.currentTimeMillis()),
                "revision", String.valueOf(me.revision));
    }

    Share share(Account source, Account target) {
        for (Share s : shares) if (s.source == source && s.target == target) return s;
        return null;
    }

    static Object activate(Share share, long now) {
        if ("active".equals(share.status)) return Json.object("alreadyLinked", true);
        share.status = "active";
        return Json.object("alreadyLinked", false, "liveStart", now);
    }

    Invite invite(String token, long now) throws Refusal {
        for (Invite i : invites)
            if (i.token.equals(token) && !i.used && !i.revoked && now - i.created < INVITE_LIFE_MS)
                return i;
        throw new Refusal(404, "Invitación vencida o revocada / 邀请已过期或已撤销");
    }

    Object receive(Account sender, Map<String, Object> entry, long now) throws Refusal {
        paid(sender, now);
        String id = text(entry, "id");
        String bank = text(entry, "bank");
        Object cents = entry.get("cents");
        if (!(cents instanceof Long) || (Long) cents < 1 || (Long) cents > 99_999_999_999L)
            throw new Refusal(400, "Monto inválido / 金额无效");
        if (sender.sent.put(id, true) != null) return Json.object();
        Object payer = entry.get("payer"), time = entry.get("time");
        for (Share s : shares) {
            if (s.source != sender || !"active".equals(s.status)) continue;
            Account target = s.target;
            target.inbox.add(Json.object("seq", ++target.seq, "id", id, "source", sender.name,
                    "time", time instanceof Long ? time : now, "bank", bank,
                    "payer", payer instanceof String ? payer : "", "cents", cents,
                    "arrived", now, "live", Boolean.TRUE.equals(entry.get("live"))));
        }
        return Json.object();
    }

    Object next(Account me, Map<String, String> query, long now) throws Refusal {
        paid(me, now);
        for (Map<String, Object> delivered : me.inbox) {
            long seq = (Long) delivered.get("seq");
            if (seq <= me.acknowledged) continue;
            long time = (Long) delivered.get("time"), arrived = (Long) delivered.get("arrived");
            boolean announce = (Boolean) delivered.get("live") && arrived - time <= LIVE_WINDOW_MS
                    && (!query.containsKey("floor") || arrived >= Long.parseLong(query.get("floor")))
                    && (!query.containsKey("since") || time >= Long.parseLong(query.get("since")));
            Map<String, Object> receipt = new LinkedHashMap<>(delivered);
            receipt.remove("arrived");
            receipt.remove("live");
            return Json.object("cursor", seq, "receipt", receipt, "announce", announce);
        }
        return Json.object("cursor", me.acknowledged);
    }

    Object history(Account me, Map<String, String> query) throws Refusal {
        paid(me, System.currentTimeMillis());
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        List<Object> page = new ArrayList<>();
        long cursor = after;
        boolean more = false;
        for (Map<String, Object> delivered : me.inbox) {
            if ((Long) delivered.get("seq") <= after) continue;
            if (page.size() == 50) {
                more = true;
                break;
            }
            page.add(Json.object("id", delivered.get("id"), "source", delivered.get("source"),
                    "time", delivered.get("time"), "bank", delivered.get("bank"),
                    "payer", delivered.get("payer"), "cents", delivered.get("cents")));
            cursor = (Long) delivered.get("seq");
        }
        return Json.object("receipts", page, "cursor", cursor, "more", more);
    }

    Object update() throws Refusal {
        if (release == null) return Json.object("available", false);
        try {
            Map<String, Object> published = object(Json.parse(
                    new String(Files.readAllBytes(Paths.get(release)), StandardCharsets.UTF_8)));
            Map<String, Object> reply = Json.object("available", true);
            reply.putAll(published);
            return reply;
        } catch (IOException | RuntimeException unreadable) {
            return Json.object("available", false);
        }
    }

    /** Just enough JSON for this protocol: objects, arrays, strings, whole numbers, booleans. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Map<String, Object> object(Object... pairs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
            return map;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("trailing text");
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') {
                    at++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("object");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("array");
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
                }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                } else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r'
                        : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return out.toString();
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(out, String.valueOf(e.getKey()));
                    out.append(':');
                    write(out, e.getValue());
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    if (i > 0) out.append(',');
                    write(out, ((List<?>) value).get(i));
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else out.append(value);
        }
    }
}
