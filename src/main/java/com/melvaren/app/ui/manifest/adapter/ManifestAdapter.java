/*
 * Binds a list of bills (Manifest objects) into a sectioned, pinned-header list: header rows carry
 * group titles and item rows show a product summary, type tag, amount or warehouse title,
 * operator, time, remark, status text and payment icons. Data reaches the adapter through setData,
 * buildItems (warehouse names) and setTableUsages (dining-table usage keyed by bill id), and each
 * of these calls notifyDataSetChanged. When the title-rename resource flag is on and the mode is
 * 0, setData and setTableUsages also rewrite each day header with counts of opened and unsettled
 * bills. Taps on a row's remark or more icon go to a ManifestActionListener.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.resource.common.AppResources;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.textview.TypeBorderTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Rows come from the base class's item list, where group titles are Strings and bills are Manifest
 * objects; the casts in createHeaderView, createItemView and updateGroupTitles rely on that split.
 */
public class ManifestAdapter extends ManifestListAdapter implements PinnedSectionListView.PinnedSection {
    /**
     * 是否在分组标题中显示开单统计
     */
    private final boolean renameTitle;
    /**
     * Needed after construction for image loading, ImageSpan creation, dp conversion and building
     * payment icon views.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * May be null; both click handlers check it at tap time, so rows bound before setListener
     * still pick up a listener set later.
     */
    private ManifestActionListener listener;
    /**
     * Only 0 and 1 are tested: 0 enables group-title statistics and pay tips, and 1 hides the
     * payment icons.
     */
    private int mode;

    /**
     * Keyed by TableUsage.orderID and looked up with the bill id; a hit shows dining time and
     * table, hides the more icon, and counts the bill as unsettled in the header.
     */
    private HashMap<String, TableUsage> tableUsages = new HashMap<>();
    /**
     * Used only to turn warehouse IDs into names; until buildItems fills it, titles fall back to
     * the numeric ID.
     */
    private List<Warehouse> warehouses = new ArrayList<>();

    /**
     * Resolved once; descText is reset to it on every bind because the pay-tips branch swaps in
     * the title's colors.
     */
    private int yellowColor;
    /**
     * 付款提示文本
     */
    private String payTips = "";

    /**
     * Month-day hour:minute with no year, so bills from different years on the same day and time
     * render identically.
     */
    private SimpleDateFormat dateFormat;

    /**
     * 清单适配器
     * @param context 上下文对象
     * @param list 清单列表数据
     * @param mode 清单模式
     */
    public ManifestAdapter(Context context, List<Manifest> list, int mode) {
        // renameTitle and mode are assigned before setData runs, because setData reads both to
        // decide whether to rebuild titles; tableUsages is still empty then, so every bill counts
        // as settled.
        Resources resources = context.getResources();

        this.dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        this.context = context;
        renameTitle = resources.getBoolean(AppResources.BoolRes.manifest_title_rename);
        inflater = LayoutInflater.from(context);

        this.mode = mode;
        this.yellowColor = ContextCompat.getColor(this.context, AppResources.color.font_yellow);

        // readResources runs before setData, so the grouping it selects is already set when the
        // list data is first handed to the base class.
        readResources(resources);
        setData(list);
    }

    /**
     * 读取资源文件内的数据
     */
    private void readResources(Resources resources) {
        // Only the exact value "day" changes grouping; any other string leaves the base class's
        // default grouping.
        String groupBy = resources.getString(AppResources.StringRes.ManifestLvAdapter_group_by);
        if ("day".equals(groupBy)) {
            // 按日分组
            setGroupMode(1);
        }

        // An empty value switches pay tips off, since the bind step shows them only when the text
        // is non-empty.
        payTips = resources.getString(AppResources.StringRes.ManifestLvAdapter_has_pay_tips);
    }

    /**
     * 分割出牌号和其他文字
     * @param text 字符串
     * @return index：0 其他文字 <br/>
     *              1 牌号
     */
    private String[] splitPlateNumber(String text) {
        // Both slots start empty, so null or empty input returns two empty strings that callers
        // can test with TextUtils.isEmpty.
        String[] result = {"", ""};
        if (!TextUtils.isEmpty(text)) {
            // The marker includes a leading space and lastIndexOf picks the last occurrence; for
            // example, "加辣 牌号：A12" splits into "加辣" and "牌号：A12", with the label kept in the plate
            // part.
            int index = text.lastIndexOf(" 牌号：");
            if (index == -1) {
                result[0] = text.trim();
            } else {
                result[0] = text.substring(0, index).trim();
                result[1] = text.substring(index, text.length()).trim();
            }
        }
        return result;
    }

    /**
     * Single pass over the items: each header it meets closes the previous group by rewriting that
     * header, then resets the counters. For example, a header followed by three bills, two of them
     * with table usage, becomes "<title> (共开3单, 2单未结账)"; with none, "<title> (共开3单)".
     */
    private void updateGroupTitles() {
        if (!isDayGrouping()) {
            return;
        }

        // Works on a copy so the removals below leave the field intact, and a bill id seen twice
        // counts as unsettled only once.
        HashMap<String, TableUsage> tempMap = new HashMap<>(this.tableUsages);

        int allBills = 0;
        int unCheckoutBills = 0;
        // -1 means no header has been seen yet; bills ahead of the first header are counted, then
        // dropped when that header resets the counters.
        int headerIndex = -1;
        int count = getCount();
        for (int i = 0; i < count; i++) {
            Object item = getItem(i);
            if (item instanceof String) {
                if (headerIndex != -1) {
                    String title = ((String) getItem(headerIndex));
                    // Any earlier " (共开...)" suffix is stripped first, so calling this after both
                    // setData and setTableUsages does not stack suffixes.
                    title = title.replaceFirst(" \\(共开.*\\)", "") + " (共开" + allBills + "单";
                    if (unCheckoutBills == 0) {
                        title += ")";
                    } else {
                        title += ", " + unCheckoutBills + "单未结账)";
                    }
                    // Writes the new title back into the base list in place; the item at
                    // headerIndex must be a String.
                    replaceItem(headerIndex, title);
                }

                allBills = 0;
                unCheckoutBills = 0;
                headerIndex = i;
            } else {
                Manifest manifest = (Manifest) item;
                allBills++;

                TableUsage usage = tempMap.remove(manifest.getId());
                if (usage != null) {
                    unCheckoutBills++;
                }

                tempMap.isEmpty();
            }
        }

        // The last group has no following header to close it, so it is finished here; a list with
        // no headers leaves headerIndex at -1 and writes nothing.
        if (headerIndex != -1) {
            String title = ((String) getItem(headerIndex));
            title = title.replaceFirst(" \\(共开.*\\)", "") + " (共开" + allBills + "单";
            if (unCheckoutBills == 0) {
                title += ")";
            } else {
                title += ", " + unCheckoutBills + "单未结账)";
            }
            replaceItem(headerIndex, title);
        }

    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only view type 0 is reported to the PinnedSectionListView as pinned.
        return viewType == 0;
    }

    @Override
    protected View createHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps its holder in the view tag, so findViewById runs only when
        // a new header view is inflated.
        DateHeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_manifest_date_title, parent, false);
            holder = new DateHeaderHolder();
            holder.dateLabel = (TextView) convertView.findViewById(AppResources.IdRes2.manifest_date_title_tv);
            convertView.setTag(holder);
            convertView.setClickable(false);
        } else {
            holder = (DateHeaderHolder) convertView.getTag();
        }

        String group = (String) getItem(position);
        holder.dateLabel.setText(group);
        return convertView;
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        // Recycled rows still show the previous bill, so every view is set on each bind; that is
        // why most visibility checks set both branches explicitly.
        ManifestViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.item_new_manifest, parent, false);
            holder = new ManifestViewHolder();
            holder.icon = (ImageView) convertView.findViewById(AppResources.IdRes2.new_manifest_icon_iv);
            holder.countText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_count_tv);
            holder.typeTag = (TypeBorderTextView) convertView.findViewById(AppResources.IdRes2.new_manifest_type_tv);
            holder.titleText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_title_tv);
            holder.productText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_product_tv);
            holder.tableText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_table_tv);
            holder.operatorText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_operator_tv);
            holder.timeText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_time_tv);
            holder.remarkText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_remark_tv);
            holder.remarkLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes2.new_manifest_remark_ll);
            holder.moreIcon = (ImageView) convertView.findViewById(AppResources.IdRes2.new_manifest_more_iv);
            holder.descText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_desc_tv);
            holder.payLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes2.new_manifest_pay_ll);
            holder.eatingText = (TextView) convertView.findViewById(AppResources.IdRes2.new_manifest_eating_tv);
            convertView.setTag(holder);
        } else {
            holder = (ManifestViewHolder) convertView.getTag();
        }

        // The item at this position must be a Manifest; item and itemHolder are captured by the
        // click lambdas below.
        final Manifest item = (Manifest) getItem(position);
        final ManifestViewHolder itemHolder = holder;

        Locale locale = Locale.getDefault();
        // Type 8 (盘点) keeps its lines in countingTransactions, while every other type uses
        // manifestTransactions. The icon, count and product text are reset first, so an empty
        // array leaves them blank.
        holder.icon.setImageResource(AppResources.DrawableRes.icon_product_default);
        holder.countText.setText("");
        holder.productText.setText("");
        if (item.type != 8) {
            if (item.manifestTransactions != null && item.manifestTransactions.length > 0) {
                AvatarUtils.loadImage(context, item.manifestTransactions[0].productImageName, holder.icon, AppResources.DrawableRes.icon_product_default);

                // The count is the number of lines, not quantities; for example, three lines show
                // "3种商品".
                holder.countText.setText(String.format(locale, "%d种商品", item.manifestTransactions.length));

                String productText = "";
                // Each name is followed by a space, so two lines give "name1 name2 " with a
                // trailing space.
                for (Manifest.ManifestTransaction transaction : item.manifestTransactions) {
                    productText += transaction.productName + " ";
                }
                holder.productText.setText(productText);
            }
        } else {
            if (item.countingTransactions != null && item.countingTransactions.length > 0) {
                AvatarUtils.loadImage(context, item.countingTransactions[0].productImageName, holder.icon, AppResources.DrawableRes.icon_product_default);

                holder.countText.setText(String.format(locale, "%d种商品", item.countingTransactions.length));

                String productText = "";
                for (CountingTransaction transaction : item.countingTransactions) {
                    productText += transaction.productName + " ";
                }
                holder.productText.setText(productText);
            }
        }

        final String manifestId = item.getId();
        // A null usage means the bill has no dining table attached, which drives the dining,
        // table, status and more-icon branches below.
        final TableUsage usage = tableUsages.get(manifestId);

        // "0.##" prints at most two decimals and drops trailing zeros: 12.50 shows "12.5", 12.0
        // shows "12", and rounding follows DecimalFormat's default HALF_EVEN.
        final DecimalFormat decimalFormat = new DecimalFormat("0.##");
        final double money = item.calculateFinalAmount();
        // These start as the numeric IDs, so a title falls back to the number when no warehouse in
        // the list matches.
        String sourceWarehouseID = String.valueOf(item.sourceWarehouseID);
        String targetWarehouseID = String.valueOf(item.targetWarehouseID);

        int manifestType = item.type;
        String partnerInfo = ""; // 供应商或客户信息
        final String operatorDesc;
        // The switch picks the tag style, the title and the operator label: types 0 and 1 show the
        // amount with a minus or plus sign, and the warehouse-based types show warehouse names.
        switch (manifestType) {
            case 0:
                holder.typeTag.setType(1);
                holder.titleText.setText(String.format("-%s", decimalFormat.format(money)));

                operatorDesc = "开单人";

                // 供应商
                if (!TextUtils.isEmpty(item.getSellerName())
                        && !item.getSellerName().equals("默认供应商")) {
                    // The leading spaces separate the partner from the operator name, since both
                    // end up in the same TextView.
                    partnerInfo = "     供应商: " + item.getSellerName();
                }
                break;

            case 1:
                holder.typeTag.setType(2);
                holder.titleText.setText(String.format("+%s", decimalFormat.format(money)));

                operatorDesc = "开单人";

                // 客户
                if (!TextUtils.isEmpty(item.getBuyerName())
                        && !item.getBuyerName().equals("默认客户")) {
                    partnerInfo = "     客户: " + item.getBuyerName();
                }
                break;

            case 7:
                // "拆装"
                holder.typeTag.setType(7);

                // A linear scan that stops at the first warehouse with a matching ID.
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        sourceWarehouseID = warehouse.warehouseName;
                        break;
                    }
                }
                holder.titleText.setText(sourceWarehouseID);

                operatorDesc = "拆装人";
                break;
            case 23:
                // "生产"
                holder.typeTag.setType(4);

                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        sourceWarehouseID = warehouse.warehouseName;
                        break;
                    }
                }
                holder.titleText.setText(sourceWarehouseID);

                operatorDesc = "生产人";
                break;
            case 8:
                // "盘点"
                holder.typeTag.setType(3);

                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        sourceWarehouseID = warehouse.warehouseName;
                        break;
                    }
                }
                holder.titleText.setText(sourceWarehouseID);

                operatorDesc = "盘点人";
                break;
            case 9:
                // "拼装"
                holder.typeTag.setType(5);

                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        sourceWarehouseID = warehouse.warehouseName;
                        break;
                    }
                }
                holder.titleText.setText(sourceWarehouseID);

                operatorDesc = "拼装人";
                break;
            case 6:
                holder.typeTag.setType(6);

                // There is no break here because the same pass resolves both the source and the
                // target name.
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        sourceWarehouseID = warehouse.warehouseName;
                    } else if (warehouse.warehouseID == item.targetWarehouseID) {
                        targetWarehouseID = warehouse.warehouseName;
                    }
                }

                // 添加图片，替换 ">" 字符
                ImageSpan span = new ImageSpan(context, AppResources.DrawableRes.bill_move);

                String prefix = sourceWarehouseID + " > ";
                SpannableString spannableString = new SpannableString(prefix + targetWarehouseID);
                // The prefix is source + " > ", so '>' sits at index source.length() + 1; with a
                // two-character source name, the span covers [3, 4) and replaces only that
                // character with the move icon.
                int start = sourceWarehouseID.length() + 1;
                int end = start + 1;
                spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.titleText.setText(spannableString);

                operatorDesc = "移库人";
                break;

            default:
                // No tag or title for this type: both are cleared, so a recycled row does not keep
                // another bill's.
                holder.typeTag.setType(0);
                holder.titleText.setText("");
                operatorDesc = "开单人";
                break;
        }

        // 第三方订单不显示类型标签
        if (item.thirdPartType == 1) {
            holder.typeTag.setVisibility(View.GONE);
        } else {
            holder.typeTag.setVisibility(View.VISIBLE);
        }

        // 操作人
        String operator = item.getOperator();
        // Falls back to the numeric operator ID when no name is set.
        if (TextUtils.isEmpty(operator)) {
            operator = String.valueOf(item.getOperatorId());
            if (TextUtils.isEmpty(operator)) {
                operator = "";
            }
        }

        // 开单时间
        String dateString = "开单时间: " + dateFormat.format(new Date(item.getDateInSecond() * 1000L));

        holder.operatorText.setText(operatorDesc + ": " + operator + partnerInfo);
        holder.timeText.setText(dateString);

        // rs[0] is the remark without the plate part and rs[1] is the plate part; rs is also
        // captured by the remark click handler.
        String[] rs = splitPlateNumber(item.manifestRemark);


        // 餐饮相关
        if (usage != null) {
            holder.eatingText.setVisibility(View.VISIBLE);
            holder.tableText.setVisibility(View.VISIBLE);

            // An end time of 0 means the meal is still running, so the current time in seconds is
            // used and the shown duration grows on each rebind; for example, begin 1000 with now
            // 4600 passes 3600 seconds of span.
            int end = usage.diningEndTime;
            if (end == 0) {
                end = (int) (System.currentTimeMillis() / 1000);
            }
            String diffTime = DateUtils.formatDuration(usage.diningBeginTime, end);
            holder.eatingText.setText(String.format(locale, "已开餐: %s", diffTime));
            // A dining table takes the tableText slot, so rs[1] is not shown for bills with a
            // table usage.
            holder.tableText.setText("桌号： " + usage.regionName + usage.tableName);
        } else {
            holder.eatingText.setVisibility(View.GONE);

            if (TextUtils.isEmpty(rs[1])) {
                holder.tableText.setVisibility(View.GONE);
            } else {
                holder.tableText.setVisibility(View.VISIBLE);
                holder.tableText.setText(rs[1]);
            }
        }

        // 备注
        if (!TextUtils.isEmpty(rs[0])) {
            holder.remarkLayout.setVisibility(View.VISIBLE);
            holder.remarkText.setText(rs[0]);
        } else {
            holder.remarkLayout.setVisibility(View.GONE);
        }

        // 付款、发货细节
        holder.descText.setTextColor(yellowColor);
        holder.descText.setVisibility(View.VISIBLE);
        // The first matching case wins: returned, then unpaid on credit sale or credit purchase,
        // then partial return, then status, then pay tips; pay tips need mode 0, non-empty text
        // and no table usage.
        if (item.isReturned()) {
            // 已退单
            if (item.getType() == 2 ||
                    item.getType() == 3 ||
                    item.getType() == 23) {
                // INVISIBLE rather than GONE, so the row keeps the space of the status text.
                holder.descText.setVisibility(View.INVISIBLE);
            } else {
                holder.descText.setText("已退单");
            }
        } else if (item.getManifestPayMethod().contains("赊销") && item.calculateUnpaidAmount() != 0.0d) {
            // 应收款
            holder.descText.setText("待收款");
        } else if (item.getManifestPayMethod().contains("赊购") && item.calculateUnpaidAmount() != 0.0d) {
            // 应付款
            holder.descText.setText("待付款");
        } else if (item.returnManifests.length > 0) {
            // 部分退
            holder.descText.setText("部分退");
        } else if (item.status == 3) {
            // 待发货
            holder.descText.setText("待发货");
        } else if (item.status == 4) {
            // 待收货
            holder.descText.setText("待收货");
        } else if (item.status == 8) {
            holder.descText.setText("已完成");
        } else if (mode == 0 && !TextUtils.isEmpty(payTips) && usage == null) {
            holder.descText.setText(payTips);
            // Copies the title's color list so the tip matches the title instead of the yellow
            // status color.
            holder.descText.setTextColor(holder.titleText.getTextColors());
        } else {
            holder.descText.setVisibility(View.GONE);
        }

        // Cleared first because a recycled row still holds the previous bill's icons.
        holder.payLayout.removeAllViews();
        for (Payment payType : item.payments) {
            // Keywords are tested in order and the first match wins, so "赊" applies only if no
            // earlier keyword matched; a name with none of them adds no icon.
            int resId = 0;
            if (payType.paymentName.contains("微信")) {
                resId = AppResources.DrawableRes.pay_way_wx_disable;
            } else if (payType.paymentName.contains("支付宝")) {
                resId = AppResources.DrawableRes.pay_way_ali_disable;
            } else if (payType.paymentName.contains("储值卡")) {
                resId = AppResources.DrawableRes.pay_way_storedvaluecard_disable;
            } else if (payType.paymentName.contains("现金")) {
                resId = AppResources.DrawableRes.bill_payway_cash;
            } else if (payType.paymentName.contains("银联")) {
                resId = AppResources.DrawableRes.pay_way_unionpay_disable;
            } else if (payType.paymentName.contains("赊")) {
                resId = AppResources.DrawableRes.pay_way_credit_disable;
            }

            if (resId != 0) {
                ImageView iconImage = new ImageView(context);
                // Each icon is a 20dp square with 1dp of padding on every side.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 20f), DensityUtils.dpToPx(context, 20f));
                iconImage.setLayoutParams(params);
                iconImage.setImageResource(resId);
                int padding = DensityUtils.dpToPx(context, 1f);
                iconImage.setPadding(padding, padding, padding, padding);
                holder.payLayout.addView(iconImage);
            }
        }
        if (mode == 1) {
            // INVISIBLE keeps the layout's space, so row height does not change between modes.
            holder.payLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.payLayout.setVisibility(View.VISIBLE);
        }

        // The more icon shows only for types 0, 1 and 23 with no table usage, status neither 8 nor
        // 4, and, for types 0 and 1, not returned.
        boolean canCancel = true;
        boolean isCancelled = false;
        boolean isFinished = false;
        if (item.type == 1
                || item.type == 0) {
            isCancelled = item.isReturned();
        }
        // 已完成不可退货
        if (item.status == 8) {
            isFinished = true;
        }
        // 待收货不可退货
        if (item.status == 4) {
            isFinished = true;
        }

        // 清单不是进货、出货或生产类型
        if (!(item.type == 1
                || item.type == 0
                || item.type == 23)) {
            canCancel = false;
        }

        if (usage != null || isCancelled || isFinished || !canCancel) {
            holder.moreIcon.setVisibility(View.GONE);
        } else {
            holder.moreIcon.setVisibility(View.VISIBLE);
        }

        // Both handlers are reassigned on every bind, so a recycled row reports the bill it
        // currently shows.
        holder.remarkLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRemarkClick(rs[0]);
            }
        });
        holder.remarkLayout.setOnTouchListener(new TouchFeedbackListener());

        holder.moreIcon.setOnClickListener(v -> {
            if (listener != null) {
                // Third-party orders send consignee details; types 0 and 1 get a 进货 or 出货 prefix;
                // the product text is then read from the row at tap time.
                String products = "";
                if (item.thirdPartType == 1) {
                    products = "收货人: " + item.consigneeName + "/" + item.consigneePhone + "\n收货地址: " + item.consigneeAddress;
                } else {
                    if (item.type == 0) {
                        products = "进货: ";
                    } else if (item.type == 1) {
                        products = "出货: ";
                    }
                }
                products += itemHolder.productText.getText().toString();
                listener.onMoreClick(products, item);
            }
        });
        holder.moreIcon.setOnTouchListener(new TouchFeedbackListener());

        return convertView;
    }

    // =============================== 属性方法 ===============================

    /**
     * 设置点击回调
     * @param listener 点击回调对象
     */
    public void setListener(ManifestActionListener listener) {
        // Click handlers read this field when tapped, so a new listener applies to rows already on
        // screen.
        this.listener = listener;
    }

    @Override
    public void setData(final List<Manifest> data) {
        // The base class takes the new list first, so updateGroupTitles counts the new items.
        super.setData(data);
        if (renameTitle) {
            if (mode == 0) {
                updateGroupTitles();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to warehouseList have no
     * effect; the rebind then replaces numeric IDs with names.
     */
    public void buildItems(List<Warehouse> warehouseList) {
        this.warehouses.clear();
        this.warehouses.addAll(warehouseList);

        notifyDataSetChanged();
    }

    public void setTableUsages(List<TableUsage> list) {
        // A null list just clears all usages; for duplicate orderIDs the later entry wins.
        tableUsages.clear();
        if (list != null) {
            for (TableUsage usage : list) {
                tableUsages.put(usage.orderID, usage);
            }
        }

        // The unsettled counts depend on these usages, so the titles are rebuilt here as well.
        if (renameTitle) {
            if (mode == 0) {
                updateGroupTitles();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * 清单项点击回调<br/>
     */
    public interface ManifestActionListener {
        /**
         * Receives the remark without its plate-number part.
         */
        void onRemarkClick(String remark);
        /**
         * Receives the text built by the more icon handler and the bill shown in that row.
         */
        void onMoreClick(String products, Manifest item);
    }

    /**
     * Caches the row's child views in the view tag, so each bind skips the findViewById calls.
     */
    private static class ManifestViewHolder {
        ImageView icon;
        TextView countText;
        TypeBorderTextView typeTag;
        TextView titleText;
        TextView productText;
        TextView tableText;
        TextView operatorText;
        TextView timeText;
        TextView remarkText;
        LinearLayout remarkLayout;
        ImageView moreIcon;
        TextView descText;
        LinearLayout payLayout;
        TextView eatingText;
    }
}
