/*
 * Form for opening a small shop. The user types the name, detail address, manager and phone, and
 * picks business hours, province, city, district and street through pop-up pickers. Picker choices
 * are stored in OpenSmallShopPresenter, which also fetches address levels and validates and
 * submits the form, answering through the OpenSmallShopView methods here. Address data flows as a
 * chain started in onCreate: each level's reply fills a wheel and asks for the next level, ending
 * in the street popup. A loading dialog covers the submit and is dismissed on success, on error or
 * on destroy.
 */
package com.melvaren.app.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.common.res.R;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.widget.AddressPickView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.StreetPickPopup;
import com.melvaren.app.widget.picker.TimePickView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.useragent.bean.AddressBean;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OpenSmallShopActivity extends BaseActivity implements
        View.OnClickListener,
        OpenSmallShopPresenter.OpenSmallShopView,
        AddressPickView.OnAddressSelectListener,
        TimePickView.TimePickListener,
        StreetPickPopup.OnStreetSelectListener {

    /**
     * Static entry point used by other screens; for example, EnableSmallShopActivity calls
     * Companion.start(context).
     */
    public static final Launcher Companion = new Launcher(null);

    public static final class Launcher {
        private Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Intrinsics.checkParameterIsNotNull throws if context is null, before any intent is
         * built.
         */
        public final void start(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intent intent = new Intent(context, OpenSmallShopActivity.class);
            context.startActivity(intent);
        }


    }

    /**
     * Created with this activity as its view, so presenter replies call straight back into the
     * methods below.
     */
    private OpenSmallShopPresenter presenter;

    private Dialog loadingDialog;
    private TimePickView timePickView;
    private AddressPickView areaPickView;
    private StreetPickPopup streetPickView;

    /**
     * Looks each view up once and caches it by id in viewCache, which is created on first use. A
     * lookup that finds nothing stores null, so that id is searched again on the next call.
     */
    public View findView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = this.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * Success path of a submit: it closes the loading dialog shown in onClick, opens the shop QR
     * screen and finishes this form so that back does not return to it.
     */
    @Override
    public void onShopOpened() {
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "开通成功");
        SmallShopQrActivity.Launcher launcher = SmallShopQrActivity.Companion;
        Context mContext = this.mContext;
        Intrinsics.checkExpressionValueIsNotNull(mContext, "mContext");
        launcher.launch(mContext);
        finish();
    }

    @Override
    public void showBusinessTime(int startTimeInSecond, int endTimeInSecond, int startDay, int endDay, int startClock, int endClock) {
        // Both values are divided by 1000 before DateUtils.formatSecondsAsClock, and the label
        // shows them as start 至 end.
        String startTimeFormat = DateUtils.formatSecondsAsClock(startTimeInSecond / 1000);
        String endTimeFormat = DateUtils.formatSecondsAsClock(endTimeInSecond / 1000);
        TextView shopChooseTimeTv = (TextView) findView(R.id.shopChooseTimeTv);
        if (shopChooseTimeTv != null) {
            shopChooseTimeTv.setText((CharSequence) (startTimeFormat + "至" + endTimeFormat));
        }

    }


    /**
     * Called by the area picker when a wheel needs the children of parentId; an empty id requests
     * nothing.
     */
    @Override
    public void onAreaIdSelected(int level, String parentId) {
        Intrinsics.checkParameterIsNotNull(parentId, "parentId");
        if (!TextUtils.isEmpty((CharSequence) parentId)) {
            presenter.getAddressInfo(level, parentId);
        }
    }

    @Override
    public void showAddresses(int level, List<? extends AddressBean> addressList) {
        // Levels 1000, 2000 and 3000 feed the area picker's wheels, and each also requests the
        // next level using the first entry's id, so the next wheel starts filled for the default
        // choice; level 4000 goes to the street popup instead. For example, a reply at 1000 fills
        // that wheel and triggers a 2000 request for its first item, whose reply triggers 3000,
        // and so on down to 4000. An empty reply at any level ends the chain with a toast.
        if (!addressList.isEmpty()) {
            switch (level) {
                case 1000:
                    presenter.getAddressInfo(2000, addressList.get(0).id);
                    areaPickView.setWheelData(level, (List) addressList);
                    break;
                case 2000:
                    presenter.getAddressInfo(3000, addressList.get(0).id);
                    areaPickView.setWheelData(level, (List) addressList);

                    break;
                case 3000:
                    presenter.getAddressInfo(4000, addressList.get(0).id);
                    areaPickView.setWheelData(level, (List) addressList);

                    break;
                case 4000:
                    streetPickView.setStreets((List) addressList);
                    break;
                default:
                    break;
            }
        } else {
            ToastUtils.showShortToast(mContext, "获取地址信息失败");
        }

    }

    @Override
    public void onStreetSelected(AddressBean street) {
        Intrinsics.checkParameterIsNotNull(street, "street");
        // The presenter keeps the chosen street for the submit; the label only mirrors it.
        presenter.setStreet(street);
        TextView shopChooseStreetTv = (TextView) findView(R.id.shopChooseStreetTv);
        if (shopChooseStreetTv != null) {
            shopChooseStreetTv.setText((CharSequence) street.name);
        }
    }


    @Override
    public void onAddressSelected(AddressBean province, AddressBean city, AddressBean district) {
        Intrinsics.checkParameterIsNotNull(province, "province");
        Intrinsics.checkParameterIsNotNull(city, "city");
        Intrinsics.checkParameterIsNotNull(district, "district");
        // If an area was chosen before, the stored street and its label are cleared whenever the
        // id check below sees a change.
        if (presenter.getDistrict() != null) {
            AddressBean addressBean = presenter.getDistrict();
            if (addressBean == null) {
                Intrinsics.throwNpe();
            }
            if (!Intrinsics.areEqual((Object) addressBean.id, (Object) district.id)) {
                presenter.setStreet(null);
                TextView shopChooseStreetTv = (TextView) findView(R.id.shopChooseStreetTv);
                if (shopChooseStreetTv != null) {
                    shopChooseStreetTv.setText((CharSequence) "");
                }
            }
        }
        // The three parts are stored for the submit and shown together as one concatenated name.
        presenter.setProvince(province);
        presenter.setCity(city);
        presenter.setDistrict(district);
        TextView shopChooseAreaTv = (TextView) findView(R.id.shopChooseAreaTv);
        if (shopChooseAreaTv != null) {
            shopChooseAreaTv.setText((CharSequence) (province.name + city.name + district.name));
        }

    }

    @Override
    public void showError(String error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // Any presenter error closes the loading dialog and shows the message as a toast.
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, error);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText((CharSequence) "开通小卖铺");
        // The pickers are built here, so setListener, which registers callbacks on them, must run
        // after initWidget.
        timePickView = new TimePickView(this.mContext, (TimePickView.TimePickListener) this);
        areaPickView = new AddressPickView(this.mContext);
        streetPickView = new StreetPickPopup(this.mContext);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.shopChooseTimeTv) {
            timePickView.show((LinearLayout) findView(R.id.shopRootView));
        } else if (id == R.id.shopChooseAreaTv) {
            areaPickView.showAt((LinearLayout) findView(R.id.shopRootView));
        } else if (id == R.id.shopChooseStreetTv) {
            // The street list depends on the district, so the street popup opens only once a
            // district is stored.
            if (presenter.getDistrict() == null) {
                ToastUtils.showShortToast(mContext, "请先选择省市区");
            } else {
                streetPickView.show((LinearLayout) findView(R.id.shopRootView));
            }
        } else if (id == R.id.openShopTv) {
            // Reads every field as text and lets the presenter validate it. A non-empty return is
            // an error message, shown as a toast without the loading dialog. Otherwise the dialog
            // stays up until onShopOpened or showError dismisses it.
            EditText shopNameEt = (EditText) findView(R.id.shopNameEt);
            String shopName = String.valueOf(shopNameEt != null ? shopNameEt.getText() : null);
            TextView shopChooseTimeTv = (TextView) findView(R.id.shopChooseTimeTv);
            String time = String.valueOf(shopChooseTimeTv != null ? shopChooseTimeTv.getText() : null);
            EditText shopDetailEt = (EditText) findView(R.id.shopDetailEt);
            String detailAddress = String.valueOf(shopDetailEt != null ? shopDetailEt.getText() : null);
            EditText shopManagerEt = (EditText) findView(R.id.shopManagerEt);
            String managerName = String.valueOf(shopManagerEt != null ? shopManagerEt.getText() : null);
            EditText shopPhoneEt = (EditText) findView(R.id.shopPhoneEt);
            String phone = String.valueOf(shopPhoneEt != null ? shopPhoneEt.getText() : null);
            String errorMessage = presenter.openSmallShop(shopName, time, detailAddress, managerName, phone);
            if (!TextUtils.isEmpty((CharSequence) errorMessage)) {
                ToastUtils.showShortToast(mContext, errorMessage);
            } else {
                loadingDialog = LoadingDialogHelper.showLoadingDialog(this.mContext, "正在开通");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter needs the attached activity, so it is made here, before the base class
        // binds the presenter fields it finds empty.
        presenter = new OpenSmallShopPresenter(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_shop);
        findWidget();
        initWidget();
        setListener();
        // Starts the address chain at the top level; showAddresses requests each lower level in
        // turn.
        presenter.getAddressInfo(1000, "");
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps it from outliving the activity's window when the screen is
        // left in the middle of a submit.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();
        TextView shopChooseTimeTv = (TextView) findView(R.id.shopChooseTimeTv);
        if (shopChooseTimeTv != null) {
            shopChooseTimeTv.setOnClickListener((android.view.View.OnClickListener) this);
        }
        TextView shopChooseAreaTv = (TextView) findView(R.id.shopChooseAreaTv);
        if (shopChooseAreaTv != null) {
            shopChooseAreaTv.setOnClickListener((android.view.View.OnClickListener) this);
        }
        TextView shopChooseStreetTv = (TextView) findView(R.id.shopChooseStreetTv);
        if (shopChooseStreetTv != null) {
            shopChooseStreetTv.setOnClickListener((android.view.View.OnClickListener) this);
        }
        TextView openShopTv = (TextView) findView(R.id.openShopTv);
        if (openShopTv != null) {
            openShopTv.setOnClickListener((android.view.View.OnClickListener) this);
        }
        // The open button also gets TouchFeedbackListener; findView returns the same cached view
        // that received the click listener above.
        TextView openShopTv1 = (TextView) findView(R.id.openShopTv);
        if (openShopTv1 != null) {
            openShopTv1.setOnTouchListener((android.view.View.OnTouchListener) (new TouchFeedbackListener()));
        }

        areaPickView.setOnAddressSelectedListener((AddressPickView.OnAddressSelectListener) this);
        streetPickView.setOnStreetSelectListener((StreetPickPopup.OnStreetSelectListener) this);
    }

    /**
     * Id-to-view cache used only by findView, keyed by boxed view ids.
     */
    private HashMap viewCache;
}
