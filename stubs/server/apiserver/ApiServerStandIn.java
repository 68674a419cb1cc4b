/*
 * STAND-IN, not part of the app: a small replacement for the app's API server, which cannot be had
 * here. It serves, on the loopback address, the endpoints of nortetor.app.model.api.ApiInterface
 * that the app's jobs call (auto-login, deep link, logout, login OTP, verify OTP, resend OTP, the
 * registration form reply with the country list and the SDK flag, photo and trust-badge uploads,
 * main photo), and does the work from its input: members kept by mobile number, a fresh OTP per
 * request, RTN/ATN tokens issued and checked, resends counted against a limit, uploaded files
 * stored and served back. Errors come in the codes the app reads (ERRCODE, RESPONSECODE, MESSAGE).
 * There is no SMS: the text the host would send is kept per number (lastSms) for the run to
 * deliver, e.g. as an SMS Retriever broadcast.
 * The app reaches it through the server address setting: -Dnortetor.server=http://127.0.0.1:PORT/
 * (shared() sets that property when it is unset). Run alone: java apiserver.ApiServerStandIn [port]
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServerStandIn {

    /** Resends allowed after each login OTP (sent as OTPLIMIT). */
    public int otpLimit = 3;
    /** How long an OTP may be used. */
    public long otpLifetimeMillis = 10 * 60 * 1000L;
    /** How long an ATN is accepted; after that auto-login answers ERRCODE 61. */
    public long atnLifetimeMillis = 24 * 60 * 60 * 1000L;
    /** Photos a member may have. */
    public int maxPhotos = 10;
    /** The session-recording SDK switch handed to the app ("1" on). */
    public String sdkFlag = "0";
    public String supportCallNumber = "18001234567";
    public String supportWhatsAppNumber = "919000000000";

    /** ERRCODE values; 1 (deactivated) always comes with RESPONSE, as the app reads RESPONSE then. */
    static final int ERR_NONE = 0, ERR_DEACTIVATED = 1, ERR_TOKEN = 2, ERR_INPUT = 3, ERR_OTP = 4, ERR_LIMIT = 5, ERR_ATN = 61;
    static final List<String> DOCUMENT_SOURCES = Arrays.asList("TrustBadgeUpload", "IdProofFromCamera", "HoroscopeFromGallery");
    static final String[][] COUNTRIES = { // COUNTRYKEY, VALUE, CCODE
        {"98", "India", "91"}, {"220", "United Arab Emirates", "971"}, {"222", "United States", "1"},
        {"221", "United Kingdom", "44"}, {"190", "Singapore", "65"}, {"129", "Malaysia", "60"},
        {"198", "Sri Lanka", "94"}, {"13", "Australia", "61"}, {"38", "Canada", "1"}};

    public static class Member {
        public String matriId, mobile, mcode, language = "", gender = "", age = "", residential = "", profileCreatedBy = "",
            profileFrom = "", membershipType = "Free", lastDeviceId, otp, rtn, atn, mainPhotoId;
        public long createdAt = System.currentTimeMillis(), otpIssuedAt, atnIssuedAt;
        public int resends;
        public boolean deactivated;
        public final List<String> photos = new ArrayList<>(), documents = new ArrayList<>();
    }

    private final Map<String, Member> byMobile = new ConcurrentHashMap<>();
    private final Map<String, Member> byId = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File storage;
    private HttpServer server;
    private String address;
    private int nextId = 1000;

    private static ApiServerStandIn shared;

    public ApiServerStandIn() throws IOException {
        storage = Files.createTempDirectory("apiserver").toFile();
    }

    /** One server per JVM, on the port of -Dnortetor.server when given, else any free port (then the property is set). */
    public static synchronized ApiServerStandIn shared() throws IOException {
        if (shared == null) {
            String setting = System.getProperty("nortetor.server");
            shared = new ApiServerStandIn();
            shared.start(setting == null ? 0 : URI.create(setting).getPort());
            if (setting == null) System.setProperty("nortetor.server", shared.address());
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        ApiServerStandIn s = new ApiServerStandIn();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in at " + s.address());
    }

    public void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return address;
    }

    /** The last text sent to a mobile number, as the host's SMS would carry it; null when none. */
    public String lastSms(String mobile) {
        return outbox.get(mobile);
    }

    /** The member registered with this mobile number, for a run to set up a state (deactivated, demographics). */
    public Member member(String mobile) {
        return byMobile.get(mobile);
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic")) { // the app sends Basic credentials (empty here)
                send(ex, 401, "{}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                File f = path.startsWith("/photos/") ? files.get(path.substring(8)) : null;
                if (f != null) {
                    sendFile(ex, f);
                    return;
                }
                reply = deepLink(query(ex.getRequestURI().getRawQuery()));
            } else {
                byte[] body = readAll(ex.getRequestBody());
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    Map<String, String> fields = new LinkedHashMap<>();
                    List<Object[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9), fields);
                    reply = upload(path, fields, parts);
                } else {
                    reply = form(path, query(new String(body, StandardCharsets.UTF_8)));
                }
            }
        } catch (RuntimeException e) {
            reply = error(ERR_INPUT, "Bad request: " + e.getMessage());
        }
        if (reply == null) {
            send(ex, 404, "{}");
        } else {
            send(ex, 200, json(reply));
        }
    }

    private Map<String, Object> form(String path, Map<String, String> p) {
        switch (path) {
            case "/login/loginapi/v1": return requestOtp(p);
            case "/login/verifyotp/v1": return verifyOtp(p);
            case "/login/resendotp/v1": return resendOtp(p);
            case "/login/autologin/v1": return autoLogin(p);
            case "/login/logout/v1": return logout(p);
            case "/registrationform/v1": return registrationForm(p);
            case "/editprofile/setmainpicture/v1": return mainPhoto(p);
            default: return null;
        }
    }

    private synchronized Map<String, Object> requestOtp(Map<String, String> p) {
        String mobile = p.getOrDefault("MOBILENO", ""), mcode = p.getOrDefault("MCODE", "");
        if (!mobile.matches("[0-9]{6,15}")) return error(ERR_INPUT, "Enter a valid mobile number");
        Member m = byMobile.get(mobile);
        if (m == null) {
            m = new Member();
            m.matriId = "M" + (nextId++);
            m.mobile = mobile;
            m.language = p.getOrDefault("LANG", "");
            byMobile.put(mobile, m);
            byId.put(m.matriId, m);
        }
        m.mcode = mcode;
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("MATRIID", m.matriId);
        r.put("WEBVIEWURL", address + "webapp/home?ID=" + m.matriId);
        r.put("MAXPHOTOADD", String.valueOf(maxPhotos - m.photos.size()));
        r.put("GLASSBOXENABLE", sdkFlag);
        supportFields(m, r);
        if (m.deactivated) return reply(2, ERR_DEACTIVATED, "Profile deactivated", r);
        m.resends = 0;
        issueOtp(m);
        r.put("LOGINFLAG", m.rtn == null ? "1" : "2");
        r.put("MSG", "OTP sent to " + mobile);
        r.put("OTPLIMIT", String.valueOf(otpLimit));
        return reply(1, ERR_NONE, "OTP sent", r);
    }

    private synchronized Map<String, Object> verifyOtp(Map<String, String> p) {
        Member m = byId.get(p.getOrDefault("ID", ""));
        if (m == null) return error(ERR_INPUT, "Unknown member");
        String otp = p.getOrDefault("OTP", "");
        if (m.otp == null || System.currentTimeMillis() - m.otpIssuedAt > otpLifetimeMillis) {
            return error(ERR_OTP, "OTP expired, request a new one");
        }
        if (!m.otp.equals(otp)) return error(ERR_OTP, "Incorrect OTP");
        m.otp = null;
        Map<String, Object> r = session(m, p.get("DEVICEID"));
        Map<String, Object> reply = reply(1, ERR_NONE, "Logged in", r);
        reply.put("RTN", m.rtn);
        reply.put("ATN", m.atn);
        return reply;
    }

    private synchronized Map<String, Object> resendOtp(Map<String, String> p) {
        Member m = byId.get(p.getOrDefault("ID", ""));
        if (m == null || !m.mobile.equals(p.get("MOBILENO"))) return error(ERR_INPUT, "Unknown member");
        if (m.resends >= otpLimit) return error(ERR_LIMIT, "Maximum OTP limit reached");
        m.resends++;
        issueOtp(m);
        return reply(1, ERR_NONE, "OTP sent again", null);
    }

    /**
     * RTN is the member's session; ATN proves the current one. A stale ATN answers ERRCODE 61, and a
     * request with the RTN but no ATN renews both (the app's getNewRTN).
     */
    private synchronized Map<String, Object> autoLogin(Map<String, String> p) {
        Member m = byId.get(p.getOrDefault("ID", ""));
        if (m == null) return error(ERR_TOKEN, "Unknown member, log in again");
        String rtn = p.getOrDefault("RTN", ""), atn = p.getOrDefault("ATN", "");
        if (m.rtn == null || !m.rtn.equals(rtn)) return error(ERR_TOKEN, "Session expired, log in again");
        Map<String, Object> r = new LinkedHashMap<>();
        if (m.deactivated) {
            supportFields(m, r);
            return reply(2, ERR_DEACTIVATED, "Profile deactivated", r);
        }
        boolean fresh = atn.equals(m.atn) && System.currentTimeMillis() - m.atnIssuedAt <= atnLifetimeMillis;
        if (!atn.isEmpty() && !fresh) return error(ERR_ATN, "Token expired");
        if (atn.isEmpty()) m.rtn = null; // renewed below
        r = session(m, p.get("DEVICEID"));
        String msgType = p.getOrDefault("MSGTYPE", "0");
        r.put("WEBVIEWNOTIFICATION", msgType.matches("[1-9][0-9]*") ? address + "webapp/notification?MSGTYPE=" + msgType : "");
        Map<String, Object> reply = reply(1, ERR_NONE, "Logged in", r);
        reply.put("RTN", m.rtn);
        reply.put("ATN", m.atn);
        return reply;
    }

    private synchronized Map<String, Object> logout(Map<String, String> p) {
        Member m = byId.get(p.getOrDefault("ID", ""));
        if (m == null || m.rtn == null || !m.rtn.equals(p.get("RTN"))) return error(ERR_TOKEN, "No such session");
        m.rtn = null;
        m.atn = null;
        return reply(1, ERR_NONE, "Logged out", null);
    }

    /** One form, three readers: the country list, the caller-id login switch and the SDK flag. */
    private Map<String, Object> registrationForm(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        String ccode = "91";
        for (String[] c : COUNTRIES) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("COUNTRYKEY", Integer.parseInt(c[0]));
            item.put("VALUE", c[1] + " (+" + c[2] + ")");
            item.put("CCODE", Integer.parseInt(c[2]));
            item.put("FLAGIMG", "");
            list.add(item);
            if (c[2].equals(p.get("MCODE"))) ccode = c[2];
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("TOPCOUNTRYLIST", list);
        r.put("CCODE", Integer.parseInt(ccode));
        r.put("TRUECALLENABLE", "0");
        r.put("GLASSBOXFLAG", Integer.parseInt(sdkFlag));
        r.put("REPORTURL", System.getProperty("soltefen.reportUrl", address + "sdk/report"));
        r.put("APPID", p.getOrDefault("APPTYPE", ""));
        r.put("CUID", p.getOrDefault("ID", ""));
        return reply(1, ERR_NONE, "", r);
    }

    private synchronized Map<String, Object> mainPhoto(Map<String, String> p) {
        Member m = byId.get(p.getOrDefault("ID", ""));
        if (m == null) return error(ERR_INPUT, "Unknown member");
        String photo = p.getOrDefault("PHOTOID", "");
        if (!m.photos.contains(photo)) return error(ERR_INPUT, "No such photo");
        m.mainPhotoId = photo;
        return reply(1, ERR_NONE, "Main photo set", null);
    }

    /** Multipart uploads: /registration/uploadphoto, and the image host's upload URL (any other path). */
    private synchronized Map<String, Object> upload(String path, Map<String, String> fields, List<Object[]> parts) {
        String id = fields.getOrDefault("ID", fields.getOrDefault("MATRIID", ""));
        Member m = byId.get(id);
        if (m == null) return error(ERR_INPUT, "Unknown member");
        if (parts.isEmpty()) return error(ERR_INPUT, "No file");
        boolean document = parts.size() > 1 || DOCUMENT_SOURCES.contains(fields.get("PAGESOURCE"));
        if (!document && m.photos.size() + parts.size() > maxPhotos) return error(ERR_LIMIT, "Photo limit reached");
        Map<String, Object> r = new LinkedHashMap<>();
        int stored = 0;
        for (int i = 0; i < parts.size(); i++) {
            byte[] data = (byte[]) parts.get(i)[1];
            int code = isImage(data) ? ERR_NONE : ERR_INPUT;
            r.put(i == 0 ? "ERRCODEF" : "ERRCODEB", code);
            if (code != ERR_NONE) continue;
            String name = UUID.randomUUID().toString().replace("-", "") + (data[0] == (byte) 0x89 ? ".png" : ".jpg");
            File f = new File(storage, name);
            try {
                Files.write(f.toPath(), data);
            } catch (IOException e) {
                return error(ERR_INPUT, "Could not store the file");
            }
            files.put(name, f);
            (document ? m.documents : m.photos).add(name);
            if (stored++ == 0) {
                r.put("PHOTOID", name);
                r.put("PHOTOURL", address + "photos/" + name);
                r.put("PATH", "photos/" + name);
            }
        }
        boolean all = stored == parts.size();
        r.put("EKYCSTATUS", document && all ? 1 : 0);
        r.put("MESSAGETEXT", all ? "Uploaded" : stored == 0 ? "Not an image" : "Uploaded " + stored + " of " + parts.size());
        // The upload replies (ProfilePhotoParser, TrustBadgeUploadParser) carry their fields at the top level.
        Map<String, Object> reply = reply(all ? 1 : 2, all ? ERR_NONE : ERR_INPUT, (String) r.get("MESSAGETEXT"), null);
        reply.putAll(r);
        return reply;
    }

    /** Deep link: ID and MSGTYPE name the target; the other parameters travel on as COMMONDATA. */
    private Map<String, Object> deepLink(Map<String, String> q) {
        if (!"116".equals(q.get("APPTYPE"))) return error(ERR_INPUT, "Unknown app");
        Member m = byId.get(q.getOrDefault("ID", ""));
        StringBuilder common = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!Arrays.asList("ID", "MSGTYPE", "APPTYPE").contains(e.getKey())) {
                common.append(common.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ID", m == null ? "" : m.matriId);
        r.put("MSGTYPE", q.getOrDefault("MSGTYPE", ""));
        r.put("COMMONDATA", common.toString());
        return reply(m == null ? 2 : 1, m == null ? ERR_INPUT : ERR_NONE, "", r);
    }

    // ---------------------------------------------------------------------------------------------

    private void issueOtp(Member m) {
        m.otp = String.format("%04d", random.nextInt(10000));
        m.otpIssuedAt = System.currentTimeMillis();
        outbox.put(m.mobile, "<#> " + m.otp + " is your nortetor.app login OTP.");
    }

    /** New session tokens and the logged-in payload shared by verify OTP and auto-login. */
    private Map<String, Object> session(Member m, String deviceId) {
        if (m.rtn == null) m.rtn = token();
        m.atn = token();
        m.atnIssuedAt = System.currentTimeMillis();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("MSG", "success");
        r.put("WEBVIEWURL", address + "webapp/home?ID=" + m.matriId);
        r.put("MAXPHOTOADD", String.valueOf(maxPhotos - m.photos.size()));
        // A login from another device asks the app to reset the web app's cookies.
        r.put("COOKIERESET", deviceId != null && !deviceId.equals(m.lastDeviceId) && m.lastDeviceId != null ? "1" : "0");
        m.lastDeviceId = deviceId;
        r.put("GLASSBOXENABLE", sdkFlag);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("AGE", m.age);
        info.put("RESIDENTIAL", m.residential);
        info.put("PROFILECREATEDBY", m.profileCreatedBy);
        info.put("MEMBERSINCEDAY", String.valueOf((System.currentTimeMillis() - m.createdAt) / 86400000L));
        info.put("PROFILEFROM", m.profileFrom);
        info.put("MEMBERSHIPTYPE", m.membershipType);
        info.put("GENDER", m.gender);
        r.put("GLASSBOXEMEMBERINFO", info);
        supportFields(m, r);
        return r;
    }

    private void supportFields(Member m, Map<String, Object> r) {
        r.put("CONTACTWTNUMBER", supportWhatsAppNumber);
        r.put("CALLINGNUMBER", supportCallNumber);
        r.put("PROFILEDEACTIVATESTATUS", m.deactivated ? "1" : "0");
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("TITLE", m.deactivated ? "Profile deactivated" : "");
        err.put("BODY", m.deactivated ? "Profile " + m.matriId + " is deactivated. Contact us to activate it." : "");
        err.put("CTA", m.deactivated ? "Call " + supportCallNumber : "");
        err.put("WCTA", m.deactivated ? "WhatsApp " + supportWhatsAppNumber : "");
        r.put("MSGERR", err);
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static boolean isImage(byte[] d) {
        return d.length > 3 && ((d[0] == (byte) 0xFF && d[1] == (byte) 0xD8 && d[2] == (byte) 0xFF)
            || (d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G'));
    }

    private static Map<String, Object> reply(int responseCode, int errCode, String message, Map<String, Object> response) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("RESPONSECODE", responseCode);
        r.put("ERRCODE", errCode);
        r.put("MESSAGE", message);
        if (response != null) r.put("RESPONSE", response);
        return r;
    }

    private static Map<String, Object> error(int errCode, String message) {
        return reply(2, errCode, message, null);
    }

    private static Map<String, String> query(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Splits a multipart body: text parts go into fields, file parts come back as {name, bytes}. */
    private static List<Object[]> multipart(byte[] body, String boundary, Map<String, String> fields) {
        List<Object[]> out = new ArrayList<>();
        byte[] delim = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            if (filename != null) out.add(new Object[]{name, data});
            else if (name != null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
        return out;
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf("; " + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 4;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (s.length() > 1) s.append(',');
                s.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder s = new StringBuilder("[");
            for (Object o : (List<?>) v) s.append(s.length() > 1 ? "," : "").append(json(o));
            return s.append(']').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }
}
