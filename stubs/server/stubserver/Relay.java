/*
 * Stand-in server (stubs/server), not the maker's service: the per-book sync relay and the book's
 * services (bookControl, the image relay service/qiniu and the images it keeps).
 *
 * The relay keeps the store packages it is pushed, opaque files: the newest one of a book is its
 * store. A pull answers the newest package that another node pushed and this node has not had yet
 * (or nothing new); a push checked against the server (vCheck=1) is refused with needCheck=1 while
 * such a package waits. A book's first download (connect) answers the empty store it is sent,
 * filled with the book's newest package; a local store moved into a book (the node check,
 * node "nc") comes back stamped with its node and the book's sync settings. Uploads come whole
 * (pu=0) or in pieces (pu=1 count/md5, pu=2 piece n, pu=3 finish, checked against the md5);
 * downloads over 2 MiB go out in pieces fetched from .../piece.
 *
 * Addresses: create/join answer host = BASE/sync/book, the relay (any path under /sync/ is; a
 * push and a pull differ by pd=1, a piece by its path .../piece), and interHost = BASE/sync, the
 * book's services (service/bookControl, service/qiniu). So the sync settings SyncAgent reads from
 * a book can be book.server.relay.push = book.server.relay.pull = host, book.server = interHost,
 * book.uri = the book id, book.node = the device's node.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.StubServer.bytes;
import static stubserver.StubServer.coded;
import static stubserver.StubServer.download;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.raw;
import static stubserver.StubServer.rec;
import static stubserver.StubServer.recOrNew;

final class Relay {

    private static final int PIECE_LIMIT = 2 * 1024 * 1024;

    private final StubServer s;

    private Relay(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        Relay relay = new Relay(s);
        s.routePrefix("/sync/", relay::relay);
        s.route("/sync/service/bookControl", relay::bookControl);
        s.route("/sync/service/qiniu", relay::qiniu);
        s.route("/sync/qiniu/upload", relay::imageUpload);
        s.routePrefix("/sync/qiniu/file/", relay::image);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** null when the user may use the book, else the refusal. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply refuse(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20102, "授权失效");
        }
        Map<String, Object> book = rec(s.table("books"), r.str("bid"));
        if (book == null || ((Number) book.get("status")).intValue() != 0) {
            return fail(20005, "店铺未加入");
        }
        Map<String, Object> relations = (Map<String, Object>) s.table("relations").get(r.str("bid"));
        Map<String, Object> rel = relations == null ? null : (Map<String, Object>) relations.get(uid);
        if (rel == null || ((Number) rel.get("status")).intValue() != 0) {
            return fail(20103, "不是此店的一员");
        }
        return null;
    }

    private StubServer.Reply relay(StubServer.Req r) throws Exception {
        StubServer.Reply refused = refuse(r);
        if (refused != null) {
            return refused;
        }
        Map<String, Object> pieces = r.obj("pieces");
        if (r.path.endsWith("/piece")) {
            File piece = s.blob("down-" + pieces.get("key") + "-" + pieces.get("n"));
            return piece.exists() ? download(Files.readAllBytes(piece.toPath())) : fail(20000, "没有该分片");
        }
        String pu = r.str("pu");
        if ("1".equals(pu)) {
            String key = UUID.randomUUID().toString().replace("-", "");
            s.table("uploads").put(key, map("count", pieces.get("count"), "md5", pieces.get("md5")));
            return ok(map("key", key));
        }
        if ("2".equals(pu)) {
            if (r.file == null || rec(s.table("uploads"), String.valueOf(pieces.get("key"))) == null) {
                return coded(false, 20302, "分片重试", null);
            }
            Files.write(s.blob("up-" + pieces.get("key") + "-" + pieces.get("n")).toPath(), r.file);
            return coded(true, 10201, "分片成功", null);
        }
        if ("3".equals(pu)) {
            String key = String.valueOf(pieces.get("key"));
            Map<String, Object> upload = rec(s.table("uploads"), key);
            if (upload == null) {
                return fail(20000, "没有该上传");
            }
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            int count = Integer.parseInt(String.valueOf(upload.get("count")));
            for (int n = 1; n <= count; n++) {
                File piece = s.blob("up-" + key + "-" + n);
                if (!piece.exists()) {
                    return fail(20000, "分片不全");
                }
                whole.write(Files.readAllBytes(piece.toPath()));
                piece.delete();
            }
            s.table("uploads").remove(key);
            if (!md5(whole.toByteArray()).equals(upload.get("md5"))) {
                return fail(20000, "校验失败");
            }
            r.file = whole.toByteArray();
        }
        return "1".equals(r.str("pd")) ? pull(r) : push(r);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> seen(Map<String, Object> book) {
        return (Map<String, Object>) book.computeIfAbsent("seen", k -> map());
    }

    private long seenBy(Map<String, Object> book, String node) {
        Object n = seen(book).get(node);
        return n == null ? 0 : ((Number) n).longValue();
    }

    /** The newest package another node pushed that this node has not had, or -1. */
    private long waiting(Map<String, Object> book, String node) {
        long head = ((Number) book.getOrDefault("seq", 0L)).longValue();
        if (head == 0 || node.equals(book.get("node")) || seenBy(book, node) >= head) {
            return -1;
        }
        return head;
    }

    private StubServer.Reply push(StubServer.Req r) throws Exception {
        if (r.file == null) {
            return fail(20001, "没有上传数据");
        }
        Map<String, Object> book = recOrNew(s.table("packages"), r.str("bid"));
        String node = r.str("node");
        if ("upgrade".equals(r.str("cmd"))) {
            long seq = Long.parseLong(s.nextId("columns-" + r.str("bid"), 1));
            Files.write(s.blob("columns-" + r.str("bid")).toPath(), r.file);
            book.put("columns", seq);
            book.put("columnsNode", node);
            seen(book).put("columns:" + node, seq);
            return ok(map("needCheck", 0, "time", System.currentTimeMillis()));
        }
        if ("1".equals(r.str("vCheck")) && waiting(book, node) > 0) {
            return ok(map("needCheck", 1, "time", System.currentTimeMillis()));
        }
        long seq = ((Number) book.getOrDefault("seq", 0L)).longValue() + 1;
        Files.write(s.blob("book-" + r.str("bid")).toPath(), r.file);
        book.put("seq", seq);
        book.put("node", node);
        seen(book).put(node, seq);
        return ok(map("needCheck", 0, "time", System.currentTimeMillis()));
    }

    private StubServer.Reply pull(StubServer.Req r) throws Exception {
        String bid = r.str("bid");
        Map<String, Object> book = recOrNew(s.table("packages"), bid);
        String node = r.str("node");
        File store = s.blob("book-" + bid);
        if ("partUpgrade".equals(r.str("cmd"))) {
            long columns = ((Number) book.getOrDefault("columns", 0L)).longValue();
            Object had = seen(book).get("columns:" + node);
            if (columns == 0 || node.equals(book.get("columnsNode")) || (had != null && ((Number) had).longValue() >= columns)) {
                return ok(map()); // nothing new: no piece list, so the client takes no download
            }
            seen(book).put("columns:" + node, columns);
            return send(Files.readAllBytes(s.blob("columns-" + bid).toPath()));
        }
        if (!r.p.containsKey("node") || "nc".equals(node)) {
            // A book's first download (connect) answers the empty store it is sent, filled with the
            // book's newest package; a local store moved into a book (node check, node "nc") comes
            // back stamped for the book.
            if (r.file == null) {
                return fail(20001, "没有上传数据");
            }
            return send("nc".equals(node) ? stamp(r, bid) : store.exists() ? filled(r, store) : r.file);
        }
        long head = waiting(book, node);
        if (head < 0) {
            return ok(map());
        }
        seen(book).put(node, head);
        return send(Files.readAllBytes(store.toPath()));
    }

    /**
     * The node check: the store gets a node of its own and the book's sync settings (in the table
     * t_meta, where the store's sync reads them), and keeps the server's record of the node it was
     * given (t_sync_node); so it comes back as the book's store on the device, larger than it went.
     */
    private byte[] stamp(StubServer.Req r, String bid) throws Exception {
        File store = s.blob("nc-" + UUID.randomUUID());
        Files.write(store.toPath(), r.file);
        String node = UUID.randomUUID().toString();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + store.getPath());
             PreparedStatement put = db.prepareStatement("INSERT OR REPLACE INTO t_meta(key, value) VALUES(?, ?)")) {
            String[] meta = {"book.uri", bid, "book.node", node, "book.server", r.base + "/sync",
                    "book.server.relay.push", r.base + "/sync/book", "book.server.relay.pull", r.base + "/sync/book"};
            for (int k = 0; k < meta.length; k += 2) {
                put.setString(1, meta[k]);
                put.setString(2, meta[k + 1]);
                put.executeUpdate();
            }
            db.createStatement().execute("CREATE TABLE IF NOT EXISTS t_sync_node(node TEXT PRIMARY KEY, bid TEXT, time INTEGER)");
            try (PreparedStatement record = db.prepareStatement("INSERT INTO t_sync_node(node, bid, time) VALUES(?, ?, ?)")) {
                record.setString(1, node);
                record.setString(2, bid);
                record.setLong(3, System.currentTimeMillis());
                record.executeUpdate();
            }
        }
        byte[] stamped = Files.readAllBytes(store.toPath());
        store.delete();
        return stamped;
    }

    /**
     * A book's first download: the empty store it is sent takes every table of the book's newest
     * package, as a pull of that package would, and the package's snapshot id (t_meta
     * sync.snapshot, which a pull records); so the device starts with the store as it stands.
     */
    private byte[] filled(StubServer.Req r, File pack) throws Exception {
        File store = s.blob("init-" + UUID.randomUUID());
        Files.write(store.toPath(), r.file);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + store.getPath());
             PreparedStatement attach = db.prepareStatement("ATTACH DATABASE ? AS pack");
             Statement sql = db.createStatement()) {
            attach.setString(1, pack.getPath());
            attach.execute();
            List<String> tables = new ArrayList<>();
            try (ResultSet names = sql.executeQuery("SELECT name FROM pack.sqlite_master WHERE type = 'table'"
                    + " AND name IN (SELECT name FROM main.sqlite_master WHERE type = 'table')")) {
                while (names.next()) {
                    tables.add(names.getString(1));
                }
            }
            for (String table : tables) {
                sql.execute("DELETE FROM main." + table);
                sql.execute("INSERT INTO main." + table + " SELECT * FROM pack." + table);
            }
            sql.execute("INSERT OR REPLACE INTO main.t_meta(key, value) SELECT 'sync.snapshot', value FROM pack.t_sync_meta WHERE key = 'snapshot'");
        }
        byte[] filled = Files.readAllBytes(store.toPath());
        store.delete();
        return filled;
    }

    /** Whole (HTTP 220) up to 2 MiB, else the piece list the client fetches from .../piece. */
    private StubServer.Reply send(byte[] data) throws Exception {
        if (data.length <= PIECE_LIMIT) {
            return download(data);
        }
        int count = data.length / PIECE_LIMIT + 1;
        int size = data.length / count + 1;
        String key = UUID.randomUUID().toString().replace("-", "");
        List<Object> list = new ArrayList<>();
        for (int n = 1; n <= count; n++) {
            int from = (n - 1) * size;
            int len = Math.min(size, data.length - from);
            byte[] piece = new byte[len];
            System.arraycopy(data, from, piece, 0, len);
            Files.write(s.blob("down-" + key + "-" + n).toPath(), piece);
            list.add(map("n", n, "s", len, "m", md5(piece)));
        }
        return ok(map("count", count, "md5", md5(data), "key", key, "size", data.length, "pieces", list));
    }

    /** One node at a time holds a book (cmd=control), until it lets go (cmd=release). */
    private StubServer.Reply bookControl(StubServer.Req r) {
        StubServer.Reply refused = refuse(r);
        if (refused != null) {
            return refused;
        }
        Map<String, Object> locks = s.table("bookLocks");
        Object holder = locks.get(r.str("bid"));
        if ("control".equals(r.str("cmd"))) {
            if (holder != null && !holder.equals(r.str("key"))) {
                return fail(20000, "店铺正在被其他设备操作");
            }
            locks.put(r.str("bid"), r.str("key"));
        } else if (r.str("key").equals(holder)) {
            locks.remove(r.str("bid"));
        }
        return ok(null);
    }

    // ---- images ----

    private File imageFile(String bid, String name) throws Exception {
        return s.blob("img-" + URLEncoder.encode(bid, "UTF-8") + "-" + URLEncoder.encode(name, "UTF-8"));
    }

    private StubServer.Reply qiniu(StubServer.Req r) throws Exception {
        StubServer.Reply refused = refuse(r);
        if (refused != null) {
            return refused;
        }
        String bid = r.str("bid");
        Map<String, Object> data = map();
        for (Object k : r.list("keys")) {
            String name = String.valueOf(k);
            switch (r.str("cmd")) {
                case "upload":
                    String t = UUID.randomUUID().toString().replace("-", "");
                    s.table("uploadTokens").put(t, bid);
                    data.put(name, r.base + "/sync/qiniu/upload?bid=" + URLEncoder.encode(bid, "UTF-8") + "&t=" + t);
                    break;
                case "download":
                    if (imageFile(bid, name).exists()) {
                        String param = r.str("param");
                        data.put(name, r.base + "/sync/qiniu/file/" + URLEncoder.encode(bid, "UTF-8") + "/"
                                + URLEncoder.encode(name, "UTF-8") + (param.isEmpty() ? "" : "?" + param));
                    }
                    break;
                case "delete":
                    imageFile(bid, name).delete();
                    break;
                default:
                    return fail(20001, "非法参数!");
            }
        }
        return ok(data);
    }

    /** The upload that the stand-in UploadManager makes with the token handed out above. */
    private StubServer.Reply imageUpload(StubServer.Req r) throws Exception {
        Object bid = s.table("uploadTokens").remove(r.str("t"));
        if (bid == null || !bid.equals(r.str("bid")) || r.str("key").isEmpty()) {
            return raw(401, "{\"error\":\"bad token\"}");
        }
        Files.write(imageFile(r.str("bid"), r.str("key")).toPath(), r.body);
        return raw(200, Json.write(map("key", r.str("key"))));
    }

    private StubServer.Reply image(StubServer.Req r) throws Exception {
        String[] parts = r.path.substring("/sync/qiniu/file/".length()).split("/", 2);
        File f = parts.length == 2 ? imageFile(parts[0], parts[1]) : null; // the path comes decoded
        if (f == null || !f.exists()) {
            return raw(404, "no such image");
        }
        return bytes(Files.readAllBytes(f.toPath()), "application/octet-stream");
    }
}
