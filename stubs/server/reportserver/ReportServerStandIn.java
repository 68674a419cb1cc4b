/*
 * STAND-IN, not part of the app: a small replacement for the session-recording SDK's report
 * server, which cannot be had here. It serves on the loopback address what the SDK's client
 * (agent/ReportUploader, ssl/ReportClient, agent/ConfigFetcher) asks for, and does the work:
 *  - GET  .../thickclient/key/{appId}: its RSA public key (made at start), as {"key": Base64 X.509}.
 *  - GET  .../thickclient/configuration/{appId}: the configuration of the data file
 *    stubs/server/soltefen-config.json, with this server's public key as encryptionPublicKey; when
 *    the request carries X-Glassbox-Client-Key (an AES key RSA-encrypted with the public key, Base64)
 *    the reply is that configuration AES-encrypted with it (Base64), else plain.
 *  - POST .../thickclient/report/{appId}[/{hitId}]: a report. The AES key of the body comes RSA-
 *    wrapped in X-Glassbox-Client-Key (none: the body is plain). Cookie CLSTYPE=a is the data part:
 *    a batch (no hitId) is AES(gzip(records)), each record int version, int code, int info length,
 *    info, int data length, data (the event JSON); a single report is AES(event JSON) with the event
 *    named by CLSEVENT. CLSTYPE=s is the screenshot part: a batch's records carry each screenshot
 *    AES-encrypted on its own; a single report's body is the encrypted screenshot.
 * Every reply sets a session cookie (Set-Cookie CLSSID, one per session id, made on its first contact; the
 * JDK server writes the name as "Set-cookie", header names being case-insensitive) and a
 * report reply carries a challenge token ({"clse":{"clse":token}}). What arrived is kept: events(),
 * screenshots(), requests() (method, path, query, Cookie and challenge headers) for a run to read.
 * rejectNext(n, status) makes the next n reports answer that status (a run's server outage).
 * The paths are matched from "/thickclient/", so a report URL with a path prefix works.
 * Run alone: java reportserver.ReportServerStandIn [port]; shared() sets -Dsoltefen.reportUrl.
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportServerStandIn {

    /** One event as it arrived: its record numbers, its info and its JSON. */
    public static final class Event {
        public final String appId, sessionId;
        public final int version, code;
        public final String info, json;

        Event(String appId, String sessionId, int version, int code, String info, String json) {
            this.appId = appId;
            this.sessionId = sessionId;
            this.version = version;
            this.code = code;
            this.info = info;
            this.json = json;
        }

        @Override
        public String toString() {
            return "Event{" + sessionId + " #" + version + " code " + code + " " + json + "}";
        }
    }

    /** One request as it arrived. */
    public static final class Request {
        public final String method, path, query, cookie, challenge;

        Request(String method, String path, String query, String cookie, String challenge) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.cookie = cookie;
            this.challenge = challenge;
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query + " Cookie: " + cookie;
        }
    }

    /** Event codes of the client's event types, by name (CLSEVENT). */
    static final String[] EVENT_NAMES = {"userEvent", "crashReport", "custom", "configuration", "rawCapture",
        "domEvent", "deviceStats", "batchEvent", "clickMap", "thirdPartyEvent", "debug"};

    private final KeyPair keys;
    private final File configFile;
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> screenshots = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /** session id -> its CLSSID cookie and challenge token */
    private final Map<String, String> sessionCookies = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final AtomicInteger rejections = new AtomicInteger();
    private volatile int rejectStatus;
    private HttpServer server;
    private String address;

    private static ReportServerStandIn shared;

    public ReportServerStandIn(File configFile) throws GeneralSecurityException {
        this.configFile = configFile;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        keys = generator.generateKeyPair();
    }

    /** One server per JVM with the data file of stubs/server, its address in -Dsoltefen.reportUrl. */
    public static synchronized ReportServerStandIn shared() throws IOException, GeneralSecurityException {
        if (shared == null) {
            shared = new ReportServerStandIn(new File("stubs/server/soltefen-config.json"));
            shared.start(0);
            System.setProperty("soltefen.reportUrl", shared.address());
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        ReportServerStandIn s = new ReportServerStandIn(new File("stubs/server/soltefen-config.json"));
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("report server stand-in at " + s.address());
    }

    public void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** the base report URL, without a trailing slash */
    public String address() {
        return address;
    }

    public List<Event> events() {
        return new ArrayList<>(events);
    }

    public List<byte[]> screenshots() {
        return new ArrayList<>(screenshots);
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The next n reports are answered with the status and their content is not kept. */
    public void rejectNext(int n, int status) {
        rejectStatus = status;
        rejections.set(n);
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        requests.add(new Request(ex.getRequestMethod(), path, query, cookie,
                ex.getRequestHeaders().getFirst("X-Glassbox-Challenge")));
        int at = path.indexOf("/thickclient/");
        String[] parts = at < 0 ? new String[0] : path.substring(at + 13).split("/");
        Map<String, String> cookies = cookies(cookie);
        String sessionId = cookies.containsKey("CLSMOBILESID") ? cookies.get("CLSMOBILESID") : queryValue(query, "_cls_s");
        try {
            if (parts.length >= 2 && "GET".equals(ex.getRequestMethod()) && "key".equals(parts[0])) {
                String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
                send(ex, 200, "{\"key\":\"" + key + "\"}", sessionId);
            } else if (parts.length >= 2 && "GET".equals(ex.getRequestMethod()) && "configuration".equals(parts[0])) {
                send(ex, 200, configuration(ex.getRequestHeaders().getFirst("X-Glassbox-Client-Key")), sessionId);
            } else if (parts.length >= 2 && "POST".equals(ex.getRequestMethod()) && "report".equals(parts[0])) {
                byte[] body = readAll(ex.getRequestBody());
                if (rejections.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                    send(ex, rejectStatus, "{}", sessionId);
                    return;
                }
                report(parts[1], parts.length > 2 ? parts[2] : null, sessionId, cookies, body,
                        clientKey(ex.getRequestHeaders().getFirst("X-Glassbox-Client-Key")));
                String challenge = sessionId == null ? null
                        : challenges.computeIfAbsent(sessionId, s -> UUID.randomUUID().toString());
                send(ex, 200, challenge == null ? "{}" : "{\"clse\":{\"clse\":\"" + challenge + "\"}}", sessionId);
            } else {
                send(ex, 404, "{}", sessionId);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            send(ex, 400, "{\"error\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}", sessionId);
        }
    }

    /** the data file with this server's public key, encrypted with the client's key when sent */
    private String configuration(String wrappedKey) throws IOException, GeneralSecurityException {
        String json = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8).trim();
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        json = json.substring(0, json.lastIndexOf('}')).trim();
        json = json + (json.endsWith("{") ? "" : ",") + "\n  \"encryptionPublicKey\": \"" + key + "\"\n}";
        byte[] aesKey = clientKey(wrappedKey);
        if (aesKey == null) {
            return json;
        }
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, json.getBytes(StandardCharsets.UTF_8)));
    }

    private void report(String appId, String hitId, String sessionId, Map<String, String> cookies, byte[] body, byte[] aesKey)
            throws IOException, GeneralSecurityException {
        boolean screenshot = "s".equals(cookies.get("CLSTYPE"));
        if (hitId != null) {
            byte[] clear = aesKey == null ? body : aes(Cipher.DECRYPT_MODE, aesKey, body);
            if (screenshot) {
                screenshots.add(clear);
            } else {
                int code = indexOf(EVENT_NAMES, cookies.get("CLSEVENT"));
                events.add(new Event(appId, sessionId, Integer.parseInt(hitId), code, "{}", new String(clear, StandardCharsets.UTF_8)));
            }
            return;
        }
        if (screenshot) {
            // records of separately encrypted screenshots
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            while (in.available() > 0) {
                in.readInt();
                in.readInt();
                in.skipBytes(in.readInt());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                screenshots.add(aesKey == null ? data : aes(Cipher.DECRYPT_MODE, aesKey, data));
            }
            return;
        }
        byte[] zipped = aesKey == null ? body : aes(Cipher.DECRYPT_MODE, aesKey, body);
        DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(zipped)));
        while (true) {
            int version;
            try {
                version = in.readInt();
            } catch (EOFException end) {
                break;
            }
            int code = in.readInt();
            byte[] info = new byte[in.readInt()];
            in.readFully(info);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            events.add(new Event(appId, sessionId, version, code, new String(info, StandardCharsets.UTF_8),
                    new String(data, StandardCharsets.UTF_8)));
        }
    }

    /** the AES key the client sent RSA-wrapped, or null when it sent none */
    private byte[] clientKey(String wrapped) throws GeneralSecurityException {
        if (wrapped == null || wrapped.trim().isEmpty()) {
            return null;
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return rsa.doFinal(Base64.getMimeDecoder().decode(wrapped.trim()));
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"));
        return aes.doFinal(data);
    }

    private void send(HttpExchange ex, int status, String body, String sessionId) throws IOException {
        String id = sessionCookies.computeIfAbsent(sessionId == null ? "" : sessionId, s -> UUID.randomUUID().toString().replace("-", ""));
        ex.getResponseHeaders().add("Set-Cookie", "CLSSID=" + id);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the cookies of a Cookie header, parted at ";" and trimmed */
    static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                String name = (eq < 0 ? part : part.substring(0, eq)).trim();
                if (!name.isEmpty()) {
                    cookies.put(name, eq < 0 ? "" : part.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
