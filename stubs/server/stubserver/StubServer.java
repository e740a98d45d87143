/*
 * Stand-in server (stubs/server), not the maker's service: one small working replacement of the
 * servers the app calls (user manager, sync manager and per-book sync relay, member cards, finance
 * and pay, cloud print, shop mall, takeout, window list, GPS, goods, feedback, images, version).
 * Plain JDK (com.sun.net.httpserver), listening on 127.0.0.1 only. It keeps what it is sent, in
 * memory and, when given a data directory, in files there, and answers from it.
 *
 * Requests come as the app's HttpClient sends them: multipart (boundary ***mmr***) or form
 * encoded, the parameters folded into the envelope key/v/data, which is opened with the app's own
 * AesCrypto (compiled together with this source). Replies are {status, code, desc, data}.
 *
 * Start: java stubserver.StubServer PORT [DATA_DIR] [--version CODE:NAME:URL]
 * (PORT 0 = a free port; the port is printed). The app reaches it through the system property
 * melvaren.server=127.0.0.1:PORT, read by ServerConfig.setEnvironment.
 */
package stubserver;

import com.melvaren.lib.common.crypto.AesCrypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StubServer {

    interface Handler {
        Reply handle(Req r) throws Exception;
    }

    /** One request: path, parameters (envelope opened), the uploaded file part and the raw body. */
    static final class Req {
        String path;
        String base;
        Map<String, Object> p = new LinkedHashMap<>();
        byte[] file;
        byte[] body;

        String str(String k) {
            Object v = p.get(k);
            return v == null ? "" : String.valueOf(v);
        }

        long num(String k) {
            Object v = p.get(k);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            try {
                return v == null ? 0 : (long) Double.parseDouble(String.valueOf(v));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** A JSON object parameter, sent as an object or as JSON text. */
        @SuppressWarnings("unchecked")
        Map<String, Object> obj(String k) {
            Object v = p.get(k);
            return v instanceof Map ? (Map<String, Object>) v : Json.object(str(k));
        }

        /** A JSON array parameter, sent as an array or as JSON text. */
        @SuppressWarnings("unchecked")
        List<Object> list(String k) {
            Object v = p.get(k);
            return v instanceof List ? (List<Object>) v : Json.array(str(k));
        }
    }

    static final class Reply {
        int http = 200;
        int code;
        String type = "text/plain; charset=utf-8";
        byte[] body;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final List<String[]> prefixes = new ArrayList<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    /** Everything the server keeps, saved as state.json in the data directory. */
    Map<String, Object> state = new LinkedHashMap<>();
    final File blobDir;
    private final File dataDir;
    private final boolean tempDir;
    final String version;
    final Random random = new Random();
    private HttpServer http;
    private ExecutorService executor;

    public StubServer(File dataDir, String version) throws IOException {
        this.tempDir = dataDir == null;
        this.dataDir = tempDir ? Files.createTempDirectory("stub-server").toFile() : dataDir;
        this.blobDir = new File(this.dataDir, "blobs");
        this.blobDir.mkdirs();
        this.version = version;
        File saved = new File(this.dataDir, "state.json");
        if (saved.exists()) {
            state = Json.object(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        }
        Accounts.register(this);
        Relay.register(this);
        Shops.register(this);
        Services.register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = null;
        String version = null;
        for (int k = 1; k < args.length; k++) {
            if ("--version".equals(args[k]) && k + 1 < args.length) {
                version = args[++k];
            } else {
                dir = new File(args[k]);
            }
        }
        StubServer server = new StubServer(dir, version);
        server.start(port);
        System.out.println("stub server listening on 127.0.0.1:" + server.getPort()
                + " (start the app with -Dmelvaren.server=127.0.0.1:" + server.getPort() + ")");
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (tempDir) {
            delete(dataDir);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    void route(String path, Handler h) {
        routes.put(path, h);
    }

    void routePrefix(String prefix, Handler h) {
        prefixes.add(new String[]{prefix});
        prefixes.sort(Comparator.comparingInt((String[] a) -> a[0].length()).reversed());
        prefixRoutes.put(prefix, h);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Req r = read(ex);
            Handler h = routes.get(r.path);
            if (h == null) {
                for (String[] prefix : prefixes) {
                    if (r.path.startsWith(prefix[0])) {
                        h = prefixRoutes.get(prefix[0]);
                        break;
                    }
                }
            }
            if (h == null) {
                reply = raw(404, "no such service: " + r.path);
            } else if (r.p.containsKey("v") && !AesCrypto.getVersion().equals(r.str("v"))) {
                reply = fail(20003, "版本过低，请升级");
            } else {
                synchronized (this) {
                    reply = h.handle(r);
                    save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = raw(500, String.valueOf(e));
        }
        log(path + " -> " + (reply.code != 0 ? "code " + reply.code : "HTTP " + reply.http));
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.http, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, r.p);
        }
        r.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(r, type.substring(type.indexOf("boundary=") + 9));
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(r.body, StandardCharsets.UTF_8), r.p);
        }
        // The envelope: the parameters travel AES-encrypted in "data", keyed by "key".
        if (r.p.containsKey("key") && r.p.containsKey("data") && r.p.containsKey("v")) {
            String plain = AesCrypto.decrypt(r.str("data"), r.str("key"));
            r.p.putAll(Json.object(plain));
        }
        return r;
    }

    private static void form(String text, Map<String, Object> into) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    /** Text parts become parameters; the file part (gzipped by the app) is kept unpacked. */
    private static void multipart(Req r, String boundary) throws IOException {
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, end - headEnd - 4)];
            System.arraycopy(b, headEnd + 4, content, 0, content.length);
            String name = between(head, "name=\"", "\"");
            if (head.contains("filename=\"")) {
                r.file = gunzip(content);
            } else if (name != null) {
                r.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j);
    }

    private static int indexOf(byte[] b, byte[] d, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) {
                if (b[i + j] != d[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readAll(in);
        }
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    private void save() throws IOException {
        if (!tempDir) {
            Files.write(new File(dataDir, "state.json").toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- what is kept ----

    /** A named table of records keyed by id, created on first use. */
    @SuppressWarnings("unchecked")
    Map<String, Object> table(String name) {
        return (Map<String, Object>) state.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> rec(Map<String, Object> table, String id) {
        return (Map<String, Object>) table.get(id);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> recOrNew(Map<String, Object> table, String id) {
        return (Map<String, Object>) table.computeIfAbsent(id, k -> new LinkedHashMap<String, Object>());
    }

    /** The next number of a sequence, as text. */
    String nextId(String seq, long first) {
        Map<String, Object> seqs = table("seq");
        long n = seqs.containsKey(seq) ? ((Number) seqs.get(seq)).longValue() + 1 : first;
        seqs.put(seq, n);
        return String.valueOf(n);
    }

    String code6() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** The user id a login token stands for, or null. */
    String user(Req r) {
        Object id = table("tokens").get(r.str("token"));
        return id == null ? null : String.valueOf(id);
    }

    File blob(String name) {
        return new File(blobDir, name);
    }

    // ---- replies ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    static Reply ok(Object data) {
        return coded(true, 10000, "success", data);
    }

    static Reply fail(int code, String desc) {
        return coded(false, code, desc, null);
    }

    /** A reply with its own code (pieces, pay results) and status "success" or "failure". */
    static Reply coded(boolean success, int code, String desc, Object data) {
        Reply r = text(200, Json.write(map("status", success ? "success" : "failure", "code", code, "desc", desc, "data", data == null ? "" : data)));
        r.code = code;
        return r;
    }

    static Reply raw(int http, String text) {
        return text(http, text);
    }

    private static Reply text(int http, String text) {
        Reply r = new Reply();
        r.http = http;
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** A file download as the app's HttpClient expects it: HTTP 220, gzipped body. */
    static Reply download(byte[] data) throws IOException {
        Reply r = new Reply();
        r.http = 220;
        r.type = "application/octet-stream";
        r.body = gzip(data);
        return r;
    }

    static Reply bytes(byte[] data, String type) {
        Reply r = new Reply();
        r.type = type;
        r.body = data;
        return r;
    }

    static void log(String message) {
        System.out.println("[stub-server] " + message);
    }
}
