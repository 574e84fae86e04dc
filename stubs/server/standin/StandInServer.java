/*
 * Each exchange reaches the synchronized handle, which serves uploads and site logos by path and
 * otherwise merges the query, form or multipart parameters and passes them to api. A Fail thrown
 * below becomes its status answer, and any other RuntimeException an HTTP 500. Except for login,
 * demo login, getVersion and logout, api first finds the user from the userkey cookie. For each
 * endpoint in ENC it then checks enc against the MD5 hex of SALT followed by that endpoint's
 * values in order. Alarm grades and statistics compare each channel's readings with its standard
 * and with the monitor's threshold of that kind.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's backend server (m.server.example, m.service.example, manage.<domain>),
 * which cannot be had. JDK only. It keeps accounts, sessions (cookie "userkey"), sites, monitors
 * with their channels and readings, warning types, thresholds, feedback messages and uploads,
 * seeded from seed.txt beside this file, and computes each answer from that state and the
 * request. It speaks HTTPS only, as the app does: PORT is a proxy that answers each
 * "CONNECT host:443" and tunnels it into the stand-in's TLS server on another loopback port, so the
 * app reaches it through the JVM proxy settings (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT).
 * Hosts do not matter: every request is answered by its path. The TLS key pair and certificate
 * (for m.server.example, m.service.example and manage.<each site of the seed>) are made with the
 * JDK's keytool at the first start in this class loader; a client trusts the stand-in through
 * tls() (its SSLContext, which trusts that certificate) or the PEM file certificate() names.
 * Start: java stubs/server/standin/StandInServer.java PORT [seedFile]   (PORT 0 = any free port)
 * Answers: {"status":"1","msg":"","data":...}; an error {"status":"0","msg":...}; a missing or
 * logged-out session {"status":"99","msg":...}.
 * The source is ASCII only (Chinese texts as escapes), so any platform encoding compiles it.
 * The clock is read through Date/Calendar, never System.currentTimeMillis (which Robolectric
 * rewrites in code it loads), so "today" is the real day, as the app's own Calendar sees it.
 */
public class StandInServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String SALT = "ENC_SALT_PLACEHOLDER";
    private static final String ERR_LOGIN = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef";
    private static final String ERR_EXPIRED = "\u767b\u5f55\u4fe1\u606f\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55";
    private static final String ERR_MISSING = "\u7f3a\u5c11\u53c2\u6570: ";
    private static final String ERR_ENC = "\u7b7e\u540d\u9519\u8bef";
    private static final String ERR_FORMAT = "\u53c2\u6570\u683c\u5f0f\u9519\u8bef";
    private static final String ERR_MONITOR = "\u76d1\u6d4b\u70b9\u4e0d\u5b58\u5728";
    private static final String ERR_CHANNEL = "\u6570\u636e\u9879\u4e0d\u5b58\u5728";
    private static final String ERR_WTYPE = "\u9884\u8b66\u7c7b\u578b\u4e0d\u5b58\u5728";
    private static final String ERR_THRESHOLD = "\u9600\u503c\u4e0d\u5b58\u5728";
    private static final String ERR_DEMO = "\u6ca1\u6709\u4f53\u9a8c\u8d26\u53f7";
    private static final String ERR_PATH = "\u63a5\u53e3\u4e0d\u5b58\u5728";
    /** Parameters each endpoint signs, in the order its manager passes them to getEnc. */
    private static final Map<String, String[]> ENC = new HashMap<String, String[]>();

    static {
        String[] none = {};
        ENC.put("/mobile/login.json", new String[]{"username", "pwd"});
        ENC.put("/mobile/loginForDemo.json", none);
        ENC.put("/mobile/setting/getVersion.json", new String[]{"type"});
        ENC.put("/mobile/data/getMonitorParallelList.json", none);
        ENC.put("/mobile/data/getMonitorWarningInfo.json", none);
        ENC.put("/mobile/data/getWarningAnalyzeInfo.json", new String[]{"monitorId", "mType"});
        ENC.put("/mobile/data/getWarningCurve.json", new String[]{"id"});
        ENC.put("/mobile/charts/getEarlyWarnStatistics.json", new String[]{"type", "period"});
        ENC.put("/mobile/data/getWarningThresholdValueList.json", none);
        ENC.put("/mobile/data/getWarningValue.json", new String[]{"id", "mtype"});
        ENC.put("/mobile/data/getWarningType.json", new String[]{"monitorId", "mtype"});
        ENC.put("/mobile/data/addWarningThresholdValue.json", new String[]{"companyId", "monitorId", "mtype", "warningInfoId"});
        ENC.put("/mobile/data/modifyWarningThresholdValue.json", new String[]{"id"});
        ENC.put("/mobile/data/removeWarningThresholdValue.json", new String[]{"id"});
        ENC.put("/mobile/feedback/text.json", new String[]{"userId", "appType"});
        ENC.put("/mobile/feedback/image.json", new String[]{"userId", "appType"});
        ENC.put("/mobile/feedback/voice.json", new String[]{"userId", "appType"});
        ENC.put("/mobile/feedback/getForPage.json", new String[]{"userId"});
    }

    static class User { String login, pwd, realName, domain; long company; boolean demo; }
    static class Monitor { long id, company; int mtype; String group, name, terminal; }
    static class Channel { long id; Monitor m; String type, key, unit; double std; TreeMap<Long, Double> r = new TreeMap<Long, Double>(); }
    static class WType { long id, company; String kind, name; }
    static class Threshold { long id; Monitor m; WType t; double[] v; }
    static class Msg { int userType, msgType, voiceTime; String info; long pubTime; }

    /** An answer other than success: status "0" or "99" with its message. */
    static class Fail extends RuntimeException {
        final String status;
        Fail(String status, String msg) { super(msg); this.status = status; }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Boolean> siteLogo = new HashMap<String, Boolean>();
    private final Map<Long, Monitor> monitors = new LinkedHashMap<Long, Monitor>();
    private final Map<Long, Channel> channels = new LinkedHashMap<Long, Channel>();
    private final Map<Long, WType> wtypes = new LinkedHashMap<Long, WType>();
    private final Map<Long, Threshold> thresholds = new LinkedHashMap<Long, Threshold>();
    private final Map<String, List<Msg>> msgs = new HashMap<String, List<Msg>>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private String version = "", impose = "0", download = "", notes = "";
    private long nextId = 1000, lastPub;
    private HttpsServer server;
    private ServerSocket proxy;
    private static SSLContext tls;
    private static Path certificate;

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("StandInServer: proxy on 127.0.0.1:" + s.port() + ", certificate " + certificate());
    }

    /** Starts on the loopback port (0 = any free one) with the seed file (null = seed.txt beside the source). */
    public static StandInServer start(int port, Path seed) throws IOException {
        if (seed == null) {
            String src = System.getProperty("jdk.launcher.sourcefile");
            seed = src != null ? Paths.get(src).resolveSibling("seed.txt") : Paths.get("stubs/server/standin/seed.txt");
        }
        final StandInServer s = new StandInServer();
        s.load(seed);
        return s.listen(port, s::handle);
    }

    /** Serves the handler over TLS behind the proxy on the loopback port (a test may give its own handler). */
    public StandInServer listen(int port, HttpHandler handler) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(siteLogo.keySet())));
        server.createContext("/", handler);
        server.start();
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
                // stopped
            }
        }).start();
        return this;
    }

    public int port() { return proxy.getLocalPort(); }

    public void stop() {
        close(proxy);
        server.stop(0);
    }

    /** The stand-in's TLS context: its key pair, and trust in its certificate for a client. */
    public static synchronized SSLContext tls() { return tls; }

    /** The stand-in's certificate as a PEM file (for curl --cacert). */
    public static synchronized Path certificate() { return certificate; }

    private static synchronized SSLContext tls(Collection<String> sites) throws IOException {
        if (tls != null) return tls;
        Path dir = Files.createTempDirectory("standin");
        Path store = dir.resolve("standin.p12");
        certificate = dir.resolve("standin.pem");
        for (Path f : new Path[]{dir, store, certificate}) f.toFile().deleteOnExit();
        String pass = UUID.randomUUID().toString(), san = "SAN=dns:m.server.example,dns:m.service.example";
        for (String site : sites) san += ",dns:manage." + site;
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=m.server.example", "-ext", san, "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", pass, "-keypass", pass).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, pass.toCharArray());
            }
            Files.write(certificate, ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                    .encodeToString(keys.getCertificate("standin").getEncoded()) + "\n-----END CERTIFICATE-----\n").getBytes(LATIN1));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls = c;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers the proxy request "CONNECT host:port" with 200, then pipes the bytes both ways to the TLS server. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String head = "";
            for (int b; !head.endsWith("\r\n\r\n"); head += (char) b) {
                if ((b = in.read()) < 0) throw new IOException("closed");
            }
            OutputStream out = client.getOutputStream();
            if (head.startsWith("CONNECT ")) {
                Socket tlsServer = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN1));
                new Thread(() -> pipe(in, tlsServer)).start();
                pipe(tlsServer.getInputStream(), client);
            } else {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(LATIN1));
            }
        } catch (IOException e) {
            // the client left, or the stand-in stopped
        }
        close(client);
    }

    /** Copies until the end (or an error), then closes the receiving socket. */
    private static void pipe(InputStream from, Socket to) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0; ) to.getOutputStream().write(buf, 0, n);
        } catch (IOException ignored) {
            // either side closed
        }
        close(to);
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    /** The version (and impose_update, "1" = forced) that getVersion answers. */
    public synchronized void setVersion(String version, String imposeUpdate) {
        this.version = version;
        this.impose = imposeUpdate;
    }

    /** Stores a support reply (userType 2, text) for the user; returns its pubTime. */
    public synchronized long reply(String loginName, String text) {
        return addMsg(loginName, 2, 1, text, 0, pubTime()).pubTime;
    }

    /** Stores a support voice message (userType 2, msgType 3) and its MP3 for the user; returns its pubTime. */
    public synchronized long replyVoice(String loginName, byte[] mp3, int seconds) {
        return addUpload(loginName, 2, 3, ".mp3", mp3, seconds).pubTime;
    }

    /** Ends every session of the user, so its next request answers status 99. */
    public synchronized void expire(String loginName) { sessions.values().removeAll(Collections.singleton(loginName)); }

    public synchronized void expireAll() { sessions.clear(); }

    // ---- seed ----

    private void load(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, UTF8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String k = f[0];
            if (k.equals("version")) {
                version = f[1]; impose = f[2]; download = f[3]; notes = f[4];
            } else if (k.equals("site")) {
                siteLogo.put(f[1], f[2].equals("1"));
            } else if (k.equals("user")) {
                User u = new User();
                u.login = f[1]; u.pwd = f[2]; u.realName = f[3]; u.domain = f[4];
                u.company = Long.parseLong(f[5]); u.demo = f[6].equals("1");
                users.put(u.login, u);
            } else if (k.equals("monitor")) {
                Monitor m = new Monitor();
                m.id = Long.parseLong(f[1]); m.company = Long.parseLong(f[2]); m.group = f[3];
                m.mtype = Integer.parseInt(f[4]); m.name = f[5]; m.terminal = f[6];
                monitors.put(m.id, m);
            } else if (k.equals("channel")) {
                Channel c = new Channel();
                c.id = Long.parseLong(f[1]); c.m = monitors.get(Long.parseLong(f[2])); c.type = f[3];
                c.key = f[4]; c.unit = f[5]; c.std = Double.parseDouble(f[6]);
                channels.put(c.id, c);
            } else if (k.equals("read")) {
                Channel c = channels.get(Long.parseLong(f[1]));
                for (int i = 2; i < f.length; i++) {
                    String[] tv = f[i].split("=");
                    c.r.put(seedTime(tv[0]), Double.parseDouble(tv[1]));
                }
            } else if (k.equals("wtype")) {
                WType t = new WType();
                t.id = Long.parseLong(f[1]); t.company = Long.parseLong(f[2]); t.kind = f[3]; t.name = f[4];
                wtypes.put(t.id, t);
            } else if (k.equals("threshold")) {
                Threshold t = new Threshold();
                t.id = Long.parseLong(f[1]); t.m = monitors.get(Long.parseLong(f[2])); t.t = wtypes.get(Long.parseLong(f[3]));
                t.v = new double[6];
                for (int i = 0; i < 6; i++) t.v[i] = Double.parseDouble(f[4 + i]);
                thresholds.put(t.id, t);
            } else if (k.equals("msg")) {
                addMsg(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[5], Integer.parseInt(f[6]), seedTime(f[4]));
            }
        }
    }

    /** "-1d22:00": the day offset from today, then the clock time. */
    private static long seedTime(String s) {
        int d = s.indexOf('d');
        Calendar c = dayStart(new Date().getTime());
        c.add(Calendar.DATE, Integer.parseInt(s.substring(0, d)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(d + 1, d + 3)));
        c.set(Calendar.MINUTE, Integer.parseInt(s.substring(d + 4, d + 6)));
        return c.getTimeInMillis();
    }

    private static Calendar dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private Msg addMsg(String login, int userType, int msgType, String info, int voiceTime, long pub) {
        Msg m = new Msg();
        m.userType = userType; m.msgType = msgType; m.info = info; m.voiceTime = voiceTime; m.pubTime = pub;
        List<Msg> l = msgs.get(login);
        if (l == null) msgs.put(login, l = new ArrayList<Msg>());
        l.add(m);
        return m;
    }

    /** Stores the file as <login>/<pubTime><ext> under /im/uploads/ and its message, which names it. */
    private Msg addUpload(String login, int userType, int msgType, String ext, byte[] data, int voiceTime) {
        long pub = pubTime();
        uploads.put(login + "/" + pub + ext, data);
        return addMsg(login, userType, msgType, pub + ext, voiceTime, pub);
    }

    /** Now, but always later than the previous message, so paging by pubTime never skips one. */
    private long pubTime() {
        lastPub = Math.max(new Date().getTime(), lastPub + 1);
        return lastPub;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json;charset=UTF-8";
        byte[] out;
        try {
            if (path.startsWith("/im/uploads/") || path.startsWith("/images/desktop/")) {
                boolean denied = path.startsWith("/im/uploads/") && !sessions.containsKey(cookie(ex));
                out = denied ? null : file(path);
                code = denied ? 403 : out == null ? 404 : 200;
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg";
            } else {
                Map<String, String> p = new HashMap<String, String>();
                Map<String, byte[]> files = new HashMap<String, byte[]>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                byte[] body = readAll(ex.getRequestBody());
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct != null && ct.startsWith("multipart/form-data")) {
                    parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0], p, files);
                } else {
                    parseForm(new String(body, LATIN1), p);
                }
                if (!ENC.containsKey(path) && !path.equals("/system/logout.json")) {
                    code = 404;
                    throw new Fail("0", ERR_PATH);
                }
                out = json(map("status", "1", "msg", "", "data", api(ex, path, p, files))).getBytes(UTF8);
            }
        } catch (Fail f) {
            out = json(map("status", f.status, "msg", f.getMessage())).getBytes(UTF8);
        } catch (RuntimeException e) {
            code = 500;
            out = json(map("status", "0", "msg", "\u670d\u52a1\u5668\u9519\u8bef: " + e)).getBytes(UTF8);
        }
        if (out == null) out = new byte[0];
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** An upload or a site's logo; null = not found. */
    private byte[] file(String path) throws IOException {
        if (path.startsWith("/im/uploads/")) return uploads.get(path.substring(12));
        String domain = path.substring(16, path.length() - (path.endsWith(".start.png") ? 10 : 0));
        return Boolean.TRUE.equals(siteLogo.get(domain)) ? png(domain) : null;
    }

    private Object api(HttpExchange ex, String path, Map<String, String> p, Map<String, byte[]> files) {
        User u = null;
        if (!path.equals("/mobile/login.json") && !path.equals("/mobile/loginForDemo.json")
                && !path.equals("/mobile/setting/getVersion.json") && !path.equals("/system/logout.json")) u = user(ex);
        String[] signed = ENC.get(path);
        if (signed != null) {
            String s = SALT;
            for (String name : signed) s += need(p, name);
            if (!md5(s).equals(need(p, "enc"))) throw new Fail("0", ERR_ENC);
        }
        if (path.equals("/mobile/login.json") || path.equals("/mobile/loginForDemo.json")) {
            if (path.equals("/mobile/login.json")) {
                u = users.get(p.get("username"));
                if (u == null || !u.pwd.equals(p.get("pwd"))) throw new Fail("0", ERR_LOGIN);
            } else {
                for (User d : users.values()) if (d.demo) u = d;
                if (u == null) throw new Fail("0", ERR_DEMO);
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            sessions.put(key, u.login);
            ex.getResponseHeaders().add("Set-Cookie", "userkey=" + key + "; Path=/");
            return map("user", map("loginName", u.login, "realName", u.realName), "site", map("domain", u.domain));
        } else if (path.equals("/system/logout.json")) {
            sessions.remove(cookie(ex));
            return null;
        } else if (path.equals("/mobile/setting/getVersion.json")) {
            return map("version", version, "impose_update", impose, "download_url", download, "notes", notes);
        } else if (path.equals("/mobile/data/getMonitorParallelList.json")) {
            Map<String, Object> groups = map("gas", new ArrayList<Object>(), "water", new ArrayList<Object>(),
                    "power", new ArrayList<Object>(), "steam", new ArrayList<Object>());
            for (Monitor m : monitors.values()) {
                if (m.company != u.company || !groups.containsKey(m.group)) continue;
                list(groups.get(m.group)).add(map("monitorId", "" + m.id, "monitorName", m.name, "terminalId", m.terminal,
                        "mtype", "" + m.mtype, "tempGrade", grade(m, "temp"), "leakageGrade", grade(m, "leakage"),
                        "electrify", grade(m, "electricity")));
            }
            return groups;
        } else if (path.equals("/mobile/data/getMonitorWarningInfo.json")) {
            List<Object> l = new ArrayList<Object>();
            for (Monitor m : monitors.values()) {
                if (m.company == u.company) l.add(map("terminalId", m.terminal, "tempGrade", grade(m, "temp"),
                        "leakageGrade", grade(m, "leakage"), "electrify", grade(m, "electricity")));
            }
            return l;
        } else if (path.equals("/mobile/data/getWarningAnalyzeInfo.json")) {
            Monitor m = monitor(u, p.get("monitorId"));
            List<Object> l = new ArrayList<Object>();
            for (Channel c : channels.values()) {
                if (c.m != m) continue;
                boolean none = c.r.isEmpty();
                double v = none ? 0 : c.r.lastEntry().getValue();
                l.add(map("id", "" + c.id, "key", c.key, "unit", c.unit, "value", v, "type", c.type,
                        "alarmLevel", none ? "" : "" + level(c, v)));
            }
            return map("monitorName", m.name, "baseInfo", l);
        } else if (path.equals("/mobile/data/getWarningCurve.json")) {
            Channel c = channels.get(num(p.get("id")));
            if (c == null || c.m.company != u.company) throw new Fail("0", ERR_CHANNEL);
            String paramType = need(p, "paramType");
            long day = dayStart(new Date().getTime()).getTimeInMillis();
            List<Object> line = new ArrayList<Object>();
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            for (Map.Entry<Long, Double> e : c.r.subMap(day, day + 86400000L).entrySet()) {
                line.add(map("time", f.format(new Date(e.getKey())), "value", str(e.getValue())));
            }
            if (paramType.equals("electricity")) return line;
            Threshold t = threshold(c.m, c.type);
            return map("warningInfo", t == null ? null : map("ostart", str(t.v[0]), "oend", str(t.v[1]),
                    "tstart", str(t.v[2]), "tend", str(t.v[3]), "thstart", str(t.v[4]), "thend", str(t.v[5])), "lineData", line);
        } else if (path.equals("/mobile/charts/getEarlyWarnStatistics.json")) {
            return statistics(u, p.get("type"), p.get("period"), need(p, "date"));
        } else if (path.equals("/mobile/data/getWarningThresholdValueList.json")) {
            Map<String, Object> groups = new LinkedHashMap<String, Object>();
            for (Monitor m : monitors.values()) {
                if (m.company != u.company) continue;
                String g = m.group.equals("steam") ? "heat" : m.group;
                if (!groups.containsKey(g)) groups.put(g, new ArrayList<Object>());
                boolean set = false;
                for (Threshold t : thresholds.values()) set |= t.m == m;
                list(groups.get(g)).add(map("init", set ? 1 : 0, "mtype", m.mtype, "monitorId", m.id, "monitorName", m.name));
            }
            return groups;
        } else if (path.equals("/mobile/data/getWarningValue.json")) {
            Monitor m = monitor(u, p.get("id"));
            List<Object> l = new ArrayList<Object>();
            for (Threshold t : thresholds.values()) if (t.m == m) l.add(valve(t));
            return l;
        } else if (path.equals("/mobile/data/getWarningType.json")) {
            Monitor m = monitor(u, p.get("monitorId"));
            List<Object> l = new ArrayList<Object>();
            for (WType t : wtypes.values()) {
                if (t.company == m.company) l.add(map("id", t.id, "companyId", t.company, "tempName", t.name));
            }
            return l;
        } else if (path.equals("/mobile/data/addWarningThresholdValue.json")
                || path.equals("/mobile/data/modifyWarningThresholdValue.json")) {
            Threshold t;
            if (path.startsWith("/mobile/data/add")) {
                t = new Threshold();
                t.id = nextId++;
            } else {
                t = threshold(u, p.get("id"));
            }
            need(p, "companyId");
            Monitor m = monitor(u, p.get("monitorId"));
            need(p, "mtype");
            WType w = wtypes.get(num(need(p, "warningInfoId")));
            if (w == null || w.company != m.company) throw new Fail("0", ERR_WTYPE);
            String[] names = {"ostartValue", "oendValue", "tstartValue", "tendValue", "thstartValue", "thendValue"};
            double[] v = new double[6];
            for (int i = 0; i < 6; i++) {
                try {
                    v[i] = Double.parseDouble(need(p, names[i]));
                } catch (NumberFormatException e) {
                    throw new Fail("0", ERR_FORMAT);
                }
            }
            t.m = m;
            t.t = w;
            t.v = v;
            thresholds.put(t.id, t);
            return valve(t);
        } else if (path.equals("/mobile/data/removeWarningThresholdValue.json")) {
            thresholds.remove(threshold(u, p.get("id")).id);
            return null;
        } else if (path.equals("/mobile/feedback/text.json")) {
            return msg(addMsg(u.login, 1, 1, need(p, "msgInfo"), 0, pubTime()));
        } else if (path.equals("/mobile/feedback/image.json") || path.equals("/mobile/feedback/voice.json")) {
            boolean voice = path.endsWith("voice.json");
            int seconds = voice ? (int) num(need(p, "voiceTime")) : 0;
            byte[] data = files.get("msgInfo");
            if (data == null) throw new Fail("0", ERR_MISSING + "msgInfo");
            String fileName = p.get("msgInfo.filename");
            String ext = fileName != null && fileName.lastIndexOf('.') > 0
                    ? fileName.substring(fileName.lastIndexOf('.')) : voice ? ".mp3" : ".jpg";
            return msg(addUpload(u.login, 1, voice ? 3 : 2, ext, data, seconds));
        } else {
            int size = (int) num(need(p, "pageSize"));
            String last = p.get("lastPubTime");
            List<Msg> all = new ArrayList<Msg>(msgs.containsKey(u.login) ? msgs.get(u.login) : Collections.<Msg>emptyList());
            Collections.sort(all, (a, b) -> Long.compare(b.pubTime, a.pubTime));
            int skip = 0;
            if (last != null && !last.isEmpty() && !last.equals("null")) {
                long before = num(last);
                while (skip < all.size() && all.get(skip).pubTime >= before) skip++;
            } else {
                skip = (int) Math.max(0, (num(need(p, "pageNo")) - 1) * size);
            }
            List<Object> l = new ArrayList<Object>();
            for (int i = skip; i < all.size() && i < skip + size; i++) l.add(msg(all.get(i)));
            return l;
        }
    }

    /** Rows of the period: per monitor, its largest reading above a channel's standard, of that type. */
    private List<Object> statistics(User u, String type, String period, String date) {
        if (!"temp".equals(type) && !"leakage".equals(type)) throw new Fail("0", ERR_FORMAT);
        String[] patterns = {"day", "yyyy-MM-dd", "month", "yyyy-MM", "year", "yyyy"};
        int[] fields = {Calendar.DATE, Calendar.MONTH, Calendar.YEAR};
        Calendar c = Calendar.getInstance();
        int i = 0;
        while (i < 3 && !patterns[2 * i].equals(period)) i++;
        try {
            SimpleDateFormat f = new SimpleDateFormat(patterns[2 * i + 1]);
            f.setLenient(false);
            c.setTime(f.parse(date));
        } catch (ParseException | ArrayIndexOutOfBoundsException e) {
            throw new Fail("0", ERR_FORMAT);
        }
        long from = c.getTimeInMillis();
        c.add(fields[i], 1);
        String typeName = type;
        for (WType w : wtypes.values()) if (w.company == u.company && w.kind.equals(type)) typeName = w.name;
        List<Object> rows = new ArrayList<Object>();
        for (Monitor m : monitors.values()) {
            if (m.company != u.company) continue;
            Double max = null, std = null;
            for (Channel ch : channels.values()) {
                if (ch.m != m || !ch.type.equals(type)) continue;
                for (double v : ch.r.subMap(from, c.getTimeInMillis()).values()) {
                    if (v > ch.std && (max == null || v > max)) {
                        max = v;
                        std = ch.std;
                    }
                }
            }
            if (max != null) rows.add(map("monitorName", m.name, "tempName", typeName, "maxAbnormal", max, "standard", str(std)));
        }
        return rows;
    }

    /** The largest alarm level of the monitor's channels of that type, by their latest readings. */
    private String grade(Monitor m, String type) {
        int g = 0;
        for (Channel c : channels.values()) {
            if (c.m == m && c.type.equals(type) && !c.r.isEmpty()) g = Math.max(g, level(c, c.r.lastEntry().getValue()));
        }
        return "" + g;
    }

    /**
     * 0 up to the standard; above it 1..3 by the monitor's threshold ranges for that kind (4 past
     * the third range's end), or without a threshold by the share over the standard.
     */
    private int level(Channel c, double v) {
        if (v <= c.std) return 0;
        Threshold t = threshold(c.m, c.type);
        if (t == null) return v > 1.5 * c.std ? 3 : v > 1.2 * c.std ? 2 : 1;
        return v > t.v[5] ? 4 : v >= t.v[4] ? 3 : v >= t.v[2] ? 2 : 1;
    }

    private Threshold threshold(Monitor m, String kind) {
        for (Threshold t : thresholds.values()) if (t.m == m && t.t.kind.equals(kind)) return t;
        return null;
    }

    private Threshold threshold(User u, String id) {
        Threshold t = thresholds.get(num(id));
        if (t == null || t.m.company != u.company) throw new Fail("0", ERR_THRESHOLD);
        return t;
    }

    private Monitor monitor(User u, String id) {
        Monitor m = monitors.get(num(id));
        if (m == null || m.company != u.company) throw new Fail("0", ERR_MONITOR);
        return m;
    }

    private Map<String, Object> valve(Threshold t) {
        return map("id", t.id, "mtype", t.m.mtype, "companyId", t.m.company,
                "ostartValue", t.v[0], "oendValue", t.v[1], "tstartValue", t.v[2], "tendValue", t.v[3],
                "thstartValue", t.v[4], "thendValue", t.v[5], "warningInfoId", t.t.id, "warningInfoName", t.t.name,
                "monitorId", t.m.id, "monitorName", t.m.name);
    }

    private static Map<String, Object> msg(Msg m) {
        return map("userType", m.userType, "msgType", m.msgType, "msgInfo", m.info, "pubTime", m.pubTime, "voiceTime", m.voiceTime);
    }

    private User user(HttpExchange ex) {
        String login = sessions.get(cookie(ex));
        if (login == null) throw new Fail("99", ERR_EXPIRED);
        return users.get(login);
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String h : headers) {
                for (String part : h.split(";")) {
                    if (part.trim().startsWith("userkey=")) return part.trim().substring(8);
                }
            }
        }
        return "";
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new Fail("0", ERR_MISSING + name);
        return v;
    }

    private static long num(String s) {
        if (s == null || s.isEmpty()) throw new Fail("0", ERR_FORMAT);
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("0", ERR_FORMAT);
        }
    }

    /** A number as text: "60" rather than "60.0". */
    private static String str(double v) {
        return v == Math.rint(v) ? "" + (long) v : "" + v;
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- request bodies ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                p.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text parts into p, file parts into files (their file name into p as "<name>.filename"). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, LATIN1);
        String sep = "--" + boundary.replace("\"", "");
        int at = all.indexOf(sep);
        while (at >= 0) {
            int start = at + sep.length();
            int next = all.indexOf("\r\n" + sep, start);
            if (next < 0 || all.startsWith("--", start)) break;
            int head = all.indexOf("\r\n\r\n", start);
            String headers = all.substring(start, head);
            byte[] data = all.substring(head + 4, next).getBytes(LATIN1);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(name, data);
                p.put(name + ".filename", fileName);
            } else if (name != null) {
                p.put(name, new String(data, UTF8));
            }
            at = next + 2;
        }
    }

    private static String attribute(String headers, String attr) {
        Matcher m = Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    // ---- answers ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return (List<Object>) o; }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            b.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<?, ?> e = it.next();
                b.append(json(e.getKey().toString())).append(':').append(json(e.getValue())).append(it.hasNext() ? "," : "");
            }
            return b.append('}').toString();
        }
        if (o instanceof Collection) {
            b.append('[');
            for (Iterator<?> it = ((Collection<?>) o).iterator(); it.hasNext(); ) b.append(json(it.next())).append(it.hasNext() ? "," : "");
            return b.append(']').toString();
        }
        b.append('"');
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** A 48x48 PNG logo: a disc in a colour taken from the domain name, on white. */
    static byte[] png(String domain) throws IOException {
        int w = 48, rgb = domain.hashCode() & 0x7f7f7f;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean in = (x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) < 22 * 22;
                int c = in ? rgb : 0xffffff;
                raw.write(c >> 16);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw.toByteArray());
        d.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(LATIN1));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
