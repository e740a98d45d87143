/*
 * Collects the store name and address. The Finish button is enabled only while both fields have
 * text, rechecked on each edit and again 200 ms after the last keystroke. The location view asks
 * the presenter for permission and a fix; showCoordinates stores the latitude and longitude and
 * fills in the address. Finish submits either directly or, when the regist_for_take_out resource
 * is true, only after bookPresenter.register reports success through setError(true). Submission
 * uploads the location and updates book info, and hideLocating marks success by opening
 * MainActivity with RESULT_OK. Some interface methods are repurposed: getAddress returns the name
 * field and getCity returns the address field.
 */
package com.melvaren.app.ui.guidepage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.LocationPickView;
import com.melvaren.app.callback.location.LocationPickerView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resource.generated.AppResources;
import com.melvaren.app.presenter.ILocationPresenter;
import com.melvaren.app.presenter.guidepage.IStoreInfoPresenter;
import com.melvaren.app.presenter.takeout.IBookPresenter;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.view.takeout.TakeoutStateView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * @description :首次填写店铺资料
 */
public class GuideStoreInfoActivity extends BaseActivity implements
        TextWatcher,
        View.OnClickListener,
        LocationPickerView,
        TakeoutStateView,
        LocationPickView {

    private EditText nameInput;
    private TextView storeTypeText;
    private EditText addressInput;
    private View getAddressView;
    private Button finishButton;

    private Dialog loadingDialog;

    private IStoreInfoPresenter storeInfoPresenter;
    private ILocationPresenter locationPresenter;
    private IBookPresenter bookPresenter;

    /**
     * Read from a boolean resource in initWidget. When true, the address field cannot take touch
     * focus, and Finish goes through takeout registration before submitting.
     */
    private boolean registerForTakeOut;
    /**
     * Chooses between tryToGetLocation() and tryToGetLocation(false) when the location view is
     * tapped.
     */
    private boolean needCheckGps;

    // 经纬度坐标信息。
    private double latitude;
    /**
     * Both stay 0.0 until showCoordinates runs. If no fix was obtained, register receives the
     * strings "0.0" and "0.0".
     */
    private double longitude;

    /**
     * Created as a field on the main thread, so it runs on the main looper. Every message it
     * receives rechecks the Finish button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateFinishButton();
        }
    };

    /**
     * ChooseStoreTypeActivity starts this with request code 0 and finishes itself when this
     * returns RESULT_OK.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GuideStoreInfoActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, GuideStoreInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * 提交数据
     */
    private void submitStoreInfo() {
        // Runs on every submission, including after a successful takeout registration. The
        // location upload is requested before the book info update.
        locationPresenter.uploadLocation("新建店铺", false);
        if (storeInfoPresenter != null) {
            storeInfoPresenter.updateBookInfo();
        }
    }

    @Override
    public void clearLocation() {
        DialogUtils.dismissDialog(loadingDialog);
    }

    @Override
    public void showAddress(String address) {
        // The address argument is used as the dialog text. clearLocation dismisses it.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, address);
    }

    @Override
    public void showCoordinates(String address, double latitude, double longitude) {
        // Coordinates are stored even when no address comes back. The address field is only
        // overwritten by a non-empty address, so typed text is otherwise kept.
        this.latitude = latitude;
        this.longitude = longitude;
        if (!TextUtils.isEmpty(address)) {
            addressInput.setText(address);
        }
    }

    @Override
    public void showLocation(String name, String address, String city, double latitude, double longitude) {
        //无显示内容
    }

    @Override
    public void setBusy(boolean isBusy) {

    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateFinishButton();
    }

    @Override
    public void showLocating() {

    }

    @Override
    public void hideLocating() {
        //保存成功打开主界面
        MainActivity.start(mContext);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void showSuggestion(String message) {
        ToastUtils.showShortToast(mContext, message);
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void moveToCurrent() {
        // 没有位置信息时提示并关闭页面
        DialogUtils.showAlertDialogWithListener(mContext, "", "此项服务需要您的位置信息",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    public void showCityName(String cityName) {
        if (!TextUtils.isEmpty(cityName)) {
            // For a city name X, the label becomes "打理您的X". An empty name leaves the label
            // unchanged.
            String text = "打理您的" + cityName;
            storeTypeText.setText(text);
        }
    }

    @Override
    public void showCompleted() {

    }

    @Override
    public String getAddress() {
        // Returns the store name field, not the address field.
        return nameInput.getText().toString();
    }

    @Override
    public void setEmpty(boolean isEmpty) {

    }

    @Override
    public String getCity() {
        // Returns the typed or located address text.
        return addressInput.getText().toString();
    }

    @Override
    public void setError(boolean isSuccess) {

        // True means takeout registration succeeded, so the normal submission follows. False stops
        // with a toast and nothing is submitted.
        if (isSuccess) {
            submitStoreInfo();
        } else {
            ToastUtils.showShortToast(mContext, "美团外卖注册失败");
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Debounce: removing the pending message restarts the 200 ms wait. Typing three characters
        // quickly leaves one delayed check, 200 ms after the last one. afterTextChanged also
        // checks right away.
        handler.removeMessages(0);
        Message message = Message.obtain(handler, 0);
        handler.sendMessageDelayed(message, 200);
    }

    public void updateFinishButton() {
        String name = nameInput.getText().toString();
        String address = addressInput.getText().toString();

        // The text is not trimmed, so a name or address of only spaces still enables the button.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            finishButton.setEnabled(false);
        } else {
            finishButton.setEnabled(true);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        storeTypeText = (TextView) findViewById(AppResources.IdRes2.guide_info_store_type_name_tv);
        nameInput = (EditText) findViewById(AppResources.IdRes2.guide_info_name_et);
        addressInput = (EditText) findViewById(AppResources.IdRes2.guide_info_input_address_et);
        getAddressView = findViewById(AppResources.IdRes2.guide_info_get_address_view);
        finishButton = (Button) findViewById(AppResources.IdRes2.guide_info_finish_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        Resources resources = getResources();
        registerForTakeOut = resources.getBoolean(AppResources.BoolRes.regist_for_take_out);
        needCheckGps = resources.getBoolean(AppResources.BoolRes.need_check_gps_setting);

        if (registerForTakeOut) {
            // Blocks touch focus on the address field in takeout mode, so it is expected to be
            // filled by the location lookup.
            addressInput.setFocusableInTouchMode(false);
        }


        if (storeInfoPresenter != null) {
            storeInfoPresenter.loadBookData();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.IdRes2.guide_info_get_address_view) {
            if (storeInfoPresenter != null) {
                // Permission is requested and the location attempt starts in the same click,
                // without waiting for the permission answer.
                storeInfoPresenter.requestLocationPermission();
                if (needCheckGps) {
                    storeInfoPresenter.tryToGetLocation();
                } else {
                    storeInfoPresenter.tryToGetLocation(false);
                }
            }
        } else if (id == AppResources.IdRes2.guide_info_finish_bt) {
            // Only the address is checked here; an empty name is already blocked by the disabled
            // button.
            if (TextUtils.isEmpty(addressInput.getText().toString())) {
                ToastUtils.showLongToast(mContext, "请输入地址");
            } else {
                //美团注册
                if (registerForTakeOut) {
                    // Arguments are address, longitude, latitude, then the trimmed name, with the
                    // coordinates as strings.
                    bookPresenter.register(addressInput.getText().toString(),
                            String.valueOf(longitude),
                            String.valueOf(latitude), nameInput.getText().toString().trim());
                } else {
                    submitStoreInfo();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_guide_store_info);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending debounce message so updateFinishButton does not run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        getAddressView.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        // Both fields feed the same watcher, so an edit in either one rechecks the button.
        addressInput.addTextChangedListener(this);
        nameInput.addTextChangedListener(this);
    }
}
