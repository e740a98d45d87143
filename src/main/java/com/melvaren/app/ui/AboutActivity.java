/*
 * Shows the about screen. onCreate inflates the layout and then calls findWidget, initWidget and
 * setListener in that order, because the last two use the views that findWidget binds. initWidget
 * fills in the version line and shows or hides rows according to DeviceTypeChecker and
 * ServerConfig. onClick sends each of the five clickable rows to a web link, a mail chooser, a
 * toggle of the ServerConfig private-cloud flag, or, in debug only, a background task that toasts
 * a status code.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.res.main.AppResources.IdRes2;
import com.melvaren.app.res.main.AppResources.LayoutRes;
import com.melvaren.app.res.main.AppResources.StringRes;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IAppPresenter;
import com.melvaren.lib.common.io.PackageUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.useragent.UserManager;

/**
 * 关于我们 activity.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener, BaseView {
    /**
     * Read only in onClick, where its isDebug result decides whether the background status task is
     * started.
     */
    protected IAppPresenter presenter;

    private RelativeLayout infoLayout;
    // 官网
    private LinearLayout webLayout;
    // 微信
    private LinearLayout wechatLayout;
    // 推荐应用
    private LinearLayout recommendLayout;
    // 加入我们
    private LinearLayout joinLayout;
    // 版本信息
    private TextView versionTv;
    // 官网
    private TextView websiteTv;
    // 切换服务器
    private LinearLayout changeServerLayout;
    // 服务器
    private TextView serverTv;
    // copyright
    private TextView copyrightTv;

    /**
     * 发送邮件
     */
    private void sendEmail() {
        Uri uri = Uri.parse("mailto:" + getString(StringRes.settings_email));
        String cc[] = {""};
        // ACTION_SENDTO with a mailto: URI asks only mail-handling apps to respond; the address
        // comes from the settings_email string resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分"); // 主题
        intent.putExtra(Intent.EXTRA_TEXT, "这是邮件的正文部分"); // 正文
        // createChooser makes the system picker appear on every send, even if the user has set a
        // default mail app.
        startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
    }

    /**
     * 跳转到本页
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AboutActivity.class);
        context.startActivity(starter);
    }

    /**
     * 打开链接
     *
     * @param url 链接地址
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        infoLayout = (RelativeLayout) findViewById(IdRes2.activity_about_info_rl);
        webLayout = (LinearLayout) findViewById(IdRes2.activity_about_web_ll);
        wechatLayout = (LinearLayout) findViewById(IdRes2.activity_about_wechat_ll);
        recommendLayout = (LinearLayout) findViewById(IdRes2.activity_about_recommend_ly);
        joinLayout = (LinearLayout) findViewById(IdRes2.activity_about_join_ly);

        versionTv = (TextView) findViewById(IdRes2.activity_about_version_tv);
        websiteTv = (TextView) findViewById(IdRes2.activity_about_website_tv);

        changeServerLayout = (LinearLayout) findViewById(IdRes2.activity_about_change_server_ly);
        serverTv = (TextView) findViewById(IdRes2.activity_about_server_tv);

        copyrightTv = (TextView) findViewById(IdRes2.activity_about_copyright_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("关于我们");
        // If versionName is null, versionTv keeps its layout text; otherwise "2.0" becomes the app
        // name, then " 2.0 版".
        String versionName = PackageUtils.getVersionName(mContext);
        if (versionName != null) {
            String appName = getString(StringRes.melvaren_app_name);
            versionTv.setText(appName + " " + versionName + " 版");
        }

        // The server switch row is shown only on private builds, and its label starts out from the
        // current ServerConfig mode.
        if (DeviceTypeChecker.isPrivate()) {
            changeServerLayout.setVisibility(View.VISIBLE);
            String server = ServerConfig.isPrivateCloud() ? "私有云" : "公有云";
            serverTv.setText("当前: " + server);
        } else {
            changeServerLayout.setVisibility(View.GONE);
        }

        // The branches are checked in order, so a device for which both isCompatibleLower and
        // isAnyLower return true gets only the first branch.
        if (DeviceTypeChecker.isCompatibleLower()) {
            infoLayout.setVisibility(View.GONE);
            recommendLayout.setVisibility(View.GONE);
        } else if (DeviceTypeChecker.isAnyLower()) {
            // onClick builds the link from websiteTv's text, so this text also changes where the
            // website row leads.
            websiteTv.setText("www.oem-vendor.example");
            wechatLayout.setVisibility(View.GONE);
            recommendLayout.setVisibility(View.GONE);
            joinLayout.setVisibility(View.GONE);
            copyrightTv.setText("Copyright © 2017 Example Corp. 版权所有");
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            recommendLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes2.activity_about_web_ll) {
            String weburl = "http://" + websiteTv.getText().toString();
            openUrl(weburl);
        } else if (id == IdRes2.activity_about_wechat_ll) {
            // Outside debug mode this row's click does nothing.
            if (presenter.isDebug()) {
                new WechatVersionTask(this).execute();
            }
        } else if (id == IdRes2.activity_about_join_ly) {
            sendEmail();
        } else if (id == IdRes2.activity_about_change_server_ly) {
            // The flag is flipped and then read back, so the label always shows the state after
            // the toggle.
            ServerConfig.setPrivateCloud(!ServerConfig.isPrivateCloud());

            String server = ServerConfig.isPrivateCloud() ? "私有云" : "公有云";
            serverTv.setText("当前: " + server);
        } else if (id == IdRes2.activity_about_recommend_ly) {
            openUrl(getString(StringRes.recommend_app_url));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_about);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        webLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        joinLayout.setOnClickListener(this);
        changeServerLayout.setOnClickListener(this);
    }

    /**
     * 调试模式下执行的后台任务，完成后提示返回码
     */
    private class WechatVersionTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Holds the activity passed in at construction; it is used to reach UserManager and to
         * show the toast.
         */
        private Context context;

        WechatVersionTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the main thread; it follows the current session to its service manager and
            // returns that manager's balance status code.
            return UserManager.getInstance(context).getCurrentSession().getCurrentServiceManager().getBalanceStatus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 0 counts as success; any other code is shown as it is, for example 3 gives "fail
            // code = 3".
            if (result.equals(0)) {
                ToastUtils.showShortToast(context, "success");
            } else {
                ToastUtils.showShortToast(context, "fail code = " + result);
            }
        }
    }
}
