/*
 * Shows a full-screen popup listing each SKU type of a SkuBean with its values as toggleable
 * chips, and hands the chosen values to a listener on confirm. setSkuBean rebuilds the chip rows,
 * while the single pendingSku instance collects the toggled values and is cleared on every
 * rebuild. selectedSku is compared by reference, so clearing and refreshing first set it to null
 * to force setSkuBean to rebuild. The scroll area is capped at a third of the screen height once,
 * on the first layout pass.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.common.res.R;
import com.melvaren.lib.common.io.ScreenUtils;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

public class SkuSortPopup implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;

    private PopupWindow popupWindow;

    private View contentView;

    private ScrollView scrollView;
    private ViewGroup container;
    private View clearButton;
    private View okButton;
    private View emptyView;

    /**
     * The SkuBean currently shown; setSkuBean skips work when handed this same reference.
     */
    private SkuBean selectedSku;
    /**
     * Created once and reused for the life of the popup; the confirm listener receives this same
     * object, so a later clear or rebuild also changes what that listener holds.
     */
    private SkuBean pendingSku;

    private OnSkuSelectListener selectListener;

    /**
     * Base chip padding in pixels; chips use twice this horizontally and once vertically.
     */
    private int itemPadding = 0;

    /**
     * Set to false on the first layout pass, so the height cap runs once and is not reapplied when
     * setSkuBean later changes the content.
     */
    private boolean firstLayout = true;

    public SkuSortPopup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        initViews();
        initPopup();
        bindListeners();
    }

    private void initViews() {
        contentView = inflater.inflate(R.layout.common_sort_sku_pop_view, null);

        scrollView = (ScrollView) contentView.findViewById(R.id.sort_sku_sv);
        container = (ViewGroup) contentView.findViewById(R.id.sort_sku_container);

        clearButton = contentView.findViewById(R.id.sort_sku_clear_condition_btn);
        okButton = contentView.findViewById(R.id.sort_sku_ok_btn);

        emptyView = contentView.findViewById(R.id.sort_sku_empty_view);
    }

    private void initPopup() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Translucent black background that dims the screen behind the popup.
        ColorDrawable background = new ColorDrawable(0x60000000);
        popupWindow.setBackgroundDrawable(background);

        itemPadding = context.getResources().getDimensionPixelSize(R.dimen.padding_x_x_small);
        pendingSku = new SkuBean();

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (firstLayout) {
                firstLayout = false;
                adjustHeight();
            }
        });
    }

    private void bindListeners() {
        emptyView.setOnClickListener(v -> popupWindow.dismiss());
        okButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    // 限制列表高度不超过屏幕的三分之一
    private void adjustHeight() {
        // For a 1920-pixel screen the cap is 640: a list measured at 900 is cut to 640 and
        // scrolls, while one measured at 300 stays 300.
        int max = ScreenUtils.getScreenHeight(context) / 3;
        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        container.getMeasuredHeight();
        container.getHeight();
        scrollView.getHeight();
        layoutParams.height = Math.min(scrollView.getMeasuredHeight(), max);
        scrollView.setLayoutParams(layoutParams);
    }

    private void refreshSkus() {
        // Nulls selectedSku before calling setSkuBean so the reference check there does not return
        // early, which rebuilds the chips unselected and clears pendingSku.
        SkuBean skuBean = selectedSku;
        selectedSku = null;
        setSkuBean(skuBean);
    }

    public void clearSelection() {
        // Rebuilds only when something is pending; pendingSku.clear() here comes before the
        // rebuild, which clears it again.
        if (!SkuBean.isEmpty(pendingSku)) {
            pendingSku.clear();
            refreshSkus();
        }
    }

    /**
     * 显示
     */
    public void show(View parent) {
        if (parent != null) {
            // A null anchor is ignored; otherwise the popup drops down below the anchor view.
            popupWindow.showAsDropDown(parent);
        }
    }

    /**
     * 隐藏监听器
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }

    public void setSkuBean(SkuBean skuBean) {
        if (skuBean == selectedSku) {
            return;
        }
        selectedSku = skuBean;

        // Old chips are removed and pendingSku emptied before the null check, so passing null
        // leaves an empty panel with nothing pending.
        container.removeAllViews();

        pendingSku.clear();

        if (skuBean == null) {
            return;
        }

        int typeCount = skuBean.getSkuTypeUUIDList().size();
        for (int i = 0; i < typeCount; i++) {
            String typeUUID = skuBean.getSkuTypeUUIDList().get(i);
            List<SKUValue> typeValues = skuBean.getSkuValueList(typeUUID);
            // Types with no values get no row at all.
            if (null == typeValues || typeValues.size() <= 0) {
                continue;
            }

            View typeLayout;
            // The last type in the type list uses the layout without a dash; every earlier type
            // uses the dashed layout.
            if (i == typeCount - 1) {
                typeLayout = inflater.inflate(R.layout.item_sku_type_and_value_list, container, false);
            } else {
                typeLayout = inflater.inflate(R.layout.item_sku_type_and_value_list_with_dash, container, false);
            }

            TextView typeTv = (TextView) typeLayout.findViewById(R.id.sku_type_tv);
            // The type label comes from the first value's type field.
            typeTv.setText(typeValues.get(0).getSkuType());
            TypeViewGroup values = (TypeViewGroup) typeLayout.findViewById(R.id.sku_value_vg);

            container.addView(typeLayout);

            for (SKUValue sku : typeValues) {

                TextView textView = (TextView) inflater.inflate(R.layout.item_product_sku_tv_gray_and_blue, values, false);
                textView.setPadding(itemPadding * 2, itemPadding, itemPadding * 2, itemPadding);
                textView.setText(sku.getSkuValue());
                values.addView(textView);

                // Each chip toggles its own selected state; selecting adds the value to pendingSku
                // under its type UUID and deselecting removes it, so several values of one type
                // can be pending at once.
                textView.setOnClickListener(v -> {
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        pendingSku.add(typeUUID, sku);
                    } else {
                        pendingSku.remove(typeUUID, sku);
                    }
                });
            }
        }
    }

    public void setOnSkuSelectListener(OnSkuSelectListener listener) {
        selectListener = listener;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sort_sku_empty_view) {
            popupWindow.dismiss();
        } else if (id == R.id.sort_sku_clear_condition_btn) {
            // Same rebuild as refreshSkus: all chips return to unselected and pendingSku is
            // emptied, but the popup stays open.
            SkuBean skuBean = selectedSku;
            selectedSku = null;
            setSkuBean(skuBean);
        } else if (id == R.id.sort_sku_ok_btn) {
            if (selectListener != null) {
                // Reports pendingSku even if it is empty, then dismisses.
                selectListener.onSkuSelected(pendingSku);
            }
            popupWindow.dismiss();
        }
    }

    public interface OnSkuSelectListener {

        void onSkuSelected(SkuBean bean);
    }
}
