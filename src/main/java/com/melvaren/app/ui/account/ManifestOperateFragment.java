/*
 * Shows the operation board used while recording a manifest and forwards each button tap to a
 * ManifestOperateListener, with one callback per button. onActivityCreated first runs onDateClick,
 * which reads the manifest type and edit flag from the arguments and adjusts the labels and the
 * pending button. It then runs onTimeClick, which attaches click handlers based on those same
 * fields. Type 0 relabels the member and checkout buttons and disables pending, and edit mode
 * disables pending too.
 */
package com.melvaren.app.ui.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.ui.common.R;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

/**
 * 记流水 的 操作board
 * 包括： 抹零，折扣，挂单，会员，结算
 */

public class ManifestOperateFragment extends BaseFragment implements View.OnClickListener{

    private Button eraseChangeBtn;
    private Button discountBtn;
    private Button pendingBtn;
    private Button vipBtn;
    private Button checkoutBtn;
    /**
     * Read from the arguments in onDateClick. Type 0 switches the labels to supplier and payment,
     * and only type 1 lets the pending button receive clicks.
     */
    private int manifestType;
    private boolean editManifest;

    private ManifestOperateListener listener;

    public static ManifestOperateFragment newInstance(int manifestType, boolean isEditManifest){

        ManifestOperateFragment fragment = new ManifestOperateFragment();
        Bundle bundle = new Bundle();

        // These keys are read back in onDateClick, so a rename has to change both places.
        bundle.putInt("extra.manifestType", manifestType);
        bundle.putBoolean("extra.isEditManifest", isEditManifest);
        fragment.setArguments(bundle);

        return fragment;

    }

    private void onDateClick(){

        Bundle bundle = getArguments();
        manifestType = bundle.getInt("extra.manifestType");
        editManifest = bundle.getBoolean("extra.isEditManifest");

        Resources resources = getResources();
        // Grey text color for a disabled button. Resources need the fragment to be attached, which
        // holds by onActivityCreated.
        int unAvailableColor = resources.getColor(R.color.font_gray);

        if(manifestType == 0){
            vipBtn.setText("供应商");
            checkoutBtn.setText("付款");
            pendingBtn.setEnabled(false);
            pendingBtn.setTextColor(unAvailableColor);
            pendingBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.manifest_op_pending_disable, 0, 0);

        } else{
            vipBtn.setText("会员");
            checkoutBtn.setText("收银");
            eraseChangeBtn.setEnabled(true);
            // Editing an existing manifest also disables pending, with the same grey text and icon
            // as type 0.
            if(editManifest){
                pendingBtn.setEnabled(false);
                pendingBtn.setTextColor(unAvailableColor);
                pendingBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.manifest_op_pending_disable, 0, 0);
            }
        }

        // One touch-feedback listener is shared by all five buttons and is set whether or not a
        // button is enabled.
        TouchFeedbackListener touchFeedbackListener = new TouchFeedbackListener();
        eraseChangeBtn.setOnTouchListener(touchFeedbackListener);
        discountBtn.setOnTouchListener(touchFeedbackListener);
        pendingBtn.setOnTouchListener(touchFeedbackListener);
        vipBtn.setOnTouchListener(touchFeedbackListener);
        checkoutBtn.setOnTouchListener(touchFeedbackListener);
    }

    private void onTimeClick(){
        eraseChangeBtn.setOnClickListener(this);
        discountBtn.setOnClickListener(this);
        // Pending gets a click handler only for type 1 outside edit mode, so for any other type
        // its taps reach no listener.
        if(manifestType == 1 && !editManifest){
            pendingBtn.setOnClickListener(this);
        }
        vipBtn.setOnClickListener(this);
        checkoutBtn.setOnClickListener(this);

    }

    public void setListener(ManifestOperateListener listener){
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onDateClick must come first: it sets manifestType and editManifest, which onTimeClick
        // reads to decide on the pending handler.
        onDateClick();
        onTimeClick();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.manifest_op_erase_change_btn){// 抹零
            // With a null listener, taps are ignored.
            if(listener != null){
                listener.onEraseChange();
            }

        }else if(id == R.id.manifest_op_discount_btn){// 折扣
            if(listener != null){
                listener.onDiscount();
            }

        }else if(id == R.id.manifest_op_pending_btn){// 挂单
            if(listener != null){
                listener.onPending();
            }

        }else if(id == R.id.manifest_op_vip_btn){// 会员
            if(listener != null){
                listener.onVip();
            }

        }else if(id == R.id.manifest_op_checkout_btn) {
            if(listener != null){
                listener.onCheckout();
            }

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The buttons are bound here; onActivityCreated runs later and relies on them.
        View view = inflater.inflate(R.layout.fragment_manifest_operate, container, false);
        eraseChangeBtn = (Button) view.findViewById(R.id.manifest_op_erase_change_btn);
        discountBtn = (Button) view.findViewById(R.id.manifest_op_discount_btn);
        pendingBtn = (Button) view.findViewById(R.id.manifest_op_pending_btn);
        vipBtn = (Button) view.findViewById(R.id.manifest_op_vip_btn);
        checkoutBtn = (Button) view.findViewById(R.id.manifest_op_checkout_btn);
        return view;
    }

    /**
     * ManifestOperateFragment回调接口
     */
    public interface ManifestOperateListener {
        void onEraseChange();
        void onDiscount();
        void onPending();
        void onVip();
        /**
         * Fired by the button labelled 付款 for type 0 and 收银 otherwise.
         */
        void onCheckout();

    }

}
