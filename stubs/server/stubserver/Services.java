/*
 * Stand-in server (stubs/server), not the maker's service: member cards (mmr-credit/inter/terminal),
 * finance and pay, cloud print, the window list, GPS collector, goods base data and feedback.
 * Member cards keep their balances and trades. A payment never succeeds here: WeChat and CMBC pay
 * answer unpaid, and no pay account is bound. Cloud print keeps the bindings and the auto-order
 * setting it is given; there is no cloud print server behind it, so activating a printer fails.
 * Print templates, windows and goods are answered from the tables "printTemplates" {bid: data},
 * "windows" [{name, imgUrl, serverHref}] and "goods" {bid: [goods]} of state.json; none ship.
 */
package stubserver;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.raw;
import static stubserver.StubServer.rec;
import static stubserver.StubServer.recOrNew;

final class Services {

    private static final String MEMBER = "/mmr-credit/inter/terminal/";
    private static final String CLOUD = "/cloudprint/";

    private final StubServer s;

    private Services(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        Services h = new Services(s);
        s.route(MEMBER + "memberSelect", h::memberSelect);
        s.route(MEMBER + "memberCreate", h::memberCreate);
        s.route(MEMBER + "memberConsume", h::memberConsume);
        s.route(MEMBER + "memberPassword", h::memberPassword);
        s.route(MEMBER + "memberRefund", h::memberRefund);
        s.route(MEMBER + "memberRecharge", h::memberRecharge);

        s.route("/finance/common/account/status", r -> h.signedIn(r, () -> ok(map("weixinSl", 1))));
        s.route("/finance/weixin/sl/micropay/pay", h::unpaid);
        s.route("/finance/weixin/sl/micropay/orderquery", h::unpaid);
        s.route("/finance/weixin/sl/micropay/refund", h::unpaid);
        s.route("/finance/weixin/sl/account/bind", h::unpaid);
        s.route("/pay/finance/cmbc/scanPay", h::unpaid);
        s.route("/pay/finance/cmbc/qrPay", h::unpaid);
        s.route("/pay/finance/cmbc/payRet", h::unpaid);
        s.route("/pay/finance/cmbc/refund", h::unpaid);
        s.route("/pay/finance/cmbc/refundRet", h::unpaid);
        s.route("/provide/bind/get", r -> h.signedIn(r, () ->
                ok(map("bindId", "bind-" + r.str("bid"), "merchant", 1, "weixin", 1, "ali", 1))));

        s.route("/provide/templates", r -> h.signedIn(r, () -> {
            Object kept = s.table("printTemplates").get(r.str("bid"));
            return ok(kept == null ? map() : kept);
        }));
        s.route("/provide/cloudprint/activateprint", r -> fail(30001, "没有云打印服务器"));
        s.route(CLOUD + "autogetorder/state", r -> h.signedIn(r, () ->
                ok(map("result", s.table("autoGetOrder").containsKey(r.str("bookId")) ? 1 : 0))));
        s.route(CLOUD + "setautogetorder", r -> h.signedIn(r, () ->
                ok(map("result", s.table("autoGetOrder").put(r.str("bookId"), r.str("userId")) == null ? 1 : -1))));
        s.route(CLOUD + "cancelautogetorder", r -> h.signedIn(r, () -> {
            s.table("autoGetOrder").remove(r.str("bookId"));
            return ok(map("result", 1));
        }));
        s.route(CLOUD + "bindprint", r -> h.printerBinding(r, true, false));
        s.route(CLOUD + "pollbind/result", r -> h.printerBinding(r, true, true));
        s.route(CLOUD + "unbindprint", r -> h.printerBinding(r, false, false));
        s.route(CLOUD + "pollunbind/result", r -> h.printerBinding(r, false, true));

        s.route("/mmr-window/window/list", r -> h.signedIn(r, () ->
                ok(map("list", s.state.getOrDefault("windows", new ArrayList<>())))));
        s.route("/data-web/gps/collector", r -> {
            s.table("gps").put(s.nextId("gps", 1), r.p);
            return ok(null);
        });
        s.route("/merchants-web/device/basedata/goods", r -> h.signedIn(r, () -> {
            Object goods = s.table("goods").get(r.str("bid"));
            return ok(map("goods", goods == null ? new ArrayList<>() : goods));
        }));
        s.route("/feedback/addfeedback.html", r -> {
            s.table("feedback").put(s.nextId("feedback", 1), r.str("data"));
            return ok(map("result", true));
        });
        s.route("/api/v3/projects/8/uploads", h::feedbackUpload);
        s.route("/api/v3/projects/8/issues", r -> {
            String id = s.nextId("issue", 1);
            s.table("issues").put(id, map("title", r.str("title"), "description", r.str("description"), "labels", r.str("labels")));
            return raw(201, Json.write(map("id", Long.parseLong(id))));
        });
    }

    interface Answer {
        StubServer.Reply get() throws Exception;
    }

    private StubServer.Reply signedIn(StubServer.Req r, Answer answer) throws Exception {
        return s.user(r) == null ? fail(20201, "请重新登录") : answer.get();
    }

    /** No pay account is bound here, so nothing is ever paid or refunded. */
    private StubServer.Reply unpaid(StubServer.Req r) {
        return fail(30001, "未开通支付");
    }

    // ---- member cards: amounts in fen ----

    private Map<String, Object> cards(StubServer.Req r) {
        return recOrNew(s.table("memberCards"), r.str("bookId"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> card(StubServer.Req r) {
        for (Object o : cards(r).values()) {
            Map<String, Object> card = (Map<String, Object>) o;
            if (!r.str("mCellphone").isEmpty() ? r.str("mCellphone").equals(card.get("cellphone"))
                    : !r.str("mCardId").isEmpty() && r.str("mCardId").equals(card.get("cardId"))) {
                return card;
            }
        }
        return null;
    }

    private static long balance(Map<String, Object> card) {
        return ((Number) card.get("cardAmount")).longValue();
    }

    private StubServer.Reply memberSelect(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> card = card(r);
        return card == null ? fail(40001, "会员不存在") : ok(map("cardId", card.get("cardId"), "cellphone", card.get("cellphone"),
                "memberId", card.get("memberId"), "name", card.get("name"), "cardAmount", card.get("cardAmount")));
    }

    private StubServer.Reply memberCreate(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (card(r) != null) {
            return fail(40002, "该会员已存在");
        }
        String id = s.nextId("member", 1);
        cards(r).put(id, map("memberId", id, "cellphone", r.str("mCellphone"), "cardId", r.str("mCardId"),
                "cardInnerId", r.str("mCardInnerId"), "name", r.str("mRealName"), "password", "",
                "cardAmount", r.num("mAmount") + r.num("mExtraAmount"), "trades", map()));
        trade(rec(cards(r), id), r, "create", r.num("mAmount") + r.num("mExtraAmount"));
        return ok(map("memberId", Long.parseLong(id)));
    }

    @SuppressWarnings("unchecked")
    private void trade(Map<String, Object> card, StubServer.Req r, String type, long amount) {
        ((Map<String, Object>) card.get("trades")).put(r.str("mTradeNo").isEmpty() ? s.nextId("trade", 1) : r.str("mTradeNo"),
                map("type", type, "amount", amount, "refunded", 0, "memo", r.str("memo")));
    }

    private boolean passwordOk(Map<String, Object> card, String password) {
        String kept = String.valueOf(card.get("password"));
        return kept.isEmpty() || kept.equals(password);
    }

    private StubServer.Reply memberConsume(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> card = card(r);
        if (card == null) {
            return fail(40001, "会员不存在");
        }
        if (!passwordOk(card, r.str("mPassword"))) {
            return fail(40003, "会员卡密码错误");
        }
        long amount = r.num("mAmount");
        if (amount > balance(card)) {
            return fail(40004, "会员卡余额不足");
        }
        card.put("cardAmount", balance(card) - amount);
        trade(card, r, "consume", amount);
        return ok(map("cardAmount", card.get("cardAmount")));
    }

    private StubServer.Reply memberPassword(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> card = card(r);
        if (card == null) {
            return fail(40001, "会员不存在");
        }
        if (!passwordOk(card, r.str("mOldPassword"))) {
            return fail(40003, "原密码错误");
        }
        card.put("password", r.str("mPassword"));
        return ok(null);
    }

    /** Gives back part or all of a consume trade (mPayTradeNo), never more than it took. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply memberRefund(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> card = card(r);
        if (card == null) {
            return fail(40001, "会员不存在");
        }
        Map<String, Object> paid = rec((Map<String, Object>) card.get("trades"), r.str("mPayTradeNo"));
        if (paid == null || !"consume".equals(paid.get("type"))) {
            return fail(40005, "原交易不存在");
        }
        long amount = r.num("mAmount");
        long refunded = ((Number) paid.get("refunded")).longValue();
        if (refunded + amount > ((Number) paid.get("amount")).longValue()) {
            return fail(40006, "退款金额超过原交易");
        }
        paid.put("refunded", refunded + amount);
        card.put("cardAmount", balance(card) + amount);
        trade(card, r, "refund", amount);
        return ok(map("cardAmount", card.get("cardAmount")));
    }

    private StubServer.Reply memberRecharge(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> card = card(r);
        if (card == null) {
            return fail(40001, "会员不存在");
        }
        long amount = r.num("mAmount") + r.num("mExtraAmount");
        card.put("cardAmount", balance(card) + amount);
        trade(card, r, "recharge", amount);
        return ok(map("cardAmount", card.get("cardAmount")));
    }

    // ---- cloud print bindings: bind/unbind answer "poll" (1), the poll gives the outcome ----

    private StubServer.Reply printerBinding(StubServer.Req r, boolean bind, boolean poll) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> bindings = recOrNew(s.table("printerBindings"), r.str("bookId"));
        String code = r.str("bindingCode");
        if (!poll) {
            if (!bind && !bindings.containsKey(code)) {
                return ok(map("result", -2));
            }
            bindings.put(code, bind ? "binding" : "unbinding");
            return ok(map("result", 1));
        }
        Object pending = bindings.get(code);
        if (bind && "binding".equals(pending)) {
            bindings.put(code, "bound");
        } else if (!bind && "unbinding".equals(pending)) {
            bindings.remove(code);
        } else {
            return ok(map("result", -1));
        }
        return ok(map("result", 0));
    }

    // ---- feedback attachments, as the project tracker takes them (HTTP 201) ----

    private StubServer.Reply feedbackUpload(StubServer.Req r) throws Exception {
        if (r.file == null) {
            return raw(400, "{\"message\":\"file is missing\"}");
        }
        String id = s.nextId("upload", 1);
        Files.write(s.blob("upload-" + id).toPath(), r.file);
        String url = "/uploads/" + id;
        return raw(201, Json.write(map("url", url, "markdown", "[upload-" + id + "](" + url + ")")));
    }
}
