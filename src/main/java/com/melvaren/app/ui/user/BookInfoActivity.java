/*
 * Shows the store's name, address, type, cover and membership expiry, and lets the owner edit
 * them. onCreate shows a loading dialog and asks bookInfoPresenter to load the store. showBookInfo
 * stores the result and runs initWidget again to fill the labels and switch between owner and
 * non-owner views. Name and address edits come back through onActivityResult under request codes 0
 * and 1, and each one is sent to updateBookInfo. Non-owners get a quit button, whose outcome comes
 * back through showQuitStoreResult, and member config results fill the professional row in
 * showMemberConfig.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BookInfoResultView;
import com.melvaren.app.callback.StatusView;
import com.melvaren.app.view.member.MemberConfigView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IQuitStorePresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.guidepage.ChooseStoreTypeActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 账本设置的页面
 */

public class BookInfoActivity extends BaseActivity
        implements View.OnClickListener, StatusView, BookInfoResultView, MemberConfigView {

    private Dialog loadingDialog;

    private LinearLayout storeBgLayout; // 店铺封面
    private View dividerView;
    private RelativeLayout iconLayout;
    private RoundedImageView iconImage;
    private LinearLayout nameLayout;
    private TextView nameText;
    private LinearLayout addressLayout;
    private TextView addressText;
    private LinearLayout typeLayout;
    private TextView typeText;
    private RelativeLayout professionalLayout;
    private TextView timeText;
    private TextView lessTimeText;
    private Button quitButton;

    /**
     * Starts as an empty placeholder, so the first initWidget in onCreate fills the labels from it
     * until showBookInfo replaces it.
     */
    private BookInfo bookInfo = new BookInfo();
    protected IBookInfoPresenter bookInfoPresenter;
    protected IQuitStorePresenter quitStorePresenter;
    protected IMemberConfigPresenter memberConfigPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, BookInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_basic_info);
        findWidget();
        initWidget();
        setListener();

        // This dialog is dismissed in showBookInfo when the load answers.
        if (bookInfoPresenter != null) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, mContext.getString(AppResources.StringRes.loading));
            bookInfoPresenter.loadBookInfo();
        }
        if (memberConfigPresenter != null) {
            // The answer comes back through showMemberConfig.
            memberConfigPresenter.startGetMemberConfig(true);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        dividerView = findViewById(AppResources.IdRes2.basic_info_store_bg_divider);
        storeBgLayout = (LinearLayout) findViewById(AppResources.IdRes2.basic_info_store_bg_ly);
        iconLayout = (RelativeLayout) findViewById(AppResources.IdRes2.basic_info_icon_rl);
        iconImage = (RoundedImageView) findViewById(AppResources.IdRes2.basic_info_icon_riv);
        nameLayout = (LinearLayout) findViewById(AppResources.IdRes2.basic_info_name_ll);
        nameText = (TextView) findViewById(AppResources.IdRes2.basic_info_name_tv);
        addressLayout = (LinearLayout) findViewById(AppResources.IdRes2.basic_info_address_ll);
        addressText = (TextView) findViewById(AppResources.IdRes2.basic_info_address_tv);
        typeLayout = (LinearLayout) findViewById(AppResources.IdRes2.basic_info_type_ll);
        typeText = (TextView) findViewById(AppResources.IdRes2.basic_info_type_tv);
        timeText = (TextView) findViewById(AppResources.IdRes2.basic_info_time_tv);
        lessTimeText = (TextView) findViewById(AppResources.IdRes2.basic_info_less_time_tv);
        professionalLayout = (RelativeLayout) findViewById(AppResources.IdRes2.basic_info_professional_rl);
        quitButton = (Button) findViewById(AppResources.IdRes2.basic_info_quit_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("店铺信息");

        // Runs twice: once in onCreate with the placeholder, and again from showBookInfo with the
        // loaded store.
        nameText.setText(bookInfo.getBookName());
        addressText.setText(bookInfo.getBookAddress());
        typeText.setText(bookInfo.getBookType());

        // An owner sees the cover row and divider with the quit button hidden. Anyone else sees
        // only the quit button.
        if (bookInfoPresenter.isOwner()) {
            quitButton.setVisibility(View.GONE);
            storeBgLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            quitButton.setVisibility(View.VISIBLE);
            storeBgLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        storeBgLayout.setOnClickListener(this);
        iconImage.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        quitButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent changes nothing. Request code 0 is the name and 1 is the address, matching
        // the EditActivity.start calls in onClick. Any other code that carries data still sends
        // the unchanged bookInfo to updateBookInfo.
        if (data != null) {
            String result = data.getStringExtra("extra.result");
            switch (requestCode) {
                case 0:
                    nameText.setText(result);
                    bookInfo.setBookName(result);
                    break;
                case 1:
                    addressText.setText(result);
                    bookInfo.setBookAddress(result);
                    break;
            }

            bookInfoPresenter.updateBookInfo(bookInfo);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes2.basic_info_store_bg_ly) {
            // Taps on the editable rows do nothing for non-owners or when the presenter is null.
            if (bookInfoPresenter != null && bookInfoPresenter.isOwner()) {
                ChangeStoreBgActivity.start(mContext);
            }
        } else if (id == AppResources.IdRes2.basic_info_name_ll) {
            if (bookInfoPresenter != null && bookInfoPresenter.isOwner()) {
                EditActivity.start(this, 0, bookInfo.getBookName(),
                        getString(AppResources.StringRes.store_name));
            }
        } else if (id == AppResources.IdRes2.basic_info_address_ll) {
            if (bookInfoPresenter != null && bookInfoPresenter.isOwner()) {
                EditActivity.start(this, 1, bookInfo.getBookAddress(),
                        getString(AppResources.StringRes.store_address));
            }
        } else if (id == AppResources.IdRes2.basic_info_type_ll) {
            if (bookInfoPresenter != null && bookInfoPresenter.isOwner()) {
                ChooseStoreTypeActivity.startSelectMode(mContext);
            }
        } else if (id == AppResources.IdRes2.basic_info_quit_btn) {
            // Any loading dialog still open is closed first, so the field holds the one shown now,
            // which showQuitStoreResult dismisses.
            DialogUtils.dismissDialog(loadingDialog);
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "处理中..");
            // Disabled to stop a second quit request; showQuitStoreResult enables it again only when
            // quitting fails.
            quitButton.setEnabled(false);
            quitStorePresenter.quitThisAccountBook();
        }
    }


    @Override
    public void showQuitStoreResult(boolean success, String msg) {
        DialogUtils.dismissDialog(loadingDialog);
        if (success) {
            // On success the quit button stays disabled, and the dialog's only button restarts the
            // app through the presenter.
            DialogUtils.showDialogWithButtonListener(mContext, "", "退店成功,请重新打开应用", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            quitStorePresenter.restartApp();
                        }
                    });
        } else {
            quitButton.setEnabled(true);
            ToastUtils.showShortToast(mContext, msg);
        }
    }

    @Override
    public void showShopModeResult(boolean success, String msg) {

    }

    @Override
    public void showMemberConfig(boolean fromCache, MMRMemberConfig memberConfig) {

        // endTime is compared with System.currentTimeMillis(), so both are milliseconds since the
        // epoch. A null config or an expiry at or before now hides the row.
        if (memberConfig == null || memberConfig.endTime <= System.currentTimeMillis()) {
            professionalLayout.setVisibility(View.GONE);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The expiry date shown uses this format, which keeps the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            // Integer division truncates. An expiry 2.5 days ahead gives 216000 s / 86400 = 2,
            // shown as "剩余2天", and less than a day left shows 0.
            long lessTimeSecond = (memberConfig.endTime - System.currentTimeMillis()) / 1000;
            long lessTimeDay = lessTimeSecond / 86400; //剩余的天数
            lessTimeText.setText(String.format("剩余%d天", lessTimeDay));
            timeText.setText(format.format(new Date(memberConfig.endTime)).toString());
            professionalLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showBookInfo(BookInfo bookInfo) {
        // The dialog is closed for both outcomes. A null store closes the screen, since there is
        // nothing to show or edit.
        DialogUtils.dismissDialog(loadingDialog);
        if (bookInfo == null) {
            Log.d("BookInfoActivity", "showBookInfo: 查询的bookInfo为null");
            finish();
            return;
        }

        this.bookInfo = bookInfo;
        // Runs again to refresh the labels and the owner-only visibility from the loaded store.
        initWidget();
    }
}
