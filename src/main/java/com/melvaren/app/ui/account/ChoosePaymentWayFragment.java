/*
 * Shows a payment-way picker and reports the chosen way to a PaymentWayListener as an int code:
 * 100 for cash, otherwise the codes documented on setPayWayEnabled. onCreateView binds the views.
 * onActivityCreated then reads the manifest type and edit flag from the arguments, wires click
 * handling in onTimeClick, and narrows the offered ways in onAmountClick. For some types
 * onAmountClick also starts a bind-status query through payWayPresenter. The answer arrives in
 * onPayBindResult and sets wxBound, aliBound and bindInfoLoaded, which onClick checks before
 * passing a WeChat or Alipay choice on. The public setters touch bound views, so they only work
 * once onCreateView has run.
 */
package com.melvaren.app.ui.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.callback.transaction.TransactionPayBindView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.app.ui.common.R;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.useragent.bean.MMRPayBindInfo;

/**
 * 选择支付方式
 */

public class ChoosePaymentWayFragment extends BaseFragment implements View.OnClickListener, TransactionPayBindView{

    private PaymentWayListener listener;
    /**
     * Manifest type from the arguments. Types 0 and 5 get the title 赊购, 18 hides the back button,
     * and any other value gets 赊销 and a WeChat/Alipay bind-status check; the type also decides
     * which ways onAmountClick disables.
     */
    private int manifestType = 0;
    /**
     * Bind state for WeChat and Alipay. bindInfoLoaded stays false until a successful
     * onPayBindResult or a Newland device sets it, and while it is false a tap on either way shows
     * a toast instead of selecting it.
     */
    private boolean wxBound;
    private boolean aliBound;
    private boolean bindInfoLoaded;
    private View closeButton;
    private View shadowView;
    private TextView descTextView;
    private ImageButton backButton;
    private LinearLayout wxLayout;
    private LinearLayout aliLayout;
    private LinearLayout cashLayout;
    private LinearLayout creditLayout;
    private LinearLayout unionPayLayout;
    private LinearLayout storedValueCardLayout;

    private ImageView wxIcon;
    private ImageView creditIcon;
    private ImageView unionPayIcon;
    private ImageView aliIcon;
    private ImageView storedValueCardIcon;

    /**
     * Source of the bind-status query. It is not assigned in this class, so it has to be set
     * before onActivityCreated reaches the query branch of onAmountClick.
     */
    protected IOnlinePayWayPresenter payWayPresenter;
    private TextView titleTextView;
    /**
     * True when the arguments mark an edit of an existing manifest; then every way except cash is
     * disabled.
     */
    private boolean editManifest;

    /**
     * 创建一个支付方式选择框，非编辑单据
     * @return 返回支付方式选择框实例
     */
    public static ChoosePaymentWayFragment newInstance(int manifestType) {
        return newInstance(manifestType, false);
    }

    /**
     * 创建一个支付方式选择框
     * @param manifestType 单据类型
     * @param isEditManifest 是否为编辑单据
     * @return 返回支付方式选择框实例
     */
    public static ChoosePaymentWayFragment newInstance(int manifestType, boolean isEditManifest) {
        ChoosePaymentWayFragment fragment = new ChoosePaymentWayFragment();
        Bundle bundle = new Bundle();
        // These keys are read back in onActivityCreated, so a rename has to change both places.
        bundle.putInt("extra.manifestType", manifestType);
        bundle.putBoolean("extra.isEditManifest", isEditManifest);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onAmountClick() {

        // One feedback listener is shared by these rows. The stored-value card row is left out and
        // only gets touch and click handling if setPayWayEnabled(400, true) is called.
        TouchFeedbackListener listener = new TouchFeedbackListener();
        backButton.setOnTouchListener(listener);
        cashLayout.setOnTouchListener(listener);
        wxLayout.setOnTouchListener(listener);
        aliLayout.setOnTouchListener(listener);
        creditLayout.setOnTouchListener(listener);
        unionPayLayout.setOnTouchListener(listener);

        // For types 0 and 5, the children of the stored-value card and UnionPay rows are cleared
        // while the rows themselves stay in the layout, and Alipay, WeChat and stored-value card
        // are greyed out.
        if (manifestType == 0 || manifestType == 5) {
            titleTextView.setText("赊购");
            storedValueCardLayout.removeAllViews();
            unionPayLayout.removeAllViews();

            setPayWayEnabled(600, false);
            setPayWayEnabled(200, false);
            setPayWayEnabled(400, false);

        } else if(manifestType == 18){

            // Type 18 disables credit, WeChat, Alipay and stored-value card and hides the back
            // button; the title keeps its layout text and no bind query is made.
            setPayWayEnabled(500, false);
            setPayWayEnabled(200, false);
            setPayWayEnabled(600, false);
            setPayWayEnabled(400, false);
            backButton.setVisibility(View.GONE);

        } else {
            titleTextView.setText("赊销");

            //newland的设备不需要查询开通微信和支付宝支付的状态
            if (DeviceTypeChecker.isNewland()) {
                setPayWayEnabled(300, true);
                wxBound = true;
                aliBound = true;
                bindInfoLoaded = true;
            } else {
                // Flags are reset before the query, so a tap made before onPayBindResult arrives
                // shows the not-queried toast rather than using stale state.
                wxBound = false;
                aliBound = false;
                bindInfoLoaded = false;
                payWayPresenter.getMsBindInfo();
            }
        }

        // Runs after the type branch, so in edit mode it overrides whatever that branch enabled
        // and leaves cash as the only payment way with a click handler.
        if(editManifest){
            setPayWayEnabled(600, false);
            setPayWayEnabled(200, false);
            setPayWayEnabled(300, false);
            setPayWayEnabled(500, false);
            setPayWayEnabled(400, false);
        }

    }

    /**
     * May be null; onClick checks it, so taps then do nothing.
     */
    public void setListener(PaymentWayListener listener) {
        this.listener = listener;
    }

    public void setDescription(String description) {
        descTextView.setText(description);
    }

    @Override
    public void onPayBindResult(boolean success, String msg, MMRPayBindInfo bindInfo) {
        if (success) {
            // A status of 0 counts as opened. bindInfo is only read when success is true.
            wxBound = (bindInfo.weChatPayStatus == 0);
            aliBound = (bindInfo.aliPayStatus == 0);
            bindInfoLoaded = true;

        } else {
            // On failure the bound flags keep their old values, but clearing bindInfoLoaded makes
            // WeChat and Alipay taps show the toast again.
            bindInfoLoaded = false;
        }
    }

    /**
     * 设置阴影背景可见性
     * @param visibility 可见性
     */
    public void setShadowVisibility(int visibility) {
        shadowView.setVisibility(visibility);
    }

    /**
     * 设置支付方式是否可用，true表示可用，设置为false时，此种方式按钮不可点击
     * @param payWay 支付方式：200微信，300银联，400储值卡，500赊销，600支付宝
     * @param enable 是否可用
     */
    public void setPayWayEnabled(int payWay, boolean enable) {
        // A fresh feedback listener is made on each call. Disabling removes both touch and click
        // listeners and swaps in the grey icon, so a disabled row ignores taps. Codes not handled
        // below, including 100 for cash, fall to default and change nothing.
        TouchFeedbackListener listener = new TouchFeedbackListener();
        switch (payWay) {
            case 200:
                if (enable) {
                    wxLayout.setOnTouchListener(listener);
                    wxLayout.setOnClickListener(this);
                    wxIcon.setImageResource(R.drawable.pay_way_wx);
                } else {
                    wxLayout.setOnTouchListener(null);
                    wxLayout.setOnClickListener(null);
                    wxIcon.setImageResource(R.drawable.pay_way_wx_disable);
                }
                break;
            case 600:
                if (enable) {
                    aliLayout.setOnTouchListener(listener);
                    aliLayout.setOnClickListener(this);
                    aliIcon.setImageResource(R.drawable.pay_way_ali);
                } else {
                    aliLayout.setOnTouchListener(null);
                    aliLayout.setOnClickListener(null);
                    aliIcon.setImageResource(R.drawable.pay_way_ali_disable);
                }
                break;
            case 500:
                if (enable) {
                    creditLayout.setOnTouchListener(listener);
                    creditLayout.setOnClickListener(this);
                    creditIcon.setImageResource(R.drawable.pay_way_credit);
                } else {
                    creditLayout.setOnTouchListener(null);
                    creditLayout.setOnClickListener(null);
                    creditIcon.setImageResource(R.drawable.pay_way_credit_disable);
                }
                break;
            case 300:
                if (enable) {
                    unionPayLayout.setOnTouchListener(listener);
                    unionPayLayout.setOnClickListener(this);
                    unionPayIcon.setImageResource(R.drawable.pay_way_unionpay);
                } else {
                    unionPayLayout.setOnTouchListener(null);
                    unionPayLayout.setOnClickListener(null);
                    unionPayIcon.setImageResource(R.drawable.pay_way_unionpay_disable);
                }
                break;
            case 400:
                if (enable) {
                    storedValueCardLayout.setOnTouchListener(listener);
                    storedValueCardLayout.setOnClickListener(this);
                    storedValueCardIcon.setImageResource(R.drawable.pay_way_storedvaluecard);
                } else {
                    storedValueCardLayout.setOnTouchListener(null);
                    storedValueCardLayout.setOnClickListener(null);
                    storedValueCardIcon.setImageResource(R.drawable.pay_way_storedvaluecard_disable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置关闭按钮是否可见
     * @param visibility 可见性
     */
    public void setCloseButtonVisibility(int visibility) {
        closeButton.setVisibility(visibility);
    }

    /**
     * 设置返回按钮可见性
     * @param visibility 返回按钮可见性
     */
    public void setBackButtonVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    /**
     * Greys out WeChat and Alipay only. The bound flags are untouched, so a later
     * setPayWayEnabled(200 or 600, true) makes them selectable again under the same onClick
     * checks.
     */
    public void onDateClick() {
        setPayWayEnabled(200, false);
        setPayWayEnabled(600, false);
    }

    /**
     * Makes this fragment the click handler for the three dismiss targets and for the cash,
     * WeChat, Alipay, credit and UnionPay rows; the stored-value card row is not registered here.
     */
    protected void onTimeClick() {
        backButton.setOnClickListener(this);
        shadowView.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        cashLayout.setOnClickListener(this);
        wxLayout.setOnClickListener(this);
        aliLayout.setOnClickListener(this);
        creditLayout.setOnClickListener(this);
        unionPayLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        Bundle arguments = getArguments();
        // Arguments are only present when the instance came from newInstance.
        manifestType = arguments.getInt("extra.manifestType");
        editManifest = arguments.getBoolean("extra.isEditManifest");
        // Order matters: click handlers go on first, then onAmountClick clears them from disabled
        // ways. If the calls were reversed, every row would end up clickable.
        onTimeClick();
        onAmountClick();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // The back button, the shadow view and the close button all dismiss without choosing a
        // way.
        if (id == R.id.pay_way_back_btn || id == R.id.pay_way_shadow || id == R.id.pay_way_close_btn) {// 返回

            if (listener != null) {
                listener.onDismiss();
            }

        } else if (id == R.id.pay_way_cash_ly) {// 现金

            if (listener != null) {
                listener.onPayWaySelected(100);
            }

        } else if (id == R.id.pay_way_wx_ly) {// 微信

            // WeChat goes to the listener only when bind info has loaded and shows it opened;
            // otherwise a toast or a device-specific dialog is shown.
            if (!bindInfoLoaded) {//未查询到微信支付开通状态
                ToastUtils.showShortToast(activity, "未查询到微信支付开通状态");

            } else if (wxBound) {
                if (listener != null) {
                    listener.onPayWaySelected(200);
                }

            } else {
            	// 没有开通微信支付
            	if (DeviceTypeChecker.isCloudPos()) {
					// 如果是云pos的设备,给出提示,没有开通微信支付
					DialogUtils.showAlertDialog(activity, "温馨提示", "你尚未开通微信支付，请通过手机app设置页面->更多->结算入口开通账户");
				} else {
					//其他设备
					DialogUtils.showAlertDialog(activity, "温馨提示", "你尚未开通微信支付，请前往设置页面->更多->结算入口开通账户");
				}

            }

        } else if (id == R.id.pay_way_unionpay_ly) {
            if (listener != null) {
                listener.onPayWaySelected(300);
            }

        } else if (id == R.id.pay_way_credit_ly) {
            if (listener != null) {
                listener.onPayWaySelected(500);
            }

        } else if (id == R.id.pay_way_storedvaluecard_ly) {
            // The stored-value card only reaches here after setPayWayEnabled(400, true), since
            // onTimeClick never registers it.
            if (listener != null) {
                listener.onPayWaySelected(400);
            }

        } else if (id == R.id.pay_way_ali_ly) {// 支付宝

            // Alipay follows the same three cases as WeChat, keyed on aliBound.
            if (!bindInfoLoaded) {
                ToastUtils.showShortToast(activity, "未查询到支付宝支付开通状态");

            } else if (aliBound) {
                if (listener != null) {
                    listener.onPayWaySelected(600);
                }

            } else {
            	// 没有开通支付宝支付
            	if (DeviceTypeChecker.isCloudPos()) {
					// 如果是云pos的设备,给出提示,没有开通支付宝支付
					DialogUtils.showAlertDialog(activity, "温馨提示", "你尚未开通支付宝支付，请通过手机app设置页面->更多->结算入口开通账户");
				} else {
					//其他设备
					DialogUtils.showAlertDialog(activity, "温馨提示", "你尚未开通支付宝支付，请前往设置页面->更多->结算入口开通账户");
				}

            }

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to container. Every view
        // field is bound here, so any method that touches views needs this to have run first.
        View view = inflater.inflate(R.layout.activity_choose_payment_way, container, false);

        backButton = (ImageButton) view.findViewById(R.id.pay_way_back_btn);// 返回按钮
        cashLayout = (LinearLayout) view.findViewById(R.id.pay_way_cash_ly);// 现金
        wxLayout = (LinearLayout) view.findViewById(R.id.pay_way_wx_ly);// 微信

        //微信对应的imageView
        wxIcon = (ImageView) view.findViewById(R.id.pay_way_wx_iv);// 微信



        unionPayLayout = (LinearLayout) view.findViewById(R.id.pay_way_unionpay_ly);// 银联
        unionPayIcon = (ImageView) view.findViewById(R.id.pay_way_unionpay_iv);// 银联支付的iv
        creditLayout = (LinearLayout) view.findViewById(R.id.pay_way_credit_ly);// 赊销
        creditIcon = (ImageView) view.findViewById(R.id.pay_way_credit_iv);// 赊销
        titleTextView = (TextView) view.findViewById(R.id.pay_way_credit_title_tv);// 赊销
        storedValueCardLayout = (LinearLayout) view.findViewById(R.id.pay_way_storedvaluecard_ly);// 储值卡
        storedValueCardIcon = (ImageView) view.findViewById(R.id.pay_way_storedvaluecard_iv);// 储值卡
        aliLayout = (LinearLayout) view.findViewById(R.id.pay_way_ali_ly);// 支付宝


        //支付宝对应的imageView
        aliIcon = (ImageView) view.findViewById(R.id.pay_way_ali_iv);// 支付宝


        descTextView = (TextView) view.findViewById(R.id.pay_way_desc_tv);// 描述

        shadowView = view.findViewById(R.id.pay_way_shadow);// 提示背景
        closeButton = view.findViewById(R.id.pay_way_close_btn);// 关闭按钮

        return view;
    }

    /**
     * 支付方式选择回调接口
     */
    public interface PaymentWayListener {
        /**
         * Receives 100 for cash or one of the codes listed on setPayWayEnabled.
         */
        void onPayWaySelected(int paymentWay);

        /**
         * Called for the back button, the shadow view and the close button.
         */
        void onDismiss();
    }

}
