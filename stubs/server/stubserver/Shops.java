/*
 * Stand-in server (stubs/server), not the maker's service: the shop mall (mall/*), the waimai shop
 * (waimai/shop/*) and the takeout proxy (provider/*). It keeps the shops, desks, goods, dishes,
 * categories, platform bindings and orders it is given. Orders to pull are those placed in a store:
 * customers place them with mall/order/place (bookId, order) and provider/order/place (bid, order),
 * as the shoppers' side of the platforms, which the app does not have. Region lists for the shop
 * address come from the "addresses" table of state.json ({parentId: [{id, name}]}) when one is
 * given; none ship with the server.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.rec;
import static stubserver.StubServer.recOrNew;

final class Shops {

    private static final String MALL = "/mall/";
    private static final String WAIMAI = "/waimai/shop/";
    private static final String PROXY = "/provider/";

    private final StubServer s;

    private Shops(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        Shops h = new Shops(s);
        s.route(MALL + "admin/regMerchant", h::registerMerchant);
        s.route(MALL + "admin/deskStatus", h::deskStatus);
        s.route(MALL + "admin/changeModel", h::changeModel);
        s.route(MALL + "admin/getQrCode", h::qrCode);
        s.route(MALL + "address/getAddressList", h::addresses);
        s.route(MALL + "order/place", h::placeMallOrder);
        s.route(MALL + "order/pullOrder", h::pullMallOrders);
        s.route(MALL + "order/deliveryOrder", r -> h.mallOrder(r, 2));
        s.route(MALL + "order/completeOrder", r -> h.mallOrder(r, 3));
        s.route(MALL + "order/cancelOrder", r -> h.mallOrder(r, 4));
        s.route(WAIMAI + "sync", h::shopSync);
        s.route(WAIMAI + "putOn", h::shopPutOn);
        s.route(WAIMAI + "summary", h::shopSummary);

        s.route(PROXY + "book/register", r -> h.takeoutBook(r, "register"));
        s.route(PROXY + "book/queryBook", h::queryBook);
        s.route(PROXY + "book/autoReceive", r -> h.takeoutBook(r, "autoReceive"));
        s.route(PROXY + "book/queryAuto", h::queryAuto);
        s.route(PROXY + "book/setTime", r -> h.takeoutBook(r, "setTime"));
        s.route(PROXY + "book/operate", r -> h.takeoutBook(r, "operate"));
        s.route(PROXY + "book/binds", h::binds);
        s.route(PROXY + "category/add", r -> h.category(r, "add"));
        s.route(PROXY + "category/update", r -> h.category(r, "update"));
        s.route(PROXY + "category/delete", r -> h.category(r, "delete"));
        s.route(PROXY + "dish/putOn", h::dishPutOn);
        s.route(PROXY + "dish/putOff", r -> h.dishOff(r, false));
        s.route(PROXY + "dish/delete", r -> h.dishOff(r, true));
        s.route(PROXY + "dish/abstracts", h::dishAbstracts);
        s.route(PROXY + "bind/sync", h::bindSync);
        s.route(PROXY + "bind/mtBind", r -> h.bind(r, 1, true));
        s.route(PROXY + "bind/elmBind", r -> h.bind(r, 2, true));
        s.route(PROXY + "bind/mtUnbind", r -> h.bind(r, 1, false));
        s.route(PROXY + "order/place", h::placeTakeoutOrder);
        s.route(PROXY + "order/query", h::queryOrders);
        s.route(PROXY + "order/queryOrderByIds", h::ordersByIds);
        s.route(PROXY + "order/pullComplete", r -> h.pull(r, "8", "pulled"));
        s.route(PROXY + "order/pullBack", h::pullBack);
        s.route(PROXY + "order/count", h::count);
        s.route(PROXY + "order/confirm", r -> h.orderStatus(r, "4"));
        s.route(PROXY + "order/cancel", r -> h.orderStatus(r, "9"));
        s.route(PROXY + "order/delivering", r -> h.orderStatus(r, "6"));
        s.route(PROXY + "order/deliveringFinish", r -> h.orderStatus(r, "8"));
        s.route(PROXY + "order/deliveringCancel", r -> h.orderStatus(r, "4"));
        s.route(PROXY + "order/agreeRefund", r -> h.refund(r, true));
        s.route(PROXY + "order/rejectRefund", r -> h.refund(r, false));
    }

    // ---- shop mall ----

    private StubServer.Reply registerMerchant(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> shop = recOrNew(s.table("mallShops"), r.str("bookId"));
        shop.putAll(r.p);
        shop.remove("token");
        return ok(null);
    }

    private Map<String, Object> shop(StubServer.Req r) {
        return rec(s.table("mallShops"), r.str("bookId"));
    }

    private StubServer.Reply deskStatus(StubServer.Req r) {
        if (s.user(r) == null || shop(r) == null) {
            return fail(60003, "店铺未开通");
        }
        Map<String, Object> desks = recOrNew(s.table("mallDesks"), r.str("bookId"));
        if ("change".equals(r.str("cmd"))) {
            desks.put(r.str("toDesk"), desks.remove(r.str("desk")));
        } else {
            desks.put(r.str("desk"), r.str("cmd"));
        }
        return ok(null);
    }

    private StubServer.Reply changeModel(StubServer.Req r) {
        if (s.user(r) == null || shop(r) == null) {
            return fail(60003, "店铺未开通");
        }
        shop(r).put("shopModel", r.str("shopModel"));
        return ok(null);
    }

    private StubServer.Reply qrCode(StubServer.Req r) {
        if (s.user(r) == null || shop(r) == null) {
            return fail(60003, "店铺未开通");
        }
        return ok(map("qrCode", r.base + MALL + "shop?bookId=" + r.str("bookId"), "name", shop(r).get("name")));
    }

    private StubServer.Reply addresses(StubServer.Req r) {
        Object list = s.table("addresses").get(r.str("parentId"));
        return ok(list == null ? new ArrayList<>() : list);
    }

    @SuppressWarnings("unchecked")
    private List<Object> mallOrders(String bookId) {
        return (List<Object>) s.table("mallOrders").computeIfAbsent(bookId, k -> new ArrayList<>());
    }

    /** A shopper's order in an opened shop. */
    private StubServer.Reply placeMallOrder(StubServer.Req r) {
        if (shop(r) == null) {
            return fail(60003, "店铺未开通");
        }
        Map<String, Object> order = r.obj("order");
        order.put("id", s.nextId("mallOrder", 1));
        order.put("accountId", r.str("bookId"));
        order.put("shopName", shop(r).get("name"));
        order.putIfAbsent("status", 1);
        order.put("erpPullStatus", 0);
        order.put("createTime", System.currentTimeMillis());
        mallOrders(r.str("bookId")).add(order);
        return ok(map("id", order.get("id")));
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply pullMallOrders(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Object o : mallOrders(r.str("bookId"))) {
            Map<String, Object> order = (Map<String, Object>) o;
            if (((Number) order.get("erpPullStatus")).intValue() == 0) {
                order.put("erpPullStatus", 1);
                list.add(order);
            }
        }
        return list.isEmpty() ? fail(60002, "没有新订单") : ok(list);
    }

    /** 2 delivered, 3 completed, 4 cancelled. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply mallOrder(StubServer.Req r, int status) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        for (Object orders : s.table("mallOrders").values()) {
            for (Object o : (List<Object>) orders) {
                Map<String, Object> order = (Map<String, Object>) o;
                if (r.str("orderId").equals(order.get("id"))) {
                    order.put("status", status);
                    if (status == 2) {
                        order.put("deliveryCompany", r.str("deliveryCompany"));
                        order.put("deliveryNo", r.str("deliveryNo"));
                    } else if (status == 4) {
                        order.put("cancelReason", r.str("reason"));
                    }
                    return ok(null);
                }
            }
        }
        return fail(20000, "订单不存在");
    }

    // ---- waimai shop: the goods put on its shelf ----

    private StubServer.Reply shopSync(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        recOrNew(s.table("waimaiShops"), r.str("bookId")).put("userId", r.str("userId"));
        return ok(null);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply shopPutOn(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> goods = recOrNew(s.table("waimaiGoods"), r.str("bookId"));
        List<Object> bound = new ArrayList<>();
        for (Object o : r.list("skuList")) {
            Map<String, Object> sku = (Map<String, Object>) o;
            String bindId = s.nextId("waimaiSku", 1);
            sku.put("bindId", Long.parseLong(bindId));
            sku.put("onShelf", 1);
            goods.put(bindId, sku);
            bound.add(sku);
        }
        return ok(bound);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply shopSummary(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> summary = new ArrayList<>();
        for (Object o : recOrNew(s.table("waimaiGoods"), r.str("bookId")).values()) {
            Map<String, Object> sku = (Map<String, Object>) o;
            if (r.str("goodsId").isEmpty() || r.str("goodsId").equals(String.valueOf(sku.get("goodsId")))) {
                summary.add(sku);
            }
        }
        return ok(map("summary", summary));
    }

    // ---- takeout proxy: the store on the platforms ----

    private Map<String, Object> takeout(StubServer.Req r) {
        return recOrNew(s.table("takeout"), r.str("bid"));
    }

    private StubServer.Reply takeoutBook(StubServer.Req r, String cmd) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> book = takeout(r);
        switch (cmd) {
            case "register":
                book.put("bName", r.str("bName"));
                book.put("bAddress", r.str("bAddress"));
                book.put("latitude", r.str("latitude"));
                book.put("longitude", r.str("longitude"));
                book.put("phone", r.str("phone"));
                break;
            case "autoReceive":
                book.put("auto", r.num("status"));
                break;
            case "setTime":
                book.put("openTime", r.str("time"));
                break;
            default:
                book.put("openStatus", r.num("operate"));
        }
        return ok(null);
    }

    private StubServer.Reply queryBook(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> book = takeout(r);
        if (!book.containsKey("bName")) {
            return fail(20000, "店铺未注册");
        }
        return ok(map("bookInfo", map("openStatus", book.getOrDefault("openStatus", 0), "openTime", book.getOrDefault("openTime", ""))));
    }

    private StubServer.Reply queryAuto(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        return ok(map("auto", takeout(r).getOrDefault("auto", 0)));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sub(StubServer.Req r, String name) {
        return (Map<String, Object>) takeout(r).computeIfAbsent(name, k -> map());
    }

    /** Platform bindings: 1 Meituan, 2 Eleme; the url is the platform's page to authorize. */
    private StubServer.Reply bind(StubServer.Req r, int type, boolean bind) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        if (bind) {
            sub(r, "binds").put(String.valueOf(type), map("type", type, "syncTimes", 0, "bName", r.str("bName")));
        } else {
            sub(r, "binds").remove(String.valueOf(type));
        }
        return ok(map("url", r.base + PROXY + "bind/page?bid=" + r.str("bid") + "&type=" + type));
    }

    private StubServer.Reply binds(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        return ok(map("binds", new ArrayList<>(sub(r, "binds").values())));
    }

    private StubServer.Reply category(StubServer.Req r, String cmd) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> categories = sub(r, "categories");
        if ("delete".equals(cmd)) {
            for (Object name : r.list("names")) {
                categories.remove(String.valueOf(name));
            }
        } else {
            categories.remove(r.str("oldName"));
            categories.put(r.str("newName"), map("newName", r.str("newName"), "index", r.str("index")));
        }
        return ok(null);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply dishPutOn(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> dishes = sub(r, "dishes");
        for (Object o : r.list("dishes")) {
            Map<String, Object> dish = (Map<String, Object>) o;
            if (String.valueOf(dish.getOrDefault("id", "")).isEmpty()) {
                dish.put("id", s.nextId("dish", 1));
            }
            dish.put("resource", r.num("resource"));
            dish.put("onShelf", 1);
            dishes.put(String.valueOf(dish.get("id")), dish);
        }
        return ok(null);
    }

    /** putOff takes dishes off the shelf (dishIds: [id]); delete drops them (dishIds: {resource: [id]}). */
    @SuppressWarnings("unchecked")
    private StubServer.Reply dishOff(StubServer.Req r, boolean delete) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> dishes = sub(r, "dishes");
        List<Object> ids = new ArrayList<>();
        if (delete) {
            for (Object list : r.obj("dishIds").values()) {
                ids.addAll((List<Object>) list);
            }
        } else {
            ids = r.list("dishIds");
        }
        for (Object id : ids) {
            Map<String, Object> dish = rec(dishes, String.valueOf(id));
            if (delete) {
                dishes.remove(String.valueOf(id));
            } else if (dish != null) {
                dish.put("onShelf", 0);
            }
        }
        return ok(null);
    }

    @SuppressWarnings("unchecked")
    private StubServer.Reply dishAbstracts(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> abstracts = new ArrayList<>();
        for (Object id : r.list("dishIds")) {
            Map<String, Object> dish = rec(sub(r, "dishes"), String.valueOf(id));
            if (dish == null) {
                continue;
            }
            List<Object> skus = new ArrayList<>();
            for (Object o : (List<Object>) dish.getOrDefault("skus", new ArrayList<>())) {
                Map<String, Object> sku = (Map<String, Object>) o;
                skus.add(map("skuId", sku.get("id"), "price", sku.get("price"), "stock", sku.get("count")));
            }
            abstracts.add(map("dishId", dish.get("id"), "price", dish.get("price"), "skuAbstracts", skus));
        }
        return ok(map("dishAbstracts", abstracts));
    }

    /** What the store has on a platform, for the app to take into its products. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply bindSync(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> dishes = new ArrayList<>();
        List<Object> units = new ArrayList<>();
        List<Object> unitNames = new ArrayList<>();
        for (Object o : sub(r, "dishes").values()) {
            Map<String, Object> dish = (Map<String, Object>) o;
            if (((Number) dish.get("resource")).longValue() == r.num("resource")) {
                dishes.add(dish);
                Object unit = dish.get("unitName");
                if (unit != null && !unitNames.contains(unit)) {
                    unitNames.add(unit);
                    units.add(map("unitName", unit));
                }
            }
        }
        Map<String, Object> bind = rec(sub(r, "binds"), String.valueOf(r.num("resource")));
        if (bind != null) {
            bind.put("syncTimes", ((Number) bind.get("syncTimes")).longValue() + 1);
        }
        return ok(map("sync", 0, "skus", new ArrayList<>(), "categories", new ArrayList<>(sub(r, "categories").values()),
                "units", units, "dishes", dishes));
    }

    // ---- takeout orders: 1 placed, 4 confirmed, 6 delivering, 8 completed, 9 cancelled ----

    @SuppressWarnings("unchecked")
    private List<Object> orders(StubServer.Req r) {
        return (List<Object>) takeout(r).computeIfAbsent("orders", k -> new ArrayList<>());
    }

    /** A shopper's order on a platform (resource 1 Meituan, 2 Eleme) for this store. */
    private StubServer.Reply placeTakeoutOrder(StubServer.Req r) {
        if (!takeout(r).containsKey("bName")) {
            return fail(20000, "店铺未注册");
        }
        Map<String, Object> order = r.obj("order");
        String id = s.nextId("takeoutOrder", 1);
        order.put("orderId", id);
        order.putIfAbsent("orderIdView", id);
        order.putIfAbsent("resource", 1);
        order.put("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        order.put("daySeq", String.valueOf(orders(r).size() + 1));
        order.put("status", "1");
        order.putIfAbsent("payType", "2");
        order.putIfAbsent("shippingFee", "0");
        order.putIfAbsent("packageFee", "0");
        order.putIfAbsent("detail", new ArrayList<>());
        order.putIfAbsent("total", "0");
        order.putIfAbsent("originalPrice", order.get("total"));
        orders(r).add(order);
        return ok(map("orderId", id));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> order(StubServer.Req r, String id) {
        for (Object o : orders(r)) {
            if (id.equals(((Map<String, Object>) o).get("orderId"))) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    /** status 0 lists every order. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply queryOrders(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Object o : orders(r)) {
            Map<String, Object> order = (Map<String, Object>) o;
            if (r.num("status") == 0 || String.valueOf(r.num("status")).equals(order.get("status"))) {
                list.add(order);
            }
        }
        int from = (int) Math.min(r.num("offset"), list.size());
        int to = r.num("limit") > 0 ? (int) Math.min(from + r.num("limit"), list.size()) : list.size();
        return ok(map("orders", new ArrayList<>(list.subList(from, to))));
    }

    private StubServer.Reply ordersByIds(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Object id : r.list("orderIds")) {
            Map<String, Object> order = order(r, String.valueOf(id));
            if (order != null) {
                list.add(order);
            }
        }
        return ok(map("orders", list));
    }

    /** Orders in a status that the store has not pulled yet; each is pulled once. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply pull(StubServer.Req r, String status, String mark) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Object o : orders(r)) {
            Map<String, Object> order = (Map<String, Object>) o;
            if (status.equals(order.get("status")) && !order.containsKey(mark)) {
                order.put(mark, 1);
                list.add(order);
            }
        }
        return ok(map("orders", list));
    }

    /** Orders booked in the store (pulled) and cancelled or refunded since: the store takes them back. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply pullBack(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        List<Object> list = new ArrayList<>();
        for (Object o : orders(r)) {
            Map<String, Object> order = (Map<String, Object>) o;
            if (order.containsKey("pulled") && "9".equals(order.get("status")) && !order.containsKey("pulledBack")) {
                order.put("pulledBack", 1);
                list.add(map("resource", order.get("resource"), "orderId", order.get("orderIdView")));
            }
        }
        return ok(map("orders", list));
    }

    /** New orders waiting for the store. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply count(StubServer.Req r) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        int count = 0;
        for (Object o : orders(r)) {
            if ("1".equals(((Map<String, Object>) o).get("status"))) {
                count++;
            }
        }
        return ok(map("count", count));
    }

    private StubServer.Reply orderStatus(StubServer.Req r, String status) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> order = order(r, r.str("orderId"));
        if (order == null) {
            return fail(20000, "订单不存在");
        }
        order.put("status", status);
        if ("9".equals(status)) {
            order.put("cancelReason", r.str("reason"));
            order.put("cancelReasonCode", r.str("reasonCode"));
        }
        return ok(null);
    }

    private StubServer.Reply refund(StubServer.Req r, boolean agree) {
        if (s.user(r) == null) {
            return fail(20201, "请重新登录");
        }
        Map<String, Object> order = order(r, r.str("orderId"));
        if (order == null) {
            return fail(20000, "订单不存在");
        }
        order.put("refundStatus", agree ? "agreed" : "rejected");
        if (agree) {
            order.put("status", "9");
        } else {
            order.put("refundReason", map("refundDealReason", r.str("reason")));
        }
        return ok(null);
    }
}
