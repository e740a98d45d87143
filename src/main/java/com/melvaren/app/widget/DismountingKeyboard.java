/*
 * Provides a numeric keyboard for entering how many units of a transaction to split, with a header
 * showing the product name, the stock, the unit conversion and the resulting amounts in both
 * units. setDismountData must run before any key input, because the key callback and applyCount
 * read the cloned transaction, the matched ProductItem and the inventory detail that it stores.
 * The digit, decimal and delete keys edit inputBuffer through an InputCallback, and every change
 * to the count goes through applyCount, which writes it into the cloned transaction and refreshes
 * both amount views. Completing or confirming hands that transaction to the DismountClickListener;
 * cancelling only notifies it.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.listener.InputCallback;
import com.melvaren.app.listener.KeyboardActionListener;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;

/**
 * 数字键盘：拆分用键盘
 * @see InputCallback
 */
public class DismountingKeyboard extends NumericKeyboardWithShadowView implements KeyboardActionListener {

    private Context context;
    private DismountingKeyboard.DismountClickListener clickListener;// 外部回调

    private InputCallback keyCallback;// 内部回调
    private StringBuilder inputBuffer;// 输入缓存
    private Manifest.ManifestTransaction transaction; // 交易对象

    private InventoryDetail inventoryDetail;// 库存对象
    private Product product;// 商品对象

    private View headView;
    private TextView productNameTv;
    private UnitTextView sizeInventoryUtv;
    private TextView ratioInventoryTv;
    private LinearLayout backgroundLayout;
    private UnitTextView mainSizeUtv;
    private UnitTextView secondSizeUtv;
    private ImageView chooseIcon;
    private ProductItem unitItem;



    public DismountingKeyboard(Context context) {
        this(context, null);
    }

    public DismountingKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismountingKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.inputBuffer = new StringBuilder();
        initViews();
    }

    private void initViews() {
        headView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.widget_dismounting_keyboard_head_view, null);

        ImageView cancelIcon = (ImageView)headView.findViewById(AppResources.IdRes2.cancel_number_keyboard_iv);
        productNameTv = (TextView)headView.findViewById(AppResources.IdRes2.product_name_title_tv);
        TextView completeView = (TextView)headView.findViewById(AppResources.IdRes2.complete_num_keyboard_tv);
        sizeInventoryUtv = (UnitTextView)headView.findViewById(AppResources.IdRes2.size_inventory_utv);
        ratioInventoryTv = (TextView)headView.findViewById(AppResources.IdRes2.ratio_inventory_tv);
        backgroundLayout = (LinearLayout)headView.findViewById(AppResources.IdRes2.background_dismounting_ly);
        mainSizeUtv = (UnitTextView)headView.findViewById(AppResources.IdRes2.size_dismounting_main_utv);
        secondSizeUtv = (UnitTextView)headView.findViewById(AppResources.IdRes2.size_dismounting_second_utv);
        chooseIcon = (ImageView)headView.findViewById(AppResources.IdRes2.choose_dismounting_iv);


        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headView.setLayoutParams(layoutParams);
        this.setHeaderView(headView);

        // Called only for its side effect of creating keyCallback, so that bindShadowClick has a
        // callback to pass to show.
        getKeyCallback();

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (clickListener != null) {
                    clickListener.onCancel();
                }

            }
        });

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();

                // Sends the header's complete button through the same onConfirm path as the
                // keyboard's confirm key, so both deliver the transaction in the same way.
                onConfirm(null, null);//点击完后回调键盘的完成
            }
        });
        setOnKeyboardListener(this);
    }

    /**
     * 获取键盘回调
     * @see InputCallback
     * @return 键盘回调
     */
    private InputCallback getKeyCallback() {
        if (keyCallback == null) {
            keyCallback = new InputCallback() {
                @Override
                public void onDelete() {
                    try {
                        // Removes the last typed character, and if that exposes a trailing point
                        // it removes the point too, so '1.5' becomes '1' rather than '1.'.
                        String inputStr = inputBuffer.toString().trim();
                        if (!TextUtils.isEmpty(inputStr)) {
                            inputBuffer.deleteCharAt(inputStr.length() - 1);
                            if(inputBuffer.length() > 0 && inputBuffer.charAt(inputBuffer.length() - 1) == '.') {
                                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                            }

                            // An emptied buffer counts as 0; otherwise the remaining text is
                            // parsed and applied.
                            double num = 0;
                            inputStr = inputBuffer.toString().trim();
                            if (!TextUtils.isEmpty(inputStr)) {
                                num = Double.parseDouble(inputStr);
                            }
                            applyCount(num);
                        } else {
                            applyCount(0);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDigit(int num) {
                    try {
                        String inputStr = inputBuffer.toString().trim();
                        // Once two decimals are present, further digits are ignored; for example,
                        // '3.25' stays as it is.
                        if (inputStr.matches("\\d*\\.\\d{2,}")) {//小数点后最多保留两位
                            return;
                        }

                        inputBuffer.append(num);
                        double transferSize = Double.parseDouble(inputBuffer.toString().trim());

                        // Input above the stock total is clamped, and the buffer is rewritten as
                        // an integer when the total is whole: with a total of 5, typing '6' leaves
                        // '5' rather than '5.0', and with a total of 2.5 it leaves '2.5'.
                        double totalCount = inventoryDetail.currentTotalCount;
                        if (transferSize > totalCount) {
                            transferSize = totalCount;
                            inputBuffer.delete(0, inputBuffer.length());
                            if ((int)transferSize == transferSize) {
                                inputBuffer.append((int) transferSize);
                            } else {
                                inputBuffer.append(transferSize);
                            }
                        }

                        applyCount(transferSize);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDecimal() {
                    // Adds the point only once and prefixes a 0 when the input is empty, giving
                    // '0.'; the count is not applied until the next digit.
                    String inputStr = inputBuffer.toString().trim();
                    if(!inputStr.contains(".")) {
                        if (inputStr.length() == 0) {
                            inputBuffer.append(0);
                        }

                        inputBuffer.append(".");
                    }
                }
            };
        }
        return keyCallback;


    }

    public void bindShadowClick() {
        // Shows the keyboard with the header and the key callback that initViews created.
        show(headView, this.keyCallback);
    }

    @Override
    public void onClear(View v, View key) {
        // Clearing resets both the buffer and the transaction's count to 0.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }
        applyCount(0);
    }


    @Override
    public void onConfirm(View v, View key) {
        hide();
        if (clickListener != null ) {
            clickListener.onConfirm(transaction);
        }
    }

    @Override
    public void onFunction(View v, View key) {

    }

    /**
     * 设置拆分库存的数据
     * @param transaction 交易
     * @param inventoryDetail 库存
     * @param product 商品对象
     */
    public void setDismountData(Manifest.ManifestTransaction transaction, InventoryDetail inventoryDetail, Product product) {
        // Edits go to the clone, so applyCount never writes to the transaction that was passed in;
        // the clone is what onConfirm delivers.
        this.transaction = transaction.clone();
        this.inventoryDetail = inventoryDetail;
        this.product = product;

        // The buffer starts empty even though applyCount at the end shows the transaction's
        // existing count, so the first digit replaces that count.
        if (inputBuffer.length() > 0) {
            inputBuffer.delete(0, inputBuffer.length());
        }

        sizeInventoryUtv.setTailCharacter(transaction.getProductUnit());
        sizeInventoryUtv.setText(String.valueOf(inventoryDetail.currentTotalCount));

        // The unit whose UUID matches the transaction's unit decides whether decimals are allowed
        // and how the amounts are formatted.
        unitItem = getUnitItemFromProduct();

        // 设置键盘是否允许点击小数点
        if (unitItem.unitDigits == 0) {
            getNumericKeyboardView().setPointClickable(false);
        }else{
            getNumericKeyboardView().setPointClickable(true);
        }


        StringBuilder builder = new StringBuilder();
        builder.append("1").append(transaction.getProductUnit()).append(" = ");

        // With zero unit digits, both numbers are truncated to int; for example, a ratio of 12 and
        // a stock of 3 show 12 after the equals sign and 36 in the parentheses. Otherwise the
        // ratio is appended as a double, and the product is formatted by NumberUtils.
        if (unitItem.unitDigits == 0) {
            builder.append(((int) unitItem.ratio)).append(this.product.unit);

            builder.append("(").append("可拆").append(((int) (inventoryDetail.currentTotalCount * unitItem.ratio))).
                    append(this.product.unit).append(")");
        } else {
            builder.append(unitItem.ratio).append(this.product.unit);

            builder.append("(").append("可拆").append(NumberUtils.format(inventoryDetail.currentTotalCount * unitItem.ratio)).
                    append(this.product.unit).append(")");
        }


        ratioInventoryTv.setText(builder.toString().trim());

        double productCount = this.transaction.getProductCount();

        mainSizeUtv.setTailCharacter(this.transaction.getProductUnit());
        secondSizeUtv.setTailCharacter(this.product.unit);



        // The value type of the main amount view follows unitDigits, in step with whether the
        // decimal key is enabled.
        if (unitItem.unitDigits == 0) {
            mainSizeUtv.setValueType(1);
        } else {
            mainSizeUtv.setValueType(0);
        }

        applyCount(productCount);

    }

    public void setProductName (String productName) {
        productNameTv.setText(productName);
    }

    private void applyCount(double count) {
        // The secondary view shows the count converted by the unit ratio; for example, a count of
        // 2 with a ratio of 12 shows 24.0 there and 2.0 in the main view, because String.valueOf
        // receives doubles.
        this.transaction.setProductCount(count);


        secondSizeUtv.setText(String.valueOf(unitItem.ratio * count));
        mainSizeUtv.setText(String.valueOf(count));


    }

    public ProductItem getUnitItemFromProduct() {
        // Returns the first non-null item whose unitUUID equals the transaction's unit UUID,
        // ignoring case, or null when none matches.
        String currentProductUUID = transaction.getProductUnitUUID();

        for(ProductItem item : product.productItems) {
            if(item != null && item.unitUUID.equalsIgnoreCase(currentProductUUID)) {
                return item;
            }
        }
        return null;

    }

    public void setClickListener(DismountingKeyboard.DismountClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 键盘的回调接口
     */
    public interface DismountClickListener {

        /**
         * 确定
         * @param transaction 拆分后的交易
         */
        void onConfirm(Manifest.ManifestTransaction transaction);

        /**
         * 取消
         */
        void onCancel();

    }

}
