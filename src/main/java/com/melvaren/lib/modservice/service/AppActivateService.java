/*
 * Runs app activation and trial requests on the IntentService worker thread. The static starters
 * pack their arguments into an Intent under fixed extra keys and start the service. onHandleIntent
 * then routes by action to a handler, which calls AppUserService with the current user's token.
 * Each handler writes a boolean under "extra.result" into the same intent and sends it back as a
 * local broadcast, so listeners match on the action strings.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.Agent;
import com.melvaren.useragent.AgentManager;
import com.melvaren.useragent.UserAgent;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.service.AppUserService;

/**
 * App 使用权限 服务
 */
public class AppActivateService extends IntentService {

    /**
     * These action strings also serve as the actions of the result broadcasts; onHandleIntent
     * compares them case-insensitively.
     */
    public static final String ACTION_ACTIVATE_APP = "action.activateApp";
    public static final String ACTION_TRIAL_APP = "action.trialApp";

    /**
     * 启动激活服务
     * @param context 上下文
     * @param deviceNo 设备号
     * @param codeNo 卡号
     */
    public static void startActivateApp(Context context, String deviceNo, String codeNo) {
        Intent intent = new Intent(context, AppActivateService.class);
        intent.setAction(ACTION_ACTIVATE_APP);
        // These extra keys must match the ones read back in handleActivate, or the handler
        // receives null values.
        intent.putExtra("key.device", deviceNo);
        intent.putExtra("key.coupon", codeNo);
        context.startService(intent);
    }

    /**
     * 启动试用服务
     * @param context 上下文
     * @param name 姓名
     * @param phone 联系电话
     * @param province 省
     * @param city 市
     * @param area 区
     */
    public static void startTrialApp(Context context, String name, String phone, AddressBean province,
                                     AddressBean city, AddressBean area) {

        Intent intent = new Intent(context, AppActivateService.class);
        intent.setAction(ACTION_TRIAL_APP);
        intent.putExtra("key.name", name);
        intent.putExtra("key.phone", phone);
        // The AddressBean values are read back in handleTrial with getParcelableExtra under the
        // same keys.
        intent.putExtra("key.province", province);
        intent.putExtra("key.city", city);
        intent.putExtra("key.area", area);
        context.startService(intent);
    }

    public AppActivateService() {
        // This name is given to the IntentService worker thread.
        super("AppActivateService");
    }

    private void handleActivate(@NonNull Intent intent) {
        // The result stays false when there is no network or the current agent is not a UserAgent,
        // so listeners still get a broadcast in those cases.
        boolean success = false;
        if (NetworkUtils.isNetworkConnected(this)) {
            Agent agent = AgentManager.getInstance(this).getCurrentAgent();
            if (agent instanceof UserAgent) {
                UserAgent userAgent = (UserAgent) agent;
                String token = userAgent.getUserInfo().getToken();

                String deviceNo = intent.getStringExtra("key.device");
                String codeNo = intent.getStringExtra("key.coupon");

                AppUserService appUserService = new AppUserService();
                success = appUserService.activateApp(deviceNo, token, codeNo);
            }
        }
        // The incoming intent is reused, so the broadcast carries the original action and the
        // request extras along with the result.
        intent.putExtra("extra.result", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleTrial(@NonNull Intent intent) {

        boolean success = false;
        if (NetworkUtils.isNetworkConnected(this)) {
            Agent agent = AgentManager.getInstance(this).getCurrentAgent();
            if (agent instanceof UserAgent) {
                UserAgent userAgent = (UserAgent) agent;
                String token = userAgent.getUserInfo().getToken();

                String name = intent.getStringExtra("key.name");
                String phone = intent.getStringExtra("key.phone");
                AddressBean province = intent.getParcelableExtra("key.province");
                AddressBean city = intent.getParcelableExtra("key.city");
                AddressBean area = intent.getParcelableExtra("key.area");

                AppUserService appUserService = new AppUserService();
                success = appUserService.applyTrial(token, name, phone, province, city, area);
            }
        }
        // Same reply path as handleActivate: the trial request's intent comes back with its action
        // and extras plus the boolean result.
        intent.putExtra("extra.result", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // An action that matches neither constant is dropped silently, and no broadcast is sent
        // for it.
        if (ACTION_ACTIVATE_APP.equalsIgnoreCase(action)) {
            // 激活
            handleActivate(intent);

        } else if (ACTION_TRIAL_APP.equalsIgnoreCase(action)) {
            // 试用
            handleTrial(intent);
        }

    }
}
