/*
 * Shows one manifest and its return manifests as a single RecyclerView list: a block per return
 * manifest (header, transaction rows, footer), in the order set by ManifestDateComparator, then
 * the main manifest's header, transaction rows and footer. The constructor works out the row
 * counts, and getItemCount and getItemViewType derive the whole layout from them. locatePosition
 * maps a row in the return region to a return index and a transaction index or a sentinel.
 * onBindViewHolder sends each row to its bind method; the footer binder totals fees, reductions,
 * discount, receivable difference and payments. showFinalCost is set while the header is bound and
 * read while the footer is bound, and the table-usage and warehouse setters only take effect at
 * the next header bind.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.comparator.ManifestDateComparator;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.dialog.ProductSkuUtils;
import com.melvaren.app.resource.common.R;
import com.melvaren.app.widget.textview.DiscountTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.TableUsage;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 单据详情列表项适配器
 */
public class ManifestDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private Manifest manifest; // 单据
    /**
     * Starts as an empty array so the counts and index checks still work when the constructor gets
     * a null manifest; otherwise it is the main manifest's own transaction array.
     */
    private Manifest.ManifestTransaction[] transactions = new Manifest.ManifestTransaction[0]; // 交易条目
    private String counterPartyLabel; // 往来单位标签
    private String warehouseName = ""; // 仓库名字
    /**
     * Optional; when present at header bind time it adds table, guest count and dining duration to
     * the header and decides whether showFinalCost is set.
     */
    private TableUsage tableUsage; // 翻台

    /**
     * Sorted by ManifestDateComparator in setManifest; the return blocks fill the top of the list
     * in this order.
     */
    private Manifest[] returnManifests = new Manifest[0]; // 退货单

    private LayoutInflater inflater;

    /**
     * Compared against 0 and 2 in setManifest to pick the counterparty label, and against 0 and 1
     * in bindFooter to pick the wording for the receivable/payable difference.
     */
    private int manifestType; // 单据类型

    /**
     * Written only in bindHeader and never set back to false; bindFooter reads it, so the payment
     * details stay hidden until a header bind has set it true.
     */
    private boolean showFinalCost = false; // 是否显示最终成本
    /**
     * Read once from a boolean resource; it controls the total column in the main header, in each
     * return header and in every transaction row.
     */
    private boolean showTransTotal = false; // 是否显示交易分项总成本

    /**
     * Together with transactionCount it lets getItemCount work without walking the arrays.
     * Accumulated with += in setManifest, which is called only from the constructor, so it starts
     * from 0 exactly once.
     */
    private int returnItemCount = 0; // 退货单交易的数量，不包括退货单的头尾
    private int transactionCount = 0;

    /**
     * The context and inflater are assigned before setManifest because it formats the counterparty
     * label from a string resource; this.manifest is assigned first as well because setManifest
     * reads the type and names from the field rather than from its parameter.
     */
    public ManifestDetailAdapter(Context context, Manifest manifest) {
        this.context = context;
        this.manifest = manifest;
        inflater = LayoutInflater.from(context);
        showTransTotal = this.context.getResources().getBoolean(R.bool.manifest_detail_show_trans_total_amount);
        setManifest(manifest);
    }

    @Override
    public int getItemCount() {
        // Two rows (header and footer) per return manifest and two for the main manifest, plus one
        // row per transaction. Example: one return with 2 transactions and a main manifest with 3
        // gives (1 + 1) * 2 + 2 + 3 = 9.
        return manifest == null ? 0 : (returnManifests.length + 1) * 2 + returnItemCount + transactionCount;
    }

    /**
     * In the 9-row example: 0 return header, 1 and 2 return transactions, 3 return footer, 4 main
     * header, 5 to 7 main transactions, 8 main footer.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = ITEM_TYPE_TRANSACTION;

        // Without returns the main header is row 0, the footer is the last row and everything
        // between is a main transaction.
        if (returnManifests.length == 0) {
            if (position == 0) {
                viewType = ITEM_TYPE_HEADER;
            } else if (position < getItemCount() - 1 && position > 0){
                viewType = ITEM_TYPE_TRANSACTION;
            } else {
                viewType = ITEM_TYPE_FOOTER;
            }
        } else {
            if (position == getItemCount() - 1) {
                viewType = ITEM_TYPE_FOOTER;
            } else if (position < getItemCount() - 1 && position > (getItemCount() - transactionCount - 2)) {
                viewType = ITEM_TYPE_TRANSACTION;
            } else if (position == (getItemCount() - transactionCount - 2)) {
                viewType = ITEM_TYPE_HEADER;
            } else {
                // Every earlier row is inside a return block; locatePosition marks a block's
                // header and footer with sentinel values equal to ITEM_TYPE_RETURN_HEADER and
                // ITEM_TYPE_RETURN_FOOTER.
                int[] pair = locatePosition(position);
                // 退单尾项
                if (pair[1] == Integer.MIN_VALUE) {
                    viewType = ITEM_TYPE_RETURN_FOOTER;
                } else if (pair[1] == Integer.MAX_VALUE) {
                    viewType = ITEM_TYPE_RETURN_HEADER;
                } else {
                    viewType = ITEM_TYPE_TRANSACTION;
                }
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position, so each cast matches the holder class that
        // onCreateViewHolder built for that type.
        switch (getItemViewType(position)) {
            case ITEM_TYPE_HEADER:
                bindHeader((ManifestHeaderHolder) holder);
                break;
            case ITEM_TYPE_TRANSACTION:
                ManifestTransactionHolder transactionHolder = (ManifestTransactionHolder) holder;
                // Repeats the range tests of getItemViewType to tell main transactions apart from
                // transactions inside a return block.
                if (returnManifests.length == 0 && position < getItemCount() - 1 && position > 0 ||
                        returnManifests.length != 0 && position < getItemCount() - 1 && position > (getItemCount() - transactionCount - 2)) {
                    // Skips the return rows and the main header. Example: row 5 with one return of
                    // 2 transactions gives 5 - 2 - 2 - 1 = 0, the first main transaction; with no
                    // returns, row 1 gives 0.
                    int index = position - (returnManifests.length * 2) - returnItemCount - 1;
                    if (index >= 0 && index < transactions.length) {
                        bindTransaction(transactionHolder, transactions[index], manifestType);
                    }
                } else {
                    int[] pair = locatePosition(position);
                    // Here pair[1] is a transaction index within the block; if either index is out
                    // of range the holder is left as it was.
                    if (pair[0] < returnManifests.length && pair[1] < returnManifests[pair[0]].getManifestTransactions().length) {
                        Manifest manifest = returnManifests[pair[0]];
                        // The return manifest's own type is passed, so its rows follow that type's
                        // price rule in bindTransaction.
                        bindTransaction(transactionHolder, manifest.getManifestTransactions()[pair[1]], manifest.type);
                    }
                }
                break;
            case ITEM_TYPE_RETURN_HEADER:
                bindReturnHeader((ReturnHeaderHolder) holder, position);
                break;
            case ITEM_TYPE_RETURN_FOOTER:
                bindReturnFooter((ReturnFooterHolder) holder, position);
                break;
            case ITEM_TYPE_FOOTER:
                bindFooter((ManifestFooterHolder) holder);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type not matched below, ITEM_TYPE_TRANSACTION included, gets a transaction
        // holder.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == ITEM_TYPE_RETURN_HEADER) {
            View view = inflater.inflate(R.layout.item_manifest_detail_return_header, parent, false);
            viewHolder = new ReturnHeaderHolder(view);
        } else if (viewType == ITEM_TYPE_RETURN_FOOTER) {
            View view = inflater.inflate(R.layout.item_manifest_detail_return_footer, parent, false);
            viewHolder = new ReturnFooterHolder(view);
        } else if (viewType == ITEM_TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_manifest_detail_header, parent, false);
            viewHolder = new ManifestHeaderHolder(view);
        } else if (viewType == ITEM_TYPE_FOOTER) {
            View view = inflater.inflate(R.layout.item_manifest_detail_footer, parent, false);
            viewHolder = new ManifestFooterHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_manifest_detail_trans, parent, false);
            viewHolder = new ManifestTransactionHolder(view);
        }
        return viewHolder;
    }

    /**
     * 绑定单据列表头项数据
     * @param headerHolder 列表头项容器
     */
    private void bindHeader(ManifestHeaderHolder headerHolder) {

        String timeFormat = context.getString(R.string.manifest_detail_manifest_date);
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.CHINA);
        // dateInSecond holds seconds; multiplying by the long 1000L avoids int overflow before
        // building the Date.
        String dateString = sdf.format(new Date(manifest.dateInSecond * 1000L));
        headerHolder.createTimeView.setText(dateString);

        if (TextUtils.isEmpty(manifest.operator)) {
            headerHolder.creatorView.setVisibility(View.GONE);
        } else {
            headerHolder.creatorView.setVisibility(View.VISIBLE);
            String operatorLabel = "开单人: " + manifest.operator;
            headerHolder.creatorView.setText(operatorLabel);
        }

        // Whether the counterparty line appears is a resource setting, not a property of the
        // manifest.
        boolean counterPartyVisible = context.getResources().getBoolean(R.bool.manifest_detail_show_counter_party);
        // 显示往来单位信息
        if (counterPartyVisible) {
            headerHolder.contactsView.setVisibility(View.VISIBLE);
            headerHolder.contactsView.setText(counterPartyLabel);
        } else {
            headerHolder.contactsView.setVisibility(View.GONE);
        }

        // warehouseName starts as "", so this row stays hidden unless setWarehouseName supplied a
        // non-empty name.
        if (TextUtils.isEmpty(warehouseName)) {
            headerHolder.warehouseView.setVisibility(View.GONE);
        } else {
            headerHolder.warehouseView.setVisibility(View.VISIBLE);
            String warehouseLabel = "仓库: " + warehouseName;
            headerHolder.warehouseView.setText(warehouseLabel);
        }

        if (showTransTotal) {
            headerHolder.totalAmountView.setVisibility(View.VISIBLE);
        } else {
            headerHolder.totalAmountView.setVisibility(View.GONE);
        }

        if (tableUsage != null) {
            // diningInfoFormat is the template text the holder took from its layout; it is filled
            // with region plus table name, guest count and the number of main transactions.
            String diningInfo = String.format(headerHolder.diningInfoFormat, tableUsage.regionName + tableUsage.tableName, tableUsage.numOfCustomer, manifest.getManifestTransactions().length);
            headerHolder.diningInfoView.setText(diningInfo);
            headerHolder.diningInfoView.setVisibility(View.VISIBLE);
            String label = "就餐";
            int endTime = tableUsage.diningEndTime;
            // An end time of 0 is treated as a table still in use: the label changes and the
            // duration runs to the current time in seconds.
            if (endTime == 0) {
                label = "已开";
                endTime = (int) (System.currentTimeMillis() / 1000);
            } else {
                // showFinalCost becomes true only when dining has ended or, below, when there is
                // no table usage.
                showFinalCost = true;
            }
            String duration = DateUtils.formatDuration(tableUsage.diningBeginTime, endTime);
            String info = String.format(Locale.getDefault(), "   %s: %s", label, duration);
            // Appending is safe across recycled holders because setText at the top of this method
            // reset the text for this bind.
            headerHolder.createTimeView.append(info);
        } else {
            showFinalCost = true;
        }
    }

    /**
     * 绑定单据列表尾项数据
     * @param footerHolder 列表尾项容器
     */
    private void bindFooter(ManifestFooterHolder footerHolder) {
        // 应付金额
        double totalAmount = manifest.getAmount();

        {
            // 实际成本
            double cost = totalAmount;

            /*
            *  其他费用
            */
            footerHolder.plusLayout.removeAllViews();
            // plusLayout was cleared above because the holder is recycled. Only positive fees are
            // listed and added to the cost; negative ones count as reductions further down.
            // Example: amount 100 with fees 5 and 3 gives cost 108.
            double chargeAmount = 0.0;
            Fee[] fees = manifest.fees;
            for (Fee fee : fees) {
                if (fee.amount > 0) {
                    chargeAmount += fee.amount;
                    // 明细条目
                    View view = inflater.inflate(R.layout.item_manifest_fees, footerHolder.plusLayout, false);
                    TextView nameView = (TextView) view.findViewById(R.id.manifest_fees_name_tv);
                    MoneyTextView amountView = (MoneyTextView) view.findViewById(R.id.manifest_fees_money_tv);
                    nameView.setText(fee.accountName);
                    amountView.setAmount(fee.amount);
                    footerHolder.plusLayout.addView(view);
                }
            }
            cost += chargeAmount;
            footerHolder.costView.setAmount(cost);

            /*
            *  金额减免整理
            */
            StringBuilder eraseDescBuilder = new StringBuilder();
            // A nonzero erase amount adds the "抹零" label; otherwise eraseTotal is forced to 0.0 so
            // only negative fees add to it.
            double eraseTotal = manifest.getEraseAmount();
            if (!new BigDecimal(eraseTotal).equals(BigDecimal.ZERO)) {
                eraseDescBuilder.append("抹零").append("/");
            } else {
                eraseTotal = 0.0;
            }
            // Each negative fee adds its absolute value and its name. Example: erase 0.5 and a fee
            // of -2 named X give the text "抹零/X" and the amount -2.5.
            for (Fee fee : manifest.fees) {
                if (fee.amount < 0) {
                    eraseTotal += Math.abs(fee.amount);
                    eraseDescBuilder.append(fee.accountName).append("/");
                }
            }

            if (!TextUtils.isEmpty(eraseDescBuilder.toString())) {
                footerHolder.lessLayout.setVisibility(View.VISIBLE);
                // Drops the "/" that follows the last name; reached only when the builder has
                // text.
                eraseDescBuilder.deleteCharAt(eraseDescBuilder.length() - 1);
                footerHolder.lessDescView.setText(eraseDescBuilder.toString());
                footerHolder.lessAmountView.setAmount(-eraseTotal);
            } else {
                footerHolder.lessLayout.setVisibility(View.GONE);
            }

            /*
             * 折扣
             */
            double discount = manifest.getDiscount();
            // A discount of 1 or more means no discount and hides the row.
            if (discount >= 1) {
                // 隐藏折扣布局
                footerHolder.discountLayout.setVisibility(View.GONE);
            } else {
                // 显示折扣布局
                footerHolder.discountLayout.setVisibility(View.VISIBLE);
                footerHolder.discountView.setDiscount(discount);
                // Shows the amount taken off as a negative number. Example: discount 0.8 on an
                // amount of 100 gives -20.
                footerHolder.discountAmountView.setAmount(-((1 - discount) * totalAmount));
            }

            /*
            * 应收应付差额
            */

            if (new BigDecimal(manifest.lessAmount).equals(BigDecimal.ZERO)) {
                // A zero difference hides the row.
                footerHolder.arapLessLayout.setVisibility(View.GONE);
            } else {
                footerHolder.arapLessLayout.setVisibility(View.VISIBLE);
                // Shown negated. For type 0 a positive difference reads "少付" and a negative one
                // "多付"; for type 1, "少收" and "多收". For other types this method sets no text.
                footerHolder.arapLessAmountView.setAmount(-manifest.lessAmount);
                if (manifest.lessAmount < 0 && manifestType == 0) {
                    footerHolder.arapLessDescView.setText("多付");
                } else if (manifest.lessAmount > 0 && manifestType == 0){
                    footerHolder.arapLessDescView.setText("少付");
                } else if (manifest.lessAmount > 0 && manifestType == 1) {
                    footerHolder.arapLessDescView.setText("少收");
                } else if (manifest.lessAmount < 0 && manifestType == 1) {
                    footerHolder.arapLessDescView.setText("多收");
                }


            }
        }


        // Depends on showFinalCost, which only bindHeader sets.
        if (showFinalCost) {
            /*
            * 显示最终成本
            */
            footerHolder.finalCostLayout.setVisibility(View.VISIBLE);
        } else {
            /*
            * 隐藏最终成本 在实时开单时
            */
            footerHolder.finalCostLayout.setVisibility(View.GONE);
        }

        {
            // Cleared on each bind because the holder is recycled and payment rows are added to it
            // below.
            footerHolder.finalCostLayout.removeAllViews();
            StringBuilder couponSb = new StringBuilder();
            double couponAmount = 0.0;
            Payment[] payments = manifest.payments;
            for (Payment payment : payments) {

                // Non-positive payments are skipped: they are neither listed nor counted as
                // coupons.
                if (payment.amount <= 0) {
                    continue;
                }

                // Payments whose code starts with "2000" are merged into the single coupon row
                // instead of getting a row of their own.
                if (payment.paymentCode.startsWith("2000")) {
                    couponAmount += payment.amount;
                    couponSb.append(payment.paymentName).append("/");
                } else {
                    View view = inflater.inflate(R.layout.item_manifest_payment, footerHolder.finalCostLayout, false);
                    TextView titleView = (TextView) view.findViewById(R.id.item_payment_title_tv);
                    TextView descView = (TextView) view.findViewById(R.id.item_payment_desc_tv);
                    MoneyTextView amountView = (MoneyTextView) view.findViewById(R.id.item_payment_amount_tv);
                    String title = "实收金额";
                    // Uses manifest.type here, while the rest of the footer uses manifestType.
                    if (manifest.type == 0) {
                        title = "实付金额";
                    }
                    // 赊账
                    if (payment.paymentCode.startsWith("1122") || payment.paymentCode.startsWith("2202")) {
                        title = "赊账金额";
                    }
                    titleView.setText(title);
                    descView.setText(payment.paymentName);
                    amountView.setAmount(payment.amount);
                    footerHolder.finalCostLayout.addView(view);
                }
            }
            // Trims the trailing "/" and shows the coupon total as a negative amount, in the same
            // way as the reductions.
            if (!TextUtils.isEmpty(couponSb.toString())) {
                footerHolder.couponLayout.setVisibility(View.VISIBLE);
                couponSb.deleteCharAt(couponSb.length() - 1);
                footerHolder.couponDescView.setText(couponSb.toString());
                footerHolder.couponAmountView.setAmount(-couponAmount);
            } else {
                footerHolder.couponLayout.setVisibility(View.GONE);
            }
        }

        if (StringUtils.isNotEmpty(manifest.getManifestRemark())) {
            footerHolder.remarkView.setVisibility(View.VISIBLE);
            footerHolder.remarkView.setText("备注: " + manifest.getManifestRemark());
        } else {
            footerHolder.remarkView.setVisibility(View.GONE);
        }

        // 联系电话信息
        if (!TextUtils.isEmpty(manifest.consigneePhone)) {
            footerHolder.phoneLayout.setVisibility(View.VISIBLE);
            footerHolder.phoneView.setText(manifest.consigneePhone);
        } else {
            footerHolder.phoneLayout.setVisibility(View.GONE);
        }

        // 联系人信息
        if (!TextUtils.isEmpty(manifest.consigneeName)) {
            footerHolder.contactLayout.setVisibility(View.VISIBLE);
            footerHolder.contactView.setText(manifest.consigneeName);
        } else {
            footerHolder.contactLayout.setVisibility(View.GONE);
        }

        // 收货地址
        if (!TextUtils.isEmpty(manifest.consigneeAddress)) {
            footerHolder.addressLayout.setVisibility(View.VISIBLE);
            footerHolder.addressView.setText(manifest.consigneeAddress);
        } else {
            footerHolder.addressLayout.setVisibility(View.GONE);
        }

        // The divider shows only when phone, contact and address are all visible.
        if (footerHolder.phoneLayout.getVisibility() == View.VISIBLE && footerHolder.contactLayout.getVisibility() == View.VISIBLE && footerHolder.addressLayout.getVisibility() == View.VISIBLE) {
            footerHolder.receiptDivider.setVisibility(View.VISIBLE);
        } else {
            footerHolder.receiptDivider.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定单据列表条目数据
     * @param itemHolder 列表条目容器
     * @param transaction 列表条目数据
     * @param type 当前单据类型
     */
    private void bindTransaction(ManifestTransactionHolder itemHolder, Manifest.ManifestTransaction transaction, int type) {

        itemHolder.productNameView.setText(transaction.getProductName());

        String sku = ProductSkuUtils.formatSku(transaction);
        // An empty SKU text hides the SKU line.
        if (TextUtils.isEmpty(sku)) {
            itemHolder.productSkuView.setVisibility(View.GONE);
        } else {
            itemHolder.productSkuView.setText(sku);
            itemHolder.productSkuView.setVisibility(View.VISIBLE);
        }

        // The count is formatted to the transaction's unit digits, then the unit name is appended.
        String formatCount = NumberUtils.formatCount(transaction.getProductCount(), transaction.getUnitDigits());
        itemHolder.productCountView.setText(formatCount + transaction.getProductUnit());

        double itemPrice = transaction.getProductPrice();

        // Type 3 uses productRealPrice both for the unit price shown here and for the row total
        // below.
        if (type == 3) {
            itemPrice = transaction.productRealPrice;
        }

        itemHolder.productPriceView.setAmount(itemPrice);

        double itemDiscount = transaction.getProductDiscount();
        // Any discount not below 1 is treated as 1.0, meaning no discount; the negated test also
        // sends NaN to 1.0.
        if (!(itemDiscount < 1)) {
            itemDiscount = 1.0;
        }

        // A zero price or a zero discount marks the row as a gift. The right padding is a quarter
        // of the price view's width, and a discount below 1 is padded the same way.
        if (itemPrice == 0 || itemDiscount == 0) {
            itemHolder.productDiscountView.setVisibility(View.VISIBLE);
            itemHolder.productDiscountView.setText("赠品");
            itemHolder.productDiscountView.setPadding(0, 0, itemHolder.productPriceView.getWidth() / 4, 0);
        } else {
            if (itemDiscount < 1) {
                itemHolder.productDiscountView.setVisibility(View.VISIBLE);
                itemHolder.productDiscountView.setDiscount(itemDiscount);
                itemHolder.productDiscountView.setPadding(0, 0, itemHolder.productPriceView.getWidth() / 4, 0);
            } else {
                itemHolder.productDiscountView.setVisibility(View.GONE);
            }
        }

        if (showTransTotal) {
            itemHolder.totalAmountView.setVisibility(View.VISIBLE);
            itemHolder.maskView.setVisibility(View.VISIBLE);
            if (type == 3) {
                itemHolder.totalAmountView.setAmount(transaction.productRealPrice * transaction.productCount);
            } else {
                // Example: price 10, discount 0.9 and count 3 give a total of 27; a gift with
                // discount 0 shows 0.
                itemHolder.totalAmountView.setAmount(itemDiscount * transaction.getProductPrice() * transaction.getProductCount());
            }
        } else {
            itemHolder.totalAmountView.setVisibility(View.GONE);
            itemHolder.maskView.setVisibility(View.GONE);
        }

        String imageName = transaction.getProductImageName();
        // Falls back to the default product drawable when the image cannot be shown.
        AvatarUtils.loadImage(context, imageName, itemHolder.productIconView, R.drawable.icon_manifest_product_default);
    }

    /**
     * 绑定退单首项数据
     * @param headerHolder 列表项头容器
     * @param position 列表项位置
     */
    private void bindReturnHeader(ReturnHeaderHolder headerHolder, int position) {
        // Only called for return header rows, so pair[0] is the index of the block's return
        // manifest.
        int[] pair = locatePosition(position);
        Manifest manifest = returnManifests[pair[0]];

        String timeFormat = context.getString(R.string.manifest_return_manifest_date);
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.CHINA);
        String dateString = sdf.format(new Date(manifest.dateInSecond * 1000L));

        headerHolder.timeView.setText(dateString);

        // The operator is added without an empty check, unlike in the main header.
        String operatorLabel = "退单人: " + manifest.operator;
        headerHolder.operatorView.setText(operatorLabel);
        if (showTransTotal) {
            headerHolder.amountView.setVisibility(View.VISIBLE);
        } else {
            headerHolder.amountView.setVisibility(View.GONE);
        }

    }

    /**
     * 绑定退单尾项数据
     * @param footerHolder 列表项尾容器
     * @param position 列表项位置
     */
    private void bindReturnFooter(ReturnFooterHolder footerHolder, int position) {
        // Only called for return footer rows, so pair[0] picks the matching return manifest.
        int[] pair = locatePosition(position);
        Manifest manifest = returnManifests[pair[0]];

        if (TextUtils.isEmpty(manifest.getManifestRemark())) {
            footerHolder.remarkView.setVisibility(View.GONE);
        } else {
            footerHolder.remarkView.setVisibility(View.VISIBLE);
            footerHolder.remarkView.setText("备注: " + manifest.manifestRemark);
        }

        // A zero difference hides both the total row and the difference row.
        if (new BigDecimal(manifest.lessAmount).equals(BigDecimal.ZERO)) {
            footerHolder.totalLayout.setVisibility(View.GONE);
            footerHolder.lessLayout.setVisibility(View.GONE);
        } else {
            footerHolder.totalLayout.setVisibility(View.VISIBLE);
            footerHolder.lessLayout.setVisibility(View.VISIBLE);

            // 折后总金额
            footerHolder.totalAmountView.setAmount(manifest.amount * manifest.discount);


            footerHolder.lessAmountView.setAmount(-manifest.lessAmount);
            // A negative difference reads "多退"; zero never gets here, so anything else is positive
            // and reads "少退".
            if (manifest.lessAmount < 0) {
                footerHolder.lessTitleView.setText("多退");
            } else {
                footerHolder.lessTitleView.setText("少退");
            }
        }

        // The refund amount is set whatever the difference is.
        footerHolder.returnCostView.setAmount(manifest.finalAmount);
    }

    /**
     * 初始化当前单据
     * 并对退单集合按创建时间进行排序
     * @param manifest 当前单据
     */
    private void setManifest(Manifest manifest) {
        // A null manifest leaves both arrays empty and the counts at 0, so getItemCount returns 0.
        if (manifest != null) {

            transactions = manifest.getManifestTransactions();
            // This is the manifest's own array object, so the sort below also reorders the
            // manifest's return list in place.
            returnManifests = manifest.returnManifests;

            Arrays.sort(returnManifests, new ManifestDateComparator());

            for (Manifest aReturnManifest : returnManifests) {
                returnItemCount += aReturnManifest.getManifestTransactions().length;
            }

            transactionCount = manifest.getManifestTransactions().length;

            manifestType = this.manifest.getType();

            if (manifestType == 0 || manifestType == 2) {
                // Types 0 and 2 show the seller as supplier; all other types show the buyer as
                // customer. String.valueOf turns a null name into the text "null".
                counterPartyLabel = String.format(context.getString(R.string.manifest_detail_manifest_supplier), String.valueOf(this.manifest.getSellerName()));
            } else {
                counterPartyLabel = String.format(context.getString(R.string.manifest_detail_manifest_customer), String.valueOf(this.manifest.getBuyerName()));
            }
        }
    }

    /**
     * 根据当前条目位置计算退单在列表中的位置
     * @param position 当前条目位置
     * @return 包含当前条目所属的退单集合下标和交易下标的整型数组
     */
    private int[] locatePosition(int position) {
        // Starts as {0, 0}; it comes back unchanged if the position lies past every return block.
        int[] pair = new int[2];

        int sum = 0;
        for (int i = 0; i < returnManifests.length; i++) {
            // A block spans its transactions plus 2 rows, and position - sum + 1 is the 1-based
            // offset within the current block. Example: a block of 2 transactions spans 4 rows;
            // row 0 gives offset 1 (header), row 2 gives offset 3 (transaction index 1), row 3
            // gives offset 4 (footer).
            if ((position - sum + 1) > returnManifests[i].getManifestTransactions().length + 2) {
                sum += returnManifests[i].getManifestTransactions().length + 2;
            } else {
                pair[0] = i;
                if ((position - sum + 1) == returnManifests[i].getManifestTransactions().length + 2) {
                    // 退单尾项
                    pair[1] = Integer.MIN_VALUE;
                } else if ((position - sum + 1) == 1) {
                    // 退单首项
                    pair[1] = Integer.MAX_VALUE;
                } else {
                    // 详情
                    pair[1] = position - sum + 1 - 2;
                }
                break;
            }
        }

        return pair;
    }

    /**
     * Only stored; it is read the next time the header is bound, and the setter does not refresh
     * the list.
     */
    public void setTableUsage(TableUsage tableUsage) {
        this.tableUsage = tableUsage;
    }

    /**
     * Only stored; a null or empty name hides the warehouse row at the next header bind.
     */
    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    /**
     * The return header and footer types equal the sentinels that locatePosition writes into
     * pair[1], so getItemViewType can compare them directly; the five values differ from one
     * another.
     */
    private static final int ITEM_TYPE_HEADER = 2;
    private static final int ITEM_TYPE_FOOTER = 3;
    private static final int ITEM_TYPE_TRANSACTION = 4;
    private static final int ITEM_TYPE_RETURN_HEADER = Integer.MAX_VALUE;
    private static final int ITEM_TYPE_RETURN_FOOTER = Integer.MIN_VALUE;


    /**
     * 单据头项
     */
    private class ManifestHeaderHolder extends RecyclerView.ViewHolder {

        private TextView createTimeView;
        private TextView creatorView;
        private TextView diningInfoView; // 就餐信息
        /**
         * Template text used with String.format in bindHeader, taking the table name, guest count
         * and transaction count.
         */
        private String diningInfoFormat;
        private TextView contactsView;
        private TextView warehouseView;
        private TextView totalAmountView;  // 总计金额

        ManifestHeaderHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        void bindViews(View itemView) {
            diningInfoView = (TextView) itemView.findViewById(R.id.detail_manifest_dining_info_tv);
            // Reads the text before any setText call, so each holder keeps the template from its
            // layout.
            diningInfoFormat = diningInfoView.getText().toString();
            createTimeView = (TextView) itemView.findViewById(R.id.detail_manifest_create_time_tv);
            creatorView = (TextView) itemView.findViewById(R.id.detail_manifest_creator_tv);
            contactsView = (TextView) itemView.findViewById(R.id.detail_manifest_contacts_tv);
            warehouseView = (TextView) itemView.findViewById(R.id.detail_manifest_warehouse_tv);
            totalAmountView = (TextView) itemView.findViewById(R.id.detail_manifest_lv_title_total_amount_tv);
        }
    }

    /**
     * 退单尾项
     */
    private class ReturnFooterHolder extends RecyclerView.ViewHolder {

        private TextView remarkView; // 备注
        private MoneyTextView totalAmountView; // 总金额
        private MoneyTextView lessAmountView; // 差额
        private MoneyTextView returnCostView; // 实际应退
        private TextView lessTitleView;
        private LinearLayout lessLayout;
        private LinearLayout totalLayout;

        ReturnFooterHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        /**
         * Looks up the return footer views once per holder so binds reuse them.
         */
        void bindViews(View itemView) {
            returnCostView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_return_cost_tv);
            remarkView = (TextView) itemView.findViewById(R.id.detail_manifest_return_remark_tv);
            lessTitleView = (TextView) itemView.findViewById(R.id.detail_manifest_return_less_title_tv);
            totalLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_return_total_ly);
            totalAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_return_total_tv);
            lessLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_return_less_ly);
            lessAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_return_less_tv);
        }
    }

    /**
     * 退单首项
     */
    private class ReturnHeaderHolder extends RecyclerView.ViewHolder {

        private TextView amountView; // 总金额
        private TextView timeView; // 时间
        private TextView operatorView; // 操作员

        ReturnHeaderHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        void bindViews(View itemView) {
            timeView = (TextView) itemView.findViewById(R.id.detail_manifest_return_time_tv);
            operatorView = (TextView) itemView.findViewById(R.id.detail_manifest_return_operator_tv);
            amountView = (TextView) itemView.findViewById(R.id.detail_manifest_return_amount_tv);
        }
    }

    /**
     * 单据尾项
     */
    private class ManifestFooterHolder extends RecyclerView.ViewHolder {

        // 包含除主要收款方式之外的其他收费信息
        private LinearLayout plusLayout;
        /**
         * Shows the amount plus the sum of positive fees.
         */
        private MoneyTextView costView; // 实收金额

        private LinearLayout lessLayout; // 与抹零相关的所有支出
        private TextView lessDescView;
        private MoneyTextView lessAmountView;

        private LinearLayout discountLayout; //折扣
        private DiscountTextView discountView;
        private MoneyTextView discountAmountView;

        private TextView remarkView; // 备注

        private LinearLayout arapLessLayout; // 与应收账款相关的金额不符
        private TextView arapLessDescView;
        private MoneyTextView arapLessAmountView;

        private LinearLayout couponLayout; // 优惠券
        private TextView couponDescView;
        private MoneyTextView couponAmountView;

        /**
         * Visibility follows showFinalCost; it is also the parent of the per-payment rows that
         * bindFooter rebuilds on every bind.
         */
        private LinearLayout finalCostLayout; // 实收金额相关明细 主要收款方式和赊账金额

        private View receiptDivider;
        private LinearLayout phoneLayout; // 收货联系电话
        private TextView phoneView;

        private LinearLayout contactLayout; // 收货联系人
        private TextView contactView;

        private LinearLayout addressLayout; // 收货地址
        private TextView addressView;

        ManifestFooterHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        void bindViews(View itemView) {
            plusLayout = (LinearLayout) itemView.findViewById(R.id.manifest_detail_plus_ll);
            costView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_cost_tv);

            lessLayout = (LinearLayout) itemView.findViewById(R.id.manifest_detail_less_ll);
            lessDescView = (TextView) itemView.findViewById(R.id.detail_manifest_less_desc_tv);
            lessAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_less_amount_tv);

            discountLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_discount_ly);
            discountView = (DiscountTextView) itemView.findViewById(R.id.detail_manifest_discount_tv);
            discountAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_discount_money_tv);

            remarkView = (TextView) itemView.findViewById(R.id.detail_manifest_remark_tv);

            arapLessLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_arap_less_ly);
            arapLessDescView = (TextView) itemView.findViewById(R.id.detail_manifest_arap_less_desc_tv);
            arapLessAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_arap_less_money_tv);

            couponLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_coupon_ll);
            couponDescView = (TextView) itemView.findViewById(R.id.detail_manifest_coupon_desc_tv);
            couponAmountView = (MoneyTextView) itemView.findViewById(R.id.detail_manifest_coupon_amount_tv);

            finalCostLayout = (LinearLayout) itemView.findViewById(R.id.detail_manifest_final_cost_ll);

            receiptDivider = itemView.findViewById(R.id.manifest_detail_receipt_divider);
            phoneLayout = (LinearLayout) itemView.findViewById(R.id.manifest_detail_phone_ll);
            phoneView = (TextView) itemView.findViewById(R.id.manifest_detail_phone_tv);

            contactLayout = (LinearLayout) itemView.findViewById(R.id.manifest_detail_contact_ll);
            contactView = (TextView) itemView.findViewById(R.id.manifest_detail_contact_tv);

            addressLayout = (LinearLayout) itemView.findViewById(R.id.manifest_detail_address_ll);
            addressView = (TextView) itemView.findViewById(R.id.manifest_detail_address_tv);
        }
    }

    /**
     * 单据交易条目
     */
    private class ManifestTransactionHolder extends RecyclerView.ViewHolder {

        private ImageView productIconView;
        private TextView productNameView;
        private TextView productSkuView;

        private MoneyTextView productPriceView;
        private DiscountTextView productDiscountView;

        private TextView productCountView;
        private MoneyTextView totalAmountView; // 该项总计金额
        private View maskView;

        ManifestTransactionHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        void bindViews(View itemView) {

            // Shown and hidden together with the total column, according to showTransTotal.
            maskView = itemView.findViewById(R.id.view_mask4);

            productIconView = (ImageView) itemView.findViewById(R.id.product_icon_iv);

            productNameView = (TextView) itemView.findViewById(R.id.product_name_tv);
            productSkuView = (TextView) itemView.findViewById(R.id.product_sku_tv);

            productPriceView = (MoneyTextView) itemView.findViewById(R.id.product_price_tv);
            productDiscountView = (DiscountTextView) itemView.findViewById(R.id.product_discount_tv);

            productCountView = (TextView) itemView.findViewById(R.id.product_count_tv);
            totalAmountView = (MoneyTextView) itemView.findViewById(R.id.total_amount_tv);
        }

    }
}
