/*
 * Collects a name, a phone number and a three-level region for a trial application, then creates
 * an account book once the application succeeds. On creation it requests level 1000 address data,
 * and showAddresses chains requests down to level 3000 to fill the picker wheels. Submitting
 * checks the fields, shows a loading dialog and calls trialApp. A successful showResult replaces
 * that dialog with a non-cancelable one and calls createNewAccountBook. A successful onSaveResult
 * sends a local broadcast, opens ChooseStoreTypeActivity and finishes. The loadingDialog field is
 * shared across these steps and dismissed before each replacement and in onDestroy.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ResultNotifyView;
import com.melvaren.app.callback.book.AccountBookResultView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.generated.res.R;
import com.melvaren.app.presenter.IAppActivatePresenter;
import com.melvaren.app.presenter.accountbook.IEnableAccountBookPresenter;
import com.melvaren.app.widget.AddressPickView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.KeyboardUtils;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.useragent.bean.AddressBean;

import java.util.List;

public class TrialGuideActivity extends BaseActivity implements View.OnClickListener,
        AccountBookResultView, ResultNotifyView, AddressPresenter.AddressView, AddressPickView.OnAddressSelectListener {

    protected IAppActivatePresenter appActivatePresenter;
    protected IEnableAccountBookPresenter accountBookPresenter;

    protected AddressPresenter addressPresenter;

    private View rootView;

    private TextView backView;

    private EditText nameEdit;
    private EditText phoneEdit;
    private TextView areaView;
    private TextView submitView;

    private AddressPickView areaPicker;

    /**
     * Holds one dialog at a time: the apply dialog, then the create dialog. Each result callback
     * dismisses the current one first, so neither is left showing when the next replaces the
     * reference.
     */
    private Dialog loadingDialog;

    /**
     * Null until onAddressSelected runs. In this code the area text is set only there, so the
     * non-empty area check in onClick is what keeps trialApp from receiving null regions.
     */
    private AddressBean province;
    private AddressBean city;
    private AddressBean district;

    public static void start(Context context) {
        Intent intent = new Intent(context, TrialGuideActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trial_guide);
        // The order matters: setListener uses the views found in findWidget and the areaPicker
        // created in initWidget.
        findWidget();
        initWidget();
        setListener();

        // Starts the address chain at the top level with an empty parent id. showAddresses
        // requests each lower level from the result.
        addressPresenter.getAddressInfo(1000, "");
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guide_trial_back_tv) {
            onBackPressed();
        } else if (id == R.id.guide_trial_area_tv) {
            areaPicker.showAt(rootView);
        } else if (id == R.id.guide_trial_submit_tv) {
            // Fields are checked in this order: name, phone present, phone format, then area. The
            // first failure shows a toast and returns without sending a request. For example, a
            // name of three spaces trims to "" and stops here.
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showShortToast(mContext, "请输入姓名");
                return;
            }

            String phone = phoneEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showShortToast(mContext, "请输入手机号码");
                return;
            }
            if (!PhoneValidator.isValidPhone(phone)) {
                ToastUtils.showShortToast(mContext, "无效手机号，请重新输入");
                return;
            }

            String address = areaView.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                ToastUtils.showShortToast(mContext, "请选择地区");
                return;
            }

            // The dialog is shown before the request so that showResult can dismiss it whatever
            // the outcome.
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "正在申请");
            appActivatePresenter.trialApp(name, phone, province, city, district);
        }
    }

    /**
     * find the widget
     */
    protected void findWidget() {
        super.findWidget();

        rootView = findViewById(R.id.trial_guide_root);
        backView = (TextView) findViewById(R.id.guide_trial_back_tv);
        nameEdit = (EditText) findViewById(R.id.guide_trial_name_et);
        phoneEdit = (EditText) findViewById(R.id.guide_trial_phone_et);
        areaView = (TextView) findViewById(R.id.guide_trial_area_tv);
        submitView = (TextView) findViewById(R.id.guide_trial_submit_tv);
    }

    /**
     * initial the widget
     */
    protected void initWidget() {
        super.initWidget();

        areaPicker = new AddressPickView(mContext);
    }

    /**
     * set the listener
     */
    protected void setListener() {
        super.setListener();

        submitView.setOnClickListener(this);
        backView.setOnClickListener(this);

        backView.setOnTouchListener(new TouchFeedbackListener());
        submitView.setOnTouchListener(new TouchFeedbackListener());

        // Any editor action on the name field moves focus to the phone field. Returning true
        // consumes the action, so the keyboard's default action does not run.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                phoneEdit.requestFocus();
                return true;
            }
        });

        // On the last field the editor action only hides the keyboard. Submitting still needs a
        // tap on the submit view.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyboardUtils.hideKeyboard(mContext, v);
                return true;
            }
        });

        areaView.setOnClickListener(this);
        areaPicker.setOnAddressSelectedListener(this);
    }

    @Override
    public void showResult(boolean result, String message) {
        DialogUtils.dismissDialog(loadingDialog);
        if (result) {
            ToastUtils.showShortToast(mContext, "申请成功");

            // The dialog is made non-cancelable so the user cannot dismiss it while the account
            // book is being created. onSaveResult dismisses it.
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "创建店铺");
            loadingDialog.setCancelable(false);

            accountBookPresenter.createNewAccountBook();
        } else {
            ToastUtils.showShortToast(mContext, message);
        }
    }

    @Override
    public void onSaveResult(boolean result, String message) {
        DialogUtils.dismissDialog(loadingDialog);
        if (result) {
            // UserGuideActivity listens for this action and finishes itself, so the guide screens
            // leave the back stack before the store-type screen opens.
            Intent broadcast = new Intent("action.activateSuccess");
            LocalBroadcastManager.getInstance(TrialGuideActivity.this).sendBroadcast(broadcast);

            ChooseStoreTypeActivity.start(TrialGuideActivity.this);
            finish();
        } else {
            ToastUtils.showShortToast(mContext, message);
        }
    }

    /**
     * 展示错误
     *
     * @param error 错误信息
     */
    @Override
    public void showError(String error) {
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    public void onAddressSelected(AddressBean province, AddressBean city, AddressBean district) {
        this.province = province;
        this.city = city;
        this.district = district;

        // The names are joined with no separator. For example, "A", "B" and "C" show as "ABC".
        String address = province.name + city.name + district.name;
        areaView.setText(address);
    }

    /**
     * 获得地址信息后回调该方法
     *
     * @param level     级别
     * @param addresses 地址信息列表
     */
    @Override
    public void showAddresses(int level, List<AddressBean> addresses) {
        // An empty list at any level shows a failure toast and ends the chain, so the lower wheels
        // are not filled.
        if (addresses.size() > 0) {
            // Levels 1000 and 2000 each request the children of their first entry. The wheels
            // therefore start filled for the first province and its first city: the 1000 list
            // triggers a 2000 fetch for get(0).id, and that result triggers a 3000 fetch. Level
            // 3000 only fills its wheel.
            if (level == 1000) {
                String id = addresses.get(0).id;
                addressPresenter.getAddressInfo(2000, id);

                areaPicker.setWheelData(level, addresses);

            } else if (level == 2000) {
                String id = addresses.get(0).id;
                addressPresenter.getAddressInfo(3000, id);

                areaPicker.setWheelData(level, addresses);

            } else if (level == 3000) {
                areaPicker.setWheelData(level, addresses);

            }
        } else {
            ToastUtils.showShortToast(mContext, "获取地址信息失败");
        }
    }

    /**
     * 地区被选择后回调该方法
     *
     * @param level 级别
     * @param id    id不为空时，根据id下载下级数据
     */
    @Override
    public void onAreaIdSelected(int level, String id) {
        // The level is forwarded unchanged. An empty id or level 4000 stops the request, so
        // nothing below the last wheel is fetched.
        if (!TextUtils.isEmpty(id) && level != 4000) {
            addressPresenter.getAddressInfo(level, id);
        }
    }
}
