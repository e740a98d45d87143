/*
 * Stand-in server (stubs/server), not the maker's service: the user manager (usermanager/terminal/*)
 * and the sync manager (syncmanager/terminal/*, control/*, machine/*, upgrade/version). Users,
 * tokens, verification codes, books, their members and controls are kept and answered from.
 * A verification code goes to this server's console, standing in for the SMS service. Nobody is a
 * paying member here.
 */
package stubserver;

import com.melvaren.lib.common.crypto.AesCrypto;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.rec;
import static stubserver.StubServer.recOrNew;

final class Accounts {

    private static final String USER = "/usermanager/terminal/";
    private static final String SYNC = "/syncmanager/";

    private final StubServer s;

    private Accounts(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        Accounts a = new Accounts(s);
        s.route(USER + "rand", r -> ok(map("rand", s.random.nextInt(1000000))));
        s.route(USER + "code", a::sendCode);
        s.route(USER + "codeCheck", a::checkCode);
        s.route(USER + "reg1", r -> a.register(r, true));
        s.route(USER + "reg0", r -> a.register(r, false));
        s.route(USER + "login", a::login);
        s.route(USER + "pwd1", a::resetPassword);
        s.route(USER + "profile", a::profile);
        s.route(USER + "updateProfile", a::updateProfile);
        s.route(USER + "member", a::member);
        s.route(USER + "join", r -> a.issue(a.newUser(null, null)));
        s.route(USER + "addApplyInfo", a::addApplyInfo);
        s.route(USER + "exchangeMember", r -> fail(20000, "激活码无效"));

        s.route(SYNC + "terminal/create", a::create);
        s.route(SYNC + "terminal/join", a::joinByQr);
        s.route(SYNC + "terminal/joinByCode", a::joinByCode);
        s.route(SYNC + "terminal/inviteBySms", a::inviteBySms);
        s.route(SYNC + "terminal/connect", a::connect);
        s.route(SYNC + "terminal/bookList", a::bookList);
        s.route(SYNC + "terminal/relationList", a::relationList);
        s.route(SYNC + "terminal/relationStatus", a::relationStatus);
        s.route(SYNC + "terminal/leave", a::leave);
        s.route(SYNC + "terminal/delBook", a::deleteBook);
        s.route(SYNC + "terminal/reuseBook", a::reuseBook);
        s.route(SYNC + "terminal/nimList", a::nimList);
        s.route(SYNC + "terminal/memberConfig", a::memberConfig);
        s.route(SYNC + "control/add", r -> a.control(r, "add"));
        s.route(SYNC + "control/get", a::controlList);
        s.route(SYNC + "control/del", r -> a.control(r, "del"));
        s.route(SYNC + "control/enable", r -> a.control(r, "enable"));
        s.route(SYNC + "control/disable", r -> a.control(r, "disable"));
        s.route(SYNC + "machine/scanAuthorize", a::scanAuthorize);
        s.route(SYNC + "machine/scanAuthorizeQuery", a::scanAuthorizeQuery);
        s.route(SYNC + "machine/scanLogin", a::scanLogin);
        s.route(SYNC + "machine/scanLoginQuery", a::scanLoginQuery);
        s.route(SYNC + "upgrade/version", a::version);
    }

    // ---- user manager ----

    private StubServer.Reply sendCode(StubServer.Req r) {
        String code = s.code6();
        s.table("codes").put(r.str("type") + ":" + r.str("cellphone"), code);
        StubServer.log("verification code for " + r.str("cellphone") + " (" + r.str("type") + "): " + code);
        return ok(null);
    }

    private boolean codeMatches(String type, String cellphone, String code) {
        Object kept = s.table("codes").get(type + ":" + cellphone);
        return kept != null && kept.equals(code);
    }

    private StubServer.Reply checkCode(StubServer.Req r) {
        if (!codeMatches(r.str("type"), r.str("cellphone"), r.str("code"))) {
            return fail(20101, "验证码错误");
        }
        return ok(map("code", r.str("code")));
    }

    private Map<String, Object> userByName(String name) {
        for (Object u : s.table("users").values()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> user = (Map<String, Object>) u;
            if (name.equals(user.get("name"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> newUser(String name, String password) {
        String id = s.nextId("user", 10001);
        Map<String, Object> user = recOrNew(s.table("users"), id);
        user.put("id", id);
        user.put("name", name);
        user.put("password", password);
        user.put("cellphone", name);
        return user;
    }

    private StubServer.Reply issue(Map<String, Object> user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.table("tokens").put(token, user.get("id"));
        return ok(map("id", user.get("id"), "token", token));
    }

    /** reg1 needs the code sent for "regist"; an id given is the auto-registered user named now. */
    private StubServer.Reply register(StubServer.Req r, boolean withCode) {
        String name = r.str("name");
        if (name.isEmpty() || r.str("password").isEmpty()) {
            return fail(20001, "非法参数!");
        }
        if (withCode && !codeMatches("regist", name, r.str("code"))) {
            return fail(20101, "验证码错误");
        }
        if (userByName(name) != null) {
            return fail(20202, "该账号已注册");
        }
        Map<String, Object> user = rec(s.table("users"), r.str("id"));
        if (user == null || user.get("name") != null) {
            user = newUser(name, r.str("password"));
        } else {
            user.put("name", name);
            user.put("password", r.str("password"));
            user.put("cellphone", name);
        }
        return issue(user);
    }

    private StubServer.Reply login(StubServer.Req r) {
        Map<String, Object> user = userByName(r.str("name"));
        if (user == null) {
            return fail(20104, "账号不存在");
        }
        if (!r.str("password").equals(user.get("password"))) {
            return fail(20105, "密码错误");
        }
        return issue(user);
    }

    private StubServer.Reply resetPassword(StubServer.Req r) {
        Map<String, Object> user = userByName(r.str("name"));
        if (user == null) {
            return fail(20104, "账号不存在");
        }
        if (!codeMatches("getpwd", r.str("name"), r.str("code"))) {
            return fail(20101, "验证码错误");
        }
        user.put("password", r.str("password"));
        return ok(null);
    }

    /** The user of the token, or null when the token is unknown. */
    private Map<String, Object> tokenUser(StubServer.Req r) {
        String id = s.user(r);
        return id == null ? null : rec(s.table("users"), id);
    }

    private StubServer.Reply profile(StubServer.Req r) {
        Map<String, Object> user = tokenUser(r);
        if (user == null) {
            return fail(20201, "请重新登录");
        }
        return ok(map("nickname", user.get("nickname"), "cellphone", user.get("cellphone"),
                "email", user.get("email"), "avatarUrl", user.get("avatarUrl"),
                "city", user.get("city"), "job", user.get("job")));
    }

    private StubServer.Reply updateProfile(StubServer.Req r) {
        Map<String, Object> user = tokenUser(r);
        if (user == null) {
            return fail(20201, "请重新登录");
        }
        for (Map.Entry<String, Object> e : r.obj("update").entrySet()) {
            if (e.getValue() != null) {
                user.put(e.getKey(), e.getValue());
            }
        }
        return ok(null);
    }

    /** Nobody is a paying member: level 0, no end time. */
    private StubServer.Reply member(StubServer.Req r) {
        String id = s.user(r);
        if (id == null) {
            return fail(20201, "请重新登录");
        }
        return ok(map("userId", id, "level", 0, "status", 0, "endTime", "", "endTimestamp", 0));
    }

    private StubServer.Reply addApplyInfo(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        s.table("applyInfo").put(s.nextId("apply", 1), r.p);
        return ok(null);
    }

    // ---- sync manager: books and members ----

    private Map<String, Object> book(String bid) {
        return rec(s.table("books"), bid);
    }

    /** host: the book's relay (init download goes there); interHost: its services (images, control). */
    private Map<String, Object> bookInfo(StubServer.Req r, String bid) {
        return map("id", bid, "host", r.base + "/sync/book", "interHost", r.base + "/sync", "isChain", 0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> relations(String bid) {
        return (Map<String, Object>) recOrNew(s.table("relations"), bid);
    }

    private StubServer.Reply create(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        String bid = s.nextId("book", 1001);
        Map<String, Object> book = recOrNew(s.table("books"), bid);
        book.put("owner", uid);
        book.put("organize", r.str("organize"));
        book.put("bookType", r.num("bookType"));
        book.put("status", 0);
        relations(bid).put(uid, map("type", 1, "status", 0, "role_uuid", ""));
        return ok(bookInfo(r, bid));
    }

    /** type: 1 a person, 2 a terminal authorised by scan (the app lists it as a cash register). */
    private StubServer.Reply join(StubServer.Req r, String uid, String bid, String role, int type) {
        Map<String, Object> book = book(bid);
        if (book == null || ((Number) book.get("status")).intValue() != 0) {
            return fail(20204, "店铺不存在");
        }
        if (!relations(bid).containsKey(uid)) {
            relations(bid).put(uid, map("type", type, "status", 0, "role_uuid", role));
        }
        Map<String, Object> info = bookInfo(r, bid);
        info.put("role_uuid", role);
        return ok(info);
    }

    /** param: the store's QR payload, "version|key+cipher" as QrCodeParser signs it, or its URL. */
    private StubServer.Reply joinByQr(StubServer.Req r) throws Exception {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20102, "授权失效");
        }
        Map<String, Object> payload = qrPayload(r.str("param"));
        if (payload.isEmpty() || ((Number) payload.getOrDefault("time", 0L)).longValue() < System.currentTimeMillis() / 1000) {
            return fail(20204, "二维码无效");
        }
        return join(r, uid, String.valueOf(payload.get("bid")), String.valueOf(payload.getOrDefault("role_uuid", "")), 1);
    }

    static Map<String, Object> qrPayload(String qr) throws Exception {
        int q = qr.indexOf("qr=");
        if (q >= 0) {
            qr = qr.substring(q + 3);
            int amp = qr.indexOf('&');
            if (amp >= 0) {
                qr = qr.substring(0, amp);
            }
        }
        qr = URLDecoder.decode(qr.replace("+", "%2B"), "UTF-8");
        int bar = qr.indexOf('|');
        if (bar < 0 || qr.length() < bar + 17) {
            return map();
        }
        return Json.object(AesCrypto.decrypt(qr.substring(bar + 17), qr.substring(bar + 1, bar + 17)));
    }

    private StubServer.Reply inviteBySms(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (book(r.str("bid")) == null) {
            return fail(20204, "店铺不存在");
        }
        String code = s.code6();
        s.table("invites").put(code, r.str("bid"));
        StubServer.log("invite code for " + r.str("cellphone") + " to book " + r.str("bid") + ": " + code);
        return ok(null);
    }

    private StubServer.Reply joinByCode(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        Object bid = s.table("invites").remove(r.str("code"));
        if (bid == null) {
            return fail(20101, "邀请码错误");
        }
        return join(r, uid, String.valueOf(bid), "", 1);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply connect(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : s.table("relations").entrySet()) {
            Map<String, Object> rel = (Map<String, Object>) ((Map<String, Object>) e.getValue()).get(uid);
            Map<String, Object> book = book(e.getKey());
            if (rel != null && book != null) {
                // a deleted book stays listed, disabled, so that its owner can reuse it
                Map<String, Object> info = bookInfo(r, e.getKey());
                boolean enabled = ((Number) book.get("status")).intValue() == 0 && ((Number) rel.get("status")).intValue() == 0;
                info.put("status", enabled ? 0 : 1);
                list.add(info);
            }
        }
        return ok(map("list", list));
    }

    /** type 0: books the user owns, 1: books joined. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply bookList(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : s.table("relations").entrySet()) {
            if (((Map<String, Object>) e.getValue()).containsKey(uid)) {
                Map<String, Object> book = book(e.getKey());
                list.add(map("type", uid.equals(book.get("owner")) ? 0 : 1, "bookId", e.getKey()));
            }
        }
        return ok(map("list", list));
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply relationList(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : relations(r.str("bid")).entrySet()) {
            Map<String, Object> rel = (Map<String, Object>) e.getValue();
            list.add(map("bookId", r.str("bid"), "userId", e.getKey(), "type", rel.get("type"), "status", rel.get("status")));
        }
        return ok(map("list", list));
    }

    /** Only the owner changes, removes or restores. */
    private boolean isOwner(StubServer.Req r) {
        Map<String, Object> book = book(r.str("bid"));
        String uid = s.user(r);
        return book != null && uid != null && uid.equals(book.get("owner"));
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply relationStatus(StubServer.Req r) {
        Map<String, Object> rel = (Map<String, Object>) relations(r.str("bid")).get(r.str("uid"));
        if (!isOwner(r) || rel == null) {
            return fail(20203, "无权操作");
        }
        rel.put("status", r.num("status"));
        return ok(null);
    }

    private StubServer.Reply leave(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        if (!uid.equals(r.str("uid")) && !isOwner(r)) {
            return fail(20000, "无权操作");
        }
        if (relations(r.str("bid")).remove(r.str("uid")) == null) {
            return fail(20203, "不在该店铺");
        }
        return ok(null);
    }

    private StubServer.Reply deleteBook(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (!isOwner(r)) {
            return fail(20203, "只有店铺创建者才可删除店铺");
        }
        book(r.str("bid")).put("status", 1);
        return ok(null);
    }

    private StubServer.Reply reuseBook(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (!isOwner(r)) {
            return fail(20203, "只有店铺创建者才可重新启用店铺");
        }
        book(r.str("bid")).put("status", 0);
        return ok(null);
    }

    /** The IM stand-in signs users in with these. */
    private StubServer.Reply nimList(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (String uid : relations(r.str("bid")).keySet()) {
            // an IM account is not a user id: the app keeps both as keys of one table
            list.add(map("userId", uid, "token", "nim-" + uid, "nimId", "im" + uid));
        }
        return ok(map("list", list));
    }

    /** Not a member: no paid books, staff, machines or stores, no end time. */
    private StubServer.Reply memberConfig(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        return ok(map("userId", uid, "bookType", r.num("bookType"), "bookCount", 0, "actorCount", 0,
                "machineCount", 0, "storeCount", 0, "endTime", 0));
    }

    // ---- controls ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> controls(StubServer.Req r) {
        return (Map<String, Object>) recOrNew(s.table("controls"), r.str("bid") + ":" + r.num("dataType"));
    }

    private StubServer.Reply control(StubServer.Req r, String cmd) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> controls = controls(r);
        String key = r.str("dataKey");
        switch (cmd) {
            case "add":
                controls.put(key, r.num("status"));
                break;
            case "del":
                controls.remove(key);
                break;
            default:
                if (!controls.containsKey(key)) {
                    return fail(20000, "没有该限制");
                }
                controls.put(key, "enable".equals(cmd) ? 1 : 0);
        }
        return ok(null);
    }

    private StubServer.Reply controlList(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : controls(r).entrySet()) {
            list.add(map("dataKey", e.getKey(), "status", e.getValue()));
        }
        return ok(map("list", list));
    }

    // ---- scan between terminals: one shows a QR with a uuid, the other scans it ----

    /** A scanned code is kept under its uuid, which the showing terminal polls with. */
    private static String scanned(StubServer.Req r) throws Exception {
        return String.valueOf(qrPayload(r.str("param")).get("uuid"));
    }

    private StubServer.Reply scanAuthorize(StubServer.Req r) throws Exception {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (book(r.str("bid")) == null) {
            return fail(20204, "店铺不存在");
        }
        s.table("scanAuthorize").put(scanned(r), r.str("bid"));
        return ok(null);
    }

    private StubServer.Reply scanAuthorizeQuery(StubServer.Req r) {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        Object bid = s.table("scanAuthorize").remove(r.str("uuid"));
        if (bid == null) {
            return fail(20206, "等待扫码");
        }
        return join(r, uid, String.valueOf(bid), "", 2);
    }

    private StubServer.Reply scanLogin(StubServer.Req r) throws Exception {
        String uid = s.user(r);
        if (uid == null) {
            return fail(20201, "请重新登录");
        }
        s.table("scanLogin").put(scanned(r), uid);
        return ok(null);
    }

    private StubServer.Reply scanLoginQuery(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Object uid = s.table("scanLogin").remove(r.str("uuid"));
        if (uid == null) {
            return fail(20206, "等待扫码");
        }
        return ok(map("uid", uid));
    }

    /** The version given at start (--version CODE:NAME:URL), or none. */
    private StubServer.Reply version(StubServer.Req r) {
        if (s.version == null) {
            return fail(20000, "没有新版本");
        }
        String[] v = s.version.split(":", 3);
        return ok(map("app", r.str("app"), "versionCode", Long.parseLong(v[0]), "versionName", v.length > 1 ? v[1] : v[0],
                "date", "", "url", v.length > 2 ? v[2] : ""));
    }
}
