/*
 * Shows the store's name and address from the book content provider, lets them be edited, and
 * offers a reset that wipes stored orders and stock through a background service. Loader 0 reads
 * the provider, and its first row fills bookInfo and the two text views. Tapping name or address
 * in trial mode opens EditActivity for a result; the returned text updates the view and bookInfo,
 * and the whole record is written back through the content resolver. The reset row's busy state
 * follows the clear-start and clear-end local broadcasts. onCreate relies on initData creating
 * clearReceiver before registerClearReceiver registers it.
 */
package com.melvaren.app.jinchuhuo.ui.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;
import com.melvaren.app.jinchuhuo.helper.AlertDialogHelper;
import com.melvaren.app.jinchuhuo.ui.EditActivity;
import com.melvaren.app.jinchuhuo.widget.LoadingDialogFactory;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.helper.BookInfoHelper;
import com.melvaren.lib.modservice.provider.BookProvider;
import com.melvaren.lib.modservice.service.ClearDatabaseService;
import com.melvaren.useragent.UserAgentHelper;
import com.melvaren.useragent.UserInfoManager;

/**
 * Filename: com.melvaren.app.jinchuhuo.ui.user.SettingActivity.java
 */
public class SettingActivity extends BaseActivity implements LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Row that starts the data reset; it is disabled while a clear is running so it cannot be
     * confirmed twice.
     */
    LinearLayout initDataLayout;

    /**
     * Shown and hidden together with initDataLayout.
     */
    private View initDataDivider;

    private LinearLayout storeNameLayout;
    private LinearLayout storeAddressLayout;

    private TextView storeNameView;
    private TextView storeAddressView;

    /**
     * Null until the loader delivers a row with both name and address columns; onActivityResult
     * ignores edit results while it is null.
     */
    private BookInfo bookInfo;

    /**
     * Created in initData, registered in registerClearReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver clearReceiver;

    /**
     * Set when a clear starts and dismissed two seconds after it ends.
     */
    Dialog progressDialog;

    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because initData and initListeners use the view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();

        initData();

        initListeners();

        // 注册清除数据广播接收器
        registerClearReceiver();
    }

    @Override
    protected void onDestroy() {
        // clearReceiver stays null only if initData never ran, so the guard avoids unregistering
        // nothing.
        if (clearReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(clearReceiver);
        }
        // Stops loader 0, the only loader this screen starts.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    protected String getTitleText() {
        return "店铺设置";
    }

    @Override
    protected void initViews() {
        super.initViews();

        storeNameLayout = (LinearLayout) findViewById(R.id.settings_store_name_ly);
        storeNameView = (TextView) findViewById(R.id.settings_store_name_tv);
        storeAddressLayout = (LinearLayout) findViewById(R.id.settings_store_address_ly);
        storeAddressView = (TextView) findViewById(R.id.settings_store_address_tv);
        initDataLayout = (LinearLayout) findViewById(R.id.activity_safe_center_init_data_ly);
        initDataDivider = findViewById(R.id.activity_safe_center_init_data_divider);

    }

    @Override
    protected void initData() {
        super.initData();

        // Id 0 must match the case handled in onCreateLoader and onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        setTitleBarText(getString(R.string.setting));

        // 根据登录状态决定是否显示数据初始化入口
        UserInfo ui = UserInfoManager.getInstance(context).getUserInfo();
        // The reset entry appears when there is no user info, the user is logged out, or the app
        // is in trial mode; a logged-in non-trial user does not see it.
        if (ui == null || !ui.isLogin() || UserAgentHelper
                .isTrial()) {
            initDataLayout.setVisibility(View.VISIBLE);
            initDataDivider.setVisibility(View.VISIBLE);
        } else {
            initDataLayout.setVisibility(View.GONE);
            initDataDivider.setVisibility(View.GONE);
        }

        // 监听清除动作
        clearReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The start broadcast locks the row and shows a loading dialog using the
                // activity's context field rather than the receiver's context.
                if (intent.getAction().equals("com.melvaren.app.clear.start")) {
                    initDataLayout.setEnabled(false);
                    progressDialog = LoadingDialogFactory.show(SettingActivity.this.context, "正在初始化");
                } else if (intent.getAction().equals("com.melvaren.app.clear.end")) {
                    // After the end broadcast, the row is re-enabled and the dialog closed after a
                    // 2000 ms delay on the row's message queue.
                    initDataLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initDataLayout.setEnabled(true);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }, 2000);
                }
            }
        };
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // All three rows go to onClick, which tells them apart by view id.
        storeAddressLayout.setOnClickListener(this);
        storeNameLayout.setOnClickListener(this);
        initDataLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is applied only when it is RESULT_OK and the book has loaded; anything else
        // falls through to the base class.
        if (resultCode == RESULT_OK && bookInfo != null) {
            String result = data.getStringExtra("extra.result");
            // Request code 1 is the store name and 0 is the address, matching the codes passed in
            // onClick.
            if (requestCode == 1) {
                storeNameView.setText(result);
                bookInfo.setBookName(result);
            } else if (requestCode == 0) {
                storeAddressView.setText(result);
                bookInfo.setBookAddress(result);
            }
            // The full record, not just the edited field, is converted and sent as an update with
            // no selection.
            ContentValues values = BookInfoHelper.toContentValues(bookInfo);
            Uri uri = BookProvider.getContentUri(getPackageName());
            getContentResolver().update(uri, values, null, null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_store_name_ly:
                // 进入修改店铺名称页面
                if (UserAgentHelper.isTrial()) {
                    // Name editing opens only in trial mode; for other users a tap on this row
                    // does nothing.
                    EditActivity.startForResult(this, 1, bookInfo.getBookName(),
                            getString(R.string.store_name));
                }
                break;
            case R.id.settings_store_address_ly:
                if (UserAgentHelper.isTrial()) {
                    // 进入修改店铺地址页面
                    EditActivity.startForResult(this, 0,
                            bookInfo.getBookAddress(), getString(R.string.store_address));
                }
                break;
            case R.id.activity_safe_center_init_data_ly:    // 初始化数据
                // The cancel button gets no listener; only the confirm button starts the clear.
                AlertDialogHelper.showConfirmDialog(context, "", "你确定要删除仓库中的所有货单和库存数据吗?",
                        "取消", "初始化", null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The service does the wipe; this screen's progress state is
                                // driven by the service's start and end broadcasts, not here.
                                Intent service = new Intent(context, ClearDatabaseService.class);
                                context.startService(service);
                                dialog.dismiss();
                            }
                        });
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than 0 yields a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case 0:
                Uri contentUri = BookProvider.getContentUri(getPackageName());
                // No projection or selection, so every column of every row is queried.
                loader = new CursorLoader(this, contentUri, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the current bookInfo and views unchanged.
        if (data != null) {
            switch (loader.getId()) {
                case 0:
                    int bookNameIndex = data.getColumnIndex("name");
                    int bookAddressIndex = data.getColumnIndex("address");
                    // If either column is missing, nothing is updated.
                    if (bookNameIndex >= 0 && bookAddressIndex >= 0) {
                        // Only the first row is read, so a multi-row result uses the first book;
                        // an empty result is ignored.
                        if (!data.moveToFirst()) break;

                        // Only name and address are copied from the cursor into a fresh object,
                        // and that object replaces the field.
                        BookInfo bookInfo = new BookInfo();
                        bookInfo.setBookName(data.getString(bookNameIndex));
                        bookInfo.setBookAddress(data.getString(bookAddressIndex));

                        this.bookInfo = bookInfo;

                        showBookInfo();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The last loaded bookInfo and text stay in place after a reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void showBookInfo() {
        // Guards against being called before any row has loaded.
        if (bookInfo != null) {
            storeNameView.setText(bookInfo.getBookName());
            storeAddressView.setText(bookInfo.getBookAddress());
        }
    }

    private void registerClearReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // The filter takes both actions so one receiver handles the start and end of a clear.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvaren.app.clear.start");
        filter.addAction("com.melvaren.app.clear.end");

        manager.registerReceiver(clearReceiver, filter);
    }
}
