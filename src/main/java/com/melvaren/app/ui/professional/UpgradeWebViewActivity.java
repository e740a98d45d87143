/*
 * Opens the purchase page in the inherited web view and handles the result of a payment. On
 * payment success it refreshes member config, then either finishes at once with the
 * activateBossRoleFinished broadcast or asks the book member presenter to upgrade the user to
 * boss. A successful upgrade, reported in setSaveEnabled, opens ActivateBossRoleActivity. That
 * activity's onDestroy broadcast then closes this screen and UpgradeProfessionalActivity.
 */
package com.melvaren.app.ui.professional;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.app.callback.BookMemberArrayView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.presenter.IBookMemberPresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.Set;

public class UpgradeWebViewActivity extends WebViewActivity implements BookMemberArrayView, MemberConfigView {

    public static void start(Context context) {
        // The LAN environment picks the internal server and any other picks the public one; both
        // URLs end with the type query parameter.
        String url = ServerConfig.isLanEnvironment() ?
                "http://192.168.1.9:8088/paycenter/home/serving/professional/selection?type=" :
                "https://shop.example/home/serving/professional/selection?type=";

        // The source type becomes the value of the type parameter.
        url += ServerConfig.getSourceType();

        Intent intent = new Intent(context, UpgradeWebViewActivity.class);
        //设置标题
        intent.putExtra("extra.title", "购买服务");
        //访问url
        intent.putExtra("extra.url", url);
        //显示菜单
        intent.putExtra("extra.hasMenu", true);
        //需要清理缓存
        intent.putExtra("extra.clearCache", true);
        context.startActivity(intent);
    }

    protected IMemberConfigPresenter memberConfigPresenter;
    protected IBookMemberPresenter bookMemberPresenter;

    @Override
    public void setSaveEnabled(Boolean isSuccess) {
        // true here means the upgrade to boss succeeded, so the user moves on to activate the
        // role; false only shows a toast and the web page stays open.
        if (isSuccess) {
            ActivateBossRoleActivity.start(context);
        } else {
            ToastUtils.showShortToast(UpgradeWebViewActivity.this, "升级老板身份失败");
        }
    }

    @Override
    public void showMembers(BookMember[] bookMembers) {

    }

    @Override
    public void showMemberConfig(boolean success, MMRMemberConfig memberConfig) {

    }

    /**
     * 支付成功
     */
    @Override
    public void onPaySuccess() {

        // Member config is refreshed on every payment success, before either branch below.
        memberConfigPresenter.startGetMemberConfig(true);

        // Without a book member presenter, or for a super admin, no upgrade is requested. The
        // activity shows a toast, broadcasts so UpgradeProfessionalActivity closes, and finishes,
        // and the return skips the upgrade.
        if (null == bookMemberPresenter || RolePermissions.isSuperAdmin()) {
            ToastUtils.showShortToast(context, "支付成功");

            Intent intent = new Intent("action.activateBossRoleFinished");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
            return;
        }
        // The upgrade result arrives in setSaveEnabled.
        bookMemberPresenter.upgradeToBoss();
    }

    @Override
    public Set<String> registerLocalReceivers() {
        Set<String> receivers = super.registerLocalReceivers();
        receivers.add("action.activateBossRoleFinished");
        return receivers;
    }

    @Override
    protected void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // Closes when ActivateBossRoleActivity is destroyed after the upgrade path, so the user
        // does not land back on the purchase page.
        if ("action.activateBossRoleFinished".equals(intent.getAction())) {
            finish();
        }
    }

}
