package com.melvaren.lib.modservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melvaren.app.ui.ScreenRun.signIn;
import static com.melvaren.app.ui.ScreenRun.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.httprequest.StubServerRule;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.useragent.LocalStore;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.request.SmallShopApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Online shop orders: a shopper's unpaid order for a table of the opened shop is pulled from the
 * mall server by the main register, which locks the table and keeps the order as a pre-inserted
 * bill.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmallShopServiceTest {

    @Rule
    public StubServerRule servers = new StubServerRule();

    @After
    public void tearDown() {
        UserManager.release();
    }

    @Test
    public void pullsAShoppersOrderForATable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalStore.prepare(context);
        String token = signIn(context);
        ServiceManager store = UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager();
        DiningTable table = new DiningTable();
        table.tableName = "A1";
        assertEquals(0, store.getDiningTableService().insertDiningTable(table));
        // this device is the main register (its address only; nothing is sent to it)
        store.getBookInfoService().setLocalServerHost("http://" + NetworkUtils.getIpAddress(context) + ":6688");
        assertNotNull(new SmallShopApi().registerMerchant(new OpenSmallShopParamBean("小店", "08:00", "22:00", "33", "浙江",
                "3301", "杭州", "330106", "西湖", "330106001", "北山", "1号", "店长", "13800000000"), LocalStore.BOOK_ID, LocalStore.USER_ID, token));
        Unit piece = new Unit();
        piece.setName("个");
        store.getUnitService().insertUnit(piece);
        Product cola = new Product();
        cola.name = "Cola";
        cola.unitUUID = piece.getUuid();
        store.getProductService().insertProductWithBeginningInfos(cola, Collections.emptyList());
        JSONObject order = JSONObject.parseObject("{\"desk\":\"" + table.tableID + "\",\"payType\":0,\"realAmount\":\"600\","
                + "\"totalAmount\":\"600\",\"entries\":[{\"goods\":\"Cola\",\"goodsId\":\"" + cola.uuid + "\",\"unitId\":\""
                + piece.getUuid() + "\",\"count\":2,\"realPrice\":300}]}");
        HttpClient shopper = new RequestFactory().createParams();
        shopper.putString("bookId", LocalStore.BOOK_ID);
        shopper.putObject("order", order);
        shopper.post(ServerConfig.shopMallUrl + "order/place");
        Intent[] pulled = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pulled[0] = intent;
            }
        }, new IntentFilter("action.pullAndSaveOrders"));

        SmallShopService.startPullOrders(context);
        waitFor(() -> pulled[0] != null);

        assertTrue(pulled[0].getBooleanExtra("result", false));
        ArrayList<Manifest> bills = pulled[0].getParcelableArrayListExtra("extra.preInsertManifestList");
        assertEquals(6, store.getManifestService().getPreInsertManifest(bills.get(0).getId()).amount, 0.001);
        assertEquals(table.tableID, store.getTableUsageService().listCurrentTableUsage()[0].tableID);
    }
}
