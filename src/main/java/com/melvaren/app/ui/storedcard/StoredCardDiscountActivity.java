/*
 * Edits the stored-card discount rules in one of two modes: a single unite discount with a minimum
 * recharge, or a ladder list. Only one root view is visible at a time, and that visibility is the
 * shared state that onClick and the save menu read to know the current mode. Loading goes from
 * cardDiscountPresenter's query to showDiscounts, which hands the list to
 * storedCardDiscountPresenter; showDiscount or showDiscountList then fills the matching mode.
 * Saving calls checkCardDiscountIsLegal in ladder mode, or resetForm directly in unite mode.
 * showDiscountGroups then forwards insert, update and delete lists to cardDiscountPresenter, and
 * showCardNo reports the outcome and closes the screen on success.
 */
package com.melvaren.app.ui.storedcard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.storagecard.ICardDiscountPresenter;
import com.melvaren.app.presenter.storagecard.IStoredCardDiscountPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.ui.storedcard.adapter.CardDiscountAdapter;
import com.melvaren.app.view.card.CardDiscountListView;
import com.melvaren.app.view.card.CardDiscountView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.List;

/**
 * 储值卡折扣设置界面交互<br/>
 * 折扣规则分为统一折扣和阶梯折扣。
 */
public class StoredCardDiscountActivity extends BaseActivity implements View.OnClickListener,
        CardDiscountView, CardDiscountListView, CardDiscountAdapter.OnDiscountChangeListener {
    //统一折扣内容
    private LinearLayout uniteDiscountRootLl;
    private LinearLayout uniteRuleLl;
    private EditText uniteDiscountEt;
    private TextView uniteDiscountCaptionTv;
    private EditText uniteMinRechargeEt;
    private TextView uniteMinRechargeCaptionTv;
    //阶梯折扣内容
    private LinearLayout ladderDiscountRootLl;
    private LinearLayout ladderRuleLl;
    private RecyclerView ladderDiscountRv;
    //滑动条
    private WheelSelectView discountSelectWsv;

    /**
     * Most calls on these presenters are null-checked. resetForm calls storedCardDiscountPresenter
     * without a check.
     */
    private ICardDiscountPresenter cardDiscountPresenter;
    private IStoredCardDiscountPresenter storedCardDiscountPresenter;

    /**
     * Holds whichever loading dialog is current, for the initial load or for saving. It is
     * dismissed in showDiscounts, showCardNo and onDestroy.
     */
    private Dialog loadingDialog;
    /**
     * Created lazily by the first ladder list. Later lists go through setDiscounts on the same
     * instance.
     */
    private CardDiscountAdapter ladderAdapter;


    public static void start(Context context) {
        Intent intent = new Intent(context, StoredCardDiscountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R2.layout.activity_stored_card, null);
        setContentView(view);
        this.findWidget();
        this.initWidget();
        this.setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Both rule rows open the same mode chooser, so tapping either one has the same effect.
        uniteRuleLl.setOnClickListener(this);
        ladderRuleLl.setOnClickListener(this);

        uniteDiscountEt.addTextChangedListener(new DiscountWatcher());
        uniteMinRechargeEt.addTextChangedListener(new MinRechargeWatcher());

        //选择器选中position监听
        discountSelectWsv.setOnItemSelectListener(new WheelSelectView.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position, String value) {
                if (storedCardDiscountPresenter != null) {
                    storedCardDiscountPresenter.scrollChangeCardDiscount(position);
                }
            }
        });
        //选择器完成监听
        discountSelectWsv.setOnCompleteClickedListener(new WheelSelectView.OnCompleteClickListener() {
            @Override
            public void onComplete(int position, String value) {
                if (storedCardDiscountPresenter != null) {
                    storedCardDiscountPresenter.chooseCardDiscountComplete(position);
                }
            }
        });
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        uniteDiscountRootLl = (LinearLayout) findViewById(R2.id.unite_discount_root_view_ll);
        uniteRuleLl = (LinearLayout) findViewById(R2.id.discount_unite_rule_ll);
        uniteDiscountEt = (EditText) findViewById(R2.id.unite_discount_et);
        uniteDiscountCaptionTv = (TextView) findViewById(R2.id.unite_discount_caption_tv);
        uniteMinRechargeEt = (EditText) findViewById(R2.id.unite_min_recharge_et);
        uniteMinRechargeCaptionTv = (TextView) findViewById(R2.id.unite_min_recharge_caption_tv);

        ladderDiscountRootLl = (LinearLayout) findViewById(R2.id.ladder_discount_root_view_ll);
        ladderRuleLl = (LinearLayout) findViewById(R2.id.ladder_discount_rule_ll);
        ladderDiscountRv = (RecyclerView) findViewById(R2.id.ladder_discount_Rv);

        discountSelectWsv = (WheelSelectView) findViewById(R2.id.discount_select_wsv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("储值卡设置");

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        ladderDiscountRv.setLayoutManager(layoutManager);
        float margin = getResources().getDimension(R2.dimen.activity_horizontal_margin);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(mContext)
                .drawable(R2.drawable.divider_horizontal_shape).margin((int) margin, 0).build();
        ladderDiscountRv.addItemDecoration(itemDecoration);

        // The dialog is shown only when a query is actually issued. showDiscounts dismisses it
        // when the result arrives.
        if (cardDiscountPresenter != null) {
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, getString(R2.string.loading));
            cardDiscountPresenter.queryCardDiscount();
        }

    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();

        if (R2.id.discount_unite_rule_ll == viewId || R2.id.ladder_discount_rule_ll == viewId) {
            discountSelectWsv.show();
            // The options are set each time the chooser opens, so index 0 and index 1 keep the
            // meaning that the listeners rely on.
            discountSelectWsv.setData("折扣规则", new String[]{"统一折扣", "阶梯折扣"});
            // The preselected item mirrors the visible mode: 1 when the ladder root is visible,
            // otherwise 0.
            if (ladderDiscountRootLl.getVisibility() != View.VISIBLE) {
                discountSelectWsv.setCurrentItem(0);
            } else {
                discountSelectWsv.setCurrentItem(1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so that it does not outlive the activity
        // window.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        super.onDestroy();
    }

    /**
     * Hides the caption while the field is empty. The trimmed text, including an empty string, is
     * always forwarded to storedCardDiscountPresenter.
     */
    private class MinRechargeWatcher extends SimpleTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String minRecharge = s.toString().trim();
            if (TextUtils.isEmpty(minRecharge)) {
                uniteMinRechargeCaptionTv.setVisibility(View.GONE);
            } else {
                uniteMinRechargeCaptionTv.setVisibility(View.VISIBLE);
            }
            if (storedCardDiscountPresenter != null) {
                storedCardDiscountPresenter.changeUniteAmountLower(minRecharge);
            }
        }
    }

    /**
     * Works like MinRechargeWatcher, but for the discount field. Validation and parsing are left
     * to storedCardDiscountPresenter.changeUniteDiscount.
     */
    private class DiscountWatcher extends SimpleTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String discount = s.toString().trim();
            if (TextUtils.isEmpty(discount)) {
                uniteDiscountCaptionTv.setVisibility(View.GONE);
            } else {
                uniteDiscountCaptionTv.setVisibility(View.VISIBLE);
            }
            if (storedCardDiscountPresenter != null) {
                storedCardDiscountPresenter.changeUniteDiscount(discount);
            }
        }
    }

    @Override
    public void showDiscount(CardDiscount discount) {
        //折扣为1时视为缺省，不填入折扣
        uniteDiscountRootLl.setVisibility(View.VISIBLE);
        ladderDiscountRootLl.setVisibility(View.GONE);
        double dDiscount = discount.discount;
        double lowerLimit = discount.amountLower;
        if (dDiscount != 1) {
            // Math.round gives a whole percentage. For example, 0.85 becomes 85 and shows "85",
            // while 0.1 becomes 10 and then 1.
            double aDiscount = Math.round(dDiscount * 100);
            if ((aDiscount % 10) == 0) {
                //整十时只显示一位，如80显示为8
                aDiscount /= 10;
            }
            uniteDiscountEt.setText(String.valueOf((int) aDiscount));
        }
        // String.valueOf on a double keeps the decimal part, so 100 shows as "100.0".
        uniteMinRechargeEt.setText(String.valueOf(lowerLimit));
    }

    @Override
    public void showDiscountList(List<CardDiscount> discountList) {
        uniteDiscountRootLl.setVisibility(View.GONE);
        ladderDiscountRootLl.setVisibility(View.VISIBLE);
        updateLadderAdapter(discountList);
    }

    /**
     * invalids is forwarded only on updates. When the adapter is first created it is ignored, as
     * it is for the call from showDiscountList, which passes none.
     */
    private void updateLadderAdapter(List<CardDiscount> discountList, int... invalids) {
        if (ladderAdapter == null) {
            ladderAdapter = new CardDiscountAdapter(mContext, discountList);
            ladderAdapter.setOnDiscountChangeListener(this);
            ladderDiscountRv.setAdapter(ladderAdapter);
        } else {
            ladderAdapter.setDiscounts(discountList, invalids);
        }
    }

    @Override
    public void showDiscounts(List<CardDiscount> discounts) {
        // The load dialog is dismissed first, so it closes even when storedCardDiscountPresenter
        // is null.
        DialogUtils.dismissDialog(loadingDialog);
        if (storedCardDiscountPresenter != null) {
            storedCardDiscountPresenter.initCardDiscountList(discounts);
        }
    }

    /**
     * This screen keeps its inputs, so clearInput and showCardError do nothing.
     */
    @Override
    public void clearInput() {
    }

    @Override
    public void showCardError(String error) {
    }

    /**
     * Despite its name, this method starts saving: it shows a saving dialog, then asks
     * storedCardDiscountPresenter to save. In unite mode the save menu calls it directly.
     */
    @Override
    public void resetForm() {
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "保存中");
        //保存折扣设置
        storedCardDiscountPresenter.saveCardDiscount();
    }

    @Override
    public void showSaveError(String msg) {
        ToastUtils.showShortToast(mContext, msg);
    }

    @Override
    public void showDiscountGroups(List<CardDiscount> inserts, List<CardDiscount> updates, List<CardDiscount> deletes,
                                   String error) {
        // A non-empty error stops the save here. Only the error is shown, and none of the three
        // lists is sent.
        if (!TextUtils.isEmpty(error)) {
            ToastUtils.showShortToast(mContext, error);
        } else {
            if (cardDiscountPresenter != null) {
                //按照规则分别进行 添加、更新和删除
                cardDiscountPresenter.addCardDiscount(inserts);
                cardDiscountPresenter.updateCardDiscount(updates);
                cardDiscountPresenter.deleteCardDiscount(deletes);
            }
        }
    }

    @Override
    public void showCardNo(String msg) {
        DialogUtils.dismissDialog(loadingDialog);
        // An empty message counts as success, which shows a toast and closes the screen.
        if (!TextUtils.isEmpty(msg)) {
            ToastUtils.showShortToast(mContext, "保存失败 : "+msg);
        } else {
            ToastUtils.showShortToast(mContext, "保存成功");
            finish();
        }
    }

    @Override
    public void showAmount(double amount) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save item, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R2.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int menuItemId = item.getItemId();

        if (R2.id.menu_item_save == menuItemId) {

            if (storedCardDiscountPresenter != null) {
                // The current mode is read from the ladder root's visibility. Only ladder mode
                // goes through the legality check first.
                if (ladderDiscountRootLl.getVisibility() == View.VISIBLE) {
                    //阶梯折扣时，先检查折扣是否合法
                    storedCardDiscountPresenter.checkCardDiscountIsLegal();
                } else {
                    resetForm();
                }
            }
            // The save item is reported as handled even when storedCardDiscountPresenter is null
            // and nothing is saved.
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onDiscountChanged(int position, CardDiscount discount) {
        if (storedCardDiscountPresenter != null) {
            storedCardDiscountPresenter.changeLadderCardDiscount(position, discount);
        }
    }

    @Override
    public void onAddMoreClick() {
        if (storedCardDiscountPresenter != null) {
            storedCardDiscountPresenter.addMoreCardDiscount();
        }
    }

    @Override
    public void showDiscountsByType(List<CardDiscount> discountList, int... invalids) {
        updateLadderAdapter(discountList, invalids);
    }
}
