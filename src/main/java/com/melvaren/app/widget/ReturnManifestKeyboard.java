/*
 * Numeric keypad popup for entering a return quantity against one manifest entry. A caller calls
 * bind with a TransactionBean, its list position and a transaction type. bind fills the header
 * with product name, SKU text, the manifest count and a zero entry, and resets the typed buffer;
 * showAsPopup then shows the keypad. Key presses arrive through the KeyboardActionListener methods
 * this view registers on itself; they edit inputBuffer and mirror it into countTv. On confirm, the
 * displayed value is checked against the manifest count: a larger value is clamped back into the
 * display, otherwise the count is written into the transaction and the confirm listener is told.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.bean.TransactionBean;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.resource.keyboard.R;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 退货-货单键盘视图。
 */
public class ReturnManifestKeyboard extends NumericKeyboardWithShadowView implements InputCallback, KeyboardActionListener {

    /**
     * 输入确认监听器。
     */
    public interface OnManifestConfirmListener {

        /**
         * 输入数量完成。
         *
         * @param position    用户输入商品在列表中的位置。
         * @param transaction 用户操作的对应交易。
         */
        void onConfirm(int position, TransactionBean transaction);

    }

    /**
     * Kept only so initView can inflate the header layout.
     */
    private Context context;

    // 头部视图
    private View headerView;

    // 商品名称
    private TextView productNameTv;

    // sku
    private TextView skuTv;

    // 商品数量
    private UnitTextView countTv;

    // 商品所有货单数量
    private UnitTextView allCountTv;

    // 商品货单
    private Manifest.ManifestTransaction manifestTransaction;

    // 输入的数量。
    private StringBuilder inputBuffer;

    // 交易类型
    private int transactionType;

    // 数量确认回调
    private OnManifestConfirmListener confirmListener;

    // 回调
    private InputCallback listener;

    // 交易数据
    private TransactionBean transaction;

    // 数据在列表中的位置。
    private int position;

    public ReturnManifestKeyboard(Context context) {
        this(context, null);
    }

    public ReturnManifestKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReturnManifestKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // 数字键盘 headerView
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so its layout params are set by hand on the next lines.
        headerView = inflater.inflate(R.layout.widget_return_manifest_keyboard_head_view, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);

        productNameTv = (TextView) headerView.findViewById(R.id.return_product_name_keyboard_tv);
        skuTv = (TextView) headerView.findViewById(R.id.return_product_sku_keyboard_tv);
        countTv = (UnitTextView) headerView.findViewById(R.id.return_product_count_keyboard_tv);
        allCountTv = (UnitTextView) headerView.findViewById(R.id.return_product_all_count_keyboard_tv);

        // The base keypad view receives the header; showAsPopup passes the same view to show.
        setHeaderView(headerView);

        // Registers itself for key events, and later passes itself to show as the input callback.
        this.setOnKeyboardListener(this);
        this.listener = this;
    }

    /**
     * 绑定数据。
     */
    private void bindData() {
        // bind must come before any key press, because inputBuffer is only created below; a
        // transaction without a manifest entry returns here and leaves the header as it was.
        if (manifestTransaction == null) {
            return;
        }

        // 重置输入的数量。
        this.inputBuffer = new StringBuilder();

        // 显示货单数据在键盘中。
        String unit = manifestTransaction.getProductUnit();
        productNameTv.setText(manifestTransaction.getProductName());
        countTv.setTailCharacter(unit);
        countTv.setText("0");
        SKUValue[] skuValues = manifestTransaction.getSkuValues();
        if (skuValues != null && skuValues.length != 0) {
            // Each value is prefixed with "; ", and the first two characters are cut afterwards;
            // e.g. "Red","L" gives "; Red; L" and then "Red; L".
            StringBuilder builder = new StringBuilder();
            for (SKUValue value : skuValues) {
                builder.append("; ").append(value.getSkuValue());
            }
            if (builder.length() > 1) {
                builder.delete(0, 2);
            }
            skuTv.setText(builder);
        } else {
            // With no SKU values, the SKU slot repeats the product name.
            skuTv.setText(manifestTransaction.getProductName());
        }

        // 考虑交易类型。
        allCountTv.setTailCharacter(unit);
        // Type 0 shows the "已购" prefix and 1 shows "已卖"; any other value leaves whatever prefix
        // was set before.
        if (transactionType == 0) {
            // 已购
            allCountTv.setHeaderCharacter("已购");
        } else if (transactionType == 1) {
            allCountTv.setHeaderCharacter("已卖");
        }
        allCountTv.setText(String.valueOf(manifestTransaction.getProductCount()));

        // 单位数
        if (manifestTransaction.getUnitDigits() == 0) {
            // Zero unit digits disables the decimal-point key, so only whole counts can be typed.
            getNumericKeyboardView().setPointClickable(false);
        } else {
            getNumericKeyboardView().setPointClickable(true);
        }
    }

    /**
     * transaction must be non-null, since its manifest entry is read straight away.
     */
    public void bind(TransactionBean transaction, int position, int transactionType) {
        this.transaction = transaction;
        this.manifestTransaction = transaction.getManifestTransaction();

        this.position = position;
        this.transactionType = transactionType;

        bindData();
    }

    @Override
    public void onClear(View clearText, View sureText) {
        // Empties the buffer but shows "0" rather than a blank field.
        inputBuffer.delete(0, inputBuffer.length());
        countTv.setText("0");
    }

    @Override
    public void onDelete() {
        // Drops the last character if there is one; an emptied buffer displays as "0".
        int index = inputBuffer.length();
        if (index > 0) {
            inputBuffer.delete(index - 1, index);
        }
        if (inputBuffer.length() == 0) {
            countTv.setText("0");
        } else {
            countTv.setText(inputBuffer);
        }
    }

    @Override
    public void onDigit(int i) {
        // 继续添加数字
        inputBuffer.append(i);
        // 最前面有2个数字要这样: 03-删除前面的0
        if (inputBuffer.length() == 2 && inputBuffer.charAt(0) == '0' &&
                !inputBuffer.toString().equals("0.")) {
            // Removes a leading zero only when the buffer has just reached two characters; e.g.
            // "0" then 3 gives "03" and then "3".
            inputBuffer.deleteCharAt(0);
        }
        // 点儿后面超过2个数字要这样: 1.111-删除最后的1
        if (inputBuffer.toString().contains(".")) {
            // .之后的内容.
            int afterIndex = inputBuffer.toString().indexOf(".");
            // Caps the buffer at two digits after the point; e.g. "1.11" plus 1 is "1.111", and 5
            // - 1 - 1 = 3 > 2, so the last digit is dropped.
            if (inputBuffer.toString().length() - 1 - afterIndex > 2) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            }
        }
        countTv.setText(inputBuffer);
    }

    @Override
    public void onDecimal() {
        // 点儿
        if (inputBuffer.indexOf(".") == -1) {
            // A second point is ignored.
            inputBuffer.append(".");
        }

        // 点最前面则给加个0
        if (inputBuffer.toString().startsWith(".")) {
            // A point typed first becomes "0."
            inputBuffer.insert(0, "0");
        }
    }

    @Override
    public void onConfirm(View clearText, View sureText) {
        // Parses the displayed text rather than the buffer, so an empty buffer reads as the "0"
        // shown.
        double inputCount = Double.parseDouble((String) countTv.getText());
        // 输入数量不能大于货单数量。
        if (inputCount > manifestTransaction.getProductCount()) {
            // E.g. a manifest count of 5 with 7 typed replaces the entry with the formatted 5 and
            // keeps the keypad open for another confirm.
            inputBuffer.delete(0, inputBuffer.length());
            double productCount = manifestTransaction.getProductCount();
            String buyCountStr = NumberUtils.formatNumber(productCount);
            inputBuffer.append(buyCountStr);
            countTv.setText(inputBuffer);
        } else {
            // Hides the keypad first, then stores the formatted count on the transaction before
            // notifying the listener with the saved position.
            this.hide();
            transaction.setCount(NumberUtils.formatNumber(inputCount));
            if (confirmListener != null) {
                confirmListener.onConfirm(position, transaction);
            }
        }
    }

    /**
     * The function key does nothing here.
     */
    @Override
    public void onFunction(View cancelText, View sureText) {

    }

    public void showAsPopup() {
        show(headerView, this.listener);
    }

    public void setListener(OnManifestConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
