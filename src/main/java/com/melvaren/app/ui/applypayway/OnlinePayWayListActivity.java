/*
 * Lists settlement channels (WeChat, Alipay, UnionPay) and lets the merchant open a web page to
 * bind or change each one. onResume asks the presenter for bind info, and the answer comes back
 * through onPayBindResult. That callback either shows the create-merchant layout, or shows the
 * list, copies the WeChat and Alipay statuses into their rows and refreshes the options menu. Row
 * button taps, the create-merchant link and the edit menu item all ask the presenter for a URL
 * built from a numeric code, the bind id and a status, then open it in WebViewActivity.
 */
package com.melvaren.app.ui.applypayway;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.transaction.TransactionPayBindView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.resources.main.AppResources;
import com.melvaren.app.resources.main.AppResources.DrawableRes2;
import com.melvaren.app.resources.main.AppResources.IdRes;
import com.melvaren.app.resources.main.AppResources.LayoutRes;
import com.melvaren.app.resources.main.AppResources.color;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.useragent.bean.MMRPayBindInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * As the TransactionPayBindView, this activity receives bind info in onPayBindResult, and each of
 * its click handlers reads that info.
 */
public class OnlinePayWayListActivity extends BaseActivity implements View.OnClickListener, TransactionPayBindView {

    private LinearLayout createMerchantLayout;
    private TextView createMerchantView;
    private ListView listView;

    private PayWayAdapter adapter;
    private List<PayWayItem> payWayItems;
    private IOnlinePayWayPresenter presenter;
    /**
     * Null until onPayBindResult first succeeds, then replaced on each later success, so it holds
     * the result of the latest fetch started in onResume.
     */
    private MMRPayBindInfo bindInfo;

    /**
     * Shown instead of a web page when a WeChat or Alipay row has status 0. It has an empty title
     * and a single confirm button with no listener.
     */
    private void showContactDialog() {
        Dialog dialog = DialogUtils.showDialogWithButtonListener(
                mContext, "", "如需变更信息，请联系微信客服“example_support”。", "确定", null
        );
        dialog.show();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, OnlinePayWayListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        listView = ((ListView) findViewById(IdRes.content_lv));
        createMerchantLayout = ((LinearLayout) findViewById(IdRes.create_merchant_ll));
        createMerchantView = ((TextView) findViewById(IdRes.create_merchant_tv));
    }

    /**
     * These names also act as keys: the row click handler compares item.name against them to tell
     * which channel was tapped, so renaming a channel here changes the match too.
     */
    private final String wechatName = "微信";
    private final String alipayName = "支付宝";
    private final String unionpayName = "银联";

    /**
     * Builds the three fixed rows in a set order. onPayBindResult updates rows by index 0 and 1,
     * so WeChat must stay first and Alipay second. The starting status -2 falls into the adapter's
     * default branch, which shows a disabled button until real statuses arrive. The UnionPay row
     * starts at 3 and nothing here updates it later.
     */
    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("结算");
        payWayItems = new ArrayList<>();

        PayWayItem wepay = new PayWayItem();
        wepay.name = wechatName;
        wepay.iconRes = DrawableRes2.icon_online_pay_way_wepay;
        wepay.title = "微信支付通道";
        wepay.subtitle = "由微信提供结算服务";
        wepay.status = -2;
        payWayItems.add(wepay);

        PayWayItem alipay = new PayWayItem();
        alipay.name = alipayName;
        alipay.iconRes = DrawableRes2.icon_online_pay_way_alipay;
        alipay.title = "支付宝支付通道";
        alipay.subtitle = "由支付宝提供结算服务";
        alipay.status = -2;
        payWayItems.add(alipay);

        PayWayItem unionpay = new PayWayItem();
        unionpay.name = unionpayName;
        unionpay.iconRes = DrawableRes2.icon_online_pay_way_unionpay;
        unionpay.title = "银联支付通道";
        unionpay.subtitle = "由银联提供结算服务";
        unionpay.status = 3;
        payWayItems.add(unionpay);

        adapter = new PayWayAdapter(mContext, payWayItems);
        listView.setAdapter(adapter);
    }

    /**
     * findWidget, initWidget and setListener must run in this order: initWidget needs listView
     * from findWidget, and setListener needs the adapter that initWidget creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_online_pay_way);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        createMerchantView.setOnClickListener(this);
        // Row button taps arrive here. For a WeChat or Alipay row whose status in bindInfo is 0,
        // the contact dialog opens instead of a page. Otherwise the presenter builds a URL from
        // channel code 2 or 3, the bind id and that status. Any other row only shows a toast and
        // leaves url empty.
        adapter.setOnItemClickListener(new PayWayAdapter.OnItemClickListener() {
            @Override
            public void onClick(PayWayItem item, View view) {
                String url = "";
                if (wechatName.equals(item.name)) {
                    if (bindInfo.weChatPayStatus == 0) {
                        showContactDialog();
                        return;
                    }
                    url = presenter.getBindUrl(2, bindInfo.bindId, bindInfo.weChatPayStatus);
                } else if (alipayName.equals(item.name)) {
                    if (bindInfo.aliPayStatus == 0) {
                        showContactDialog();
                        return;
                    }
                    url = presenter.getBindUrl(3, bindInfo.bindId, bindInfo.aliPayStatus);
                } else {
                    ToastUtils.showShortToast(mContext, "尚未支持,敬请期待");
                }

                // An empty url, whether from an unsupported channel or from the presenter, skips
                // opening the web page.
                if (!TextUtils.isEmpty(url)) {
                    WebViewActivity.startWithUrlAndTitle(OnlinePayWayListActivity.this, url, "", true);
                }
            }
        });
    }

    /**
     * Refetches on every resume, so statuses refresh after the user returns from a web page opened
     * by one of the click handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.getMsBindInfo();
    }

    /**
     * The create-merchant link builds a URL with code 1 and status 0, or shows a toast if no bind
     * info has arrived yet.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (IdRes.create_merchant_tv == id) {
            if (bindInfo == null) {
                ToastUtils.showShortToast(this, "未获取到商户注册信息");
            } else {
                String url = presenter.getBindUrl(1,
                        bindInfo.bindId, 0);

                WebViewActivity.startWithUrlAndTitle(this, url, "", true);
            }
        }
    }

    /**
     * On success, merchantStatus 0 shows the channel list, copies the WeChat and Alipay statuses
     * into rows 0 and 1, and redraws them. Any other merchantStatus shows the create-merchant
     * layout instead. supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again, so the
     * edit item can appear. On failure, the given message is shown as a toast, or a default text
     * when the message is empty.
     */
    @Override
    public void onPayBindResult(boolean success, String msg, MMRPayBindInfo bindInfo) {
        if (success) {
            this.bindInfo = bindInfo;
            if (this.bindInfo.merchantStatus == 0) {
                createMerchantLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
                payWayItems.get(0).status = this.bindInfo.weChatPayStatus;
                payWayItems.get(1).status = this.bindInfo.aliPayStatus;
                adapter.notifyDataSetChanged();
            } else {
                createMerchantLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(msg)) {
                ToastUtils.showShortToast(this, msg);
            } else {
                ToastUtils.showShortToast(this, "商户信息获取失败");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuRes.menu_change_merchant, menu);
        return true;
    }

    /**
     * The edit item builds a URL with code 1, like the create link, but passes 1 as the status.
     * Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        int itemId = item.getItemId();
        if (itemId == IdRes.menu_item_edit) {
            if (bindInfo == null) {
                ToastUtils.showShortToast(this, "未获取到商户注册信息");
            } else {
                String url = presenter.getBindUrl(1,
                        bindInfo.bindId, 1);
                WebViewActivity.startWithUrlAndTitle(this, url, "", true);
            }

        } else {
            isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    /**
     * The edit item is visible only once bindInfo has loaded with merchantStatus 0. While bindInfo
     * is still null, the item stays hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(IdRes.menu_item_edit).setVisible(bindInfo != null && bindInfo.merchantStatus == 0);
        return true;
    }

    /**
     * Renders each PayWayItem as an icon, a title, a subtitle and an action button whose look
     * comes from status. The list is the same one the activity holds, so status changes made there
     * show after notifyDataSetChanged.
     */
    private static class PayWayAdapter extends BaseAdapter {

        public interface OnItemClickListener {

            void onClick(PayWayItem item, View view);
        }

        private LayoutInflater inflater;
        private List<PayWayItem> items;
        /**
         * One feedback listener is shared by every row's button.
         */
        private TouchFeedbackListener touchListener;

        private int blueColor;
        private int orangeColor;
        private int grayColor;

        private OnItemClickListener itemClickListener;

        public PayWayAdapter(Context context, List<PayWayItem> payWayItems) {
            inflater = LayoutInflater.from(context);
            items = payWayItems;
            touchListener = new TouchFeedbackListener();
            blueColor = context.getResources().getColor(color.font_blue);
            orangeColor = context.getResources().getColor(color.font_orange);
            grayColor = context.getResources().getColor(color.font_gray);
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView with a ViewHolder kept in its tag, so findViewById runs only for
         * newly inflated rows. Because rows are recycled, every branch below sets text, color,
         * background and enabled state, so nothing carries over from the row the view showed
         * before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.item_online_pay_way, parent, false);
                holder = new ViewHolder();
                holder.iconView = ((ImageView) convertView.findViewById(IdRes.item_online_pay_way_icon_iv));
                holder.titleView = ((TextView) convertView.findViewById(IdRes.item_online_pay_way_title_tv));
                holder.subTitleView = ((TextView) convertView.findViewById(IdRes.item_online_pay_way_sub_title_tv));
                holder.actionButton = ((Button) convertView.findViewById(IdRes.item_online_pay_way_right_btn));
                convertView.setTag(holder);
            } else {
                holder = ((ViewHolder) convertView.getTag());
            }

            // Re-attached on every bind because the default branch below clears it. Without this,
            // a recycled button from a -2 row would keep no touch feedback.
            holder.actionButton.setOnTouchListener(touchListener);
            final PayWayItem item = (PayWayItem) getItem(position);
            holder.iconView.setImageResource(item.iconRes);
            holder.titleView.setText(item.title);
            holder.subTitleView.setText(item.subtitle);

            // The button's label and style follow the channel's bind status
            if (item.status == 1) {
                holder.actionButton.setText("开通");
                holder.actionButton.setTextColor(orangeColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_orange);
                holder.actionButton.setEnabled(true);

            } else if (item.status == 2) {
                holder.actionButton.setText("审核中");
                holder.actionButton.setTextColor(orangeColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_orange);
                holder.actionButton.setEnabled(true);

            } else if (item.status == -1) {
                holder.actionButton.setText("已拒绝");
                holder.actionButton.setTextColor(grayColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_gray);
                holder.actionButton.setEnabled(true);

            } else if (item.status == 3) {
                // Status 3 gets the same label and style as status 1.
                holder.actionButton.setText("开通");
                holder.actionButton.setTextColor(orangeColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_orange);
                holder.actionButton.setEnabled(true);
            } else if (item.status == 0) {
                holder.actionButton.setText("变更");
                holder.actionButton.setTextColor(blueColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_blue);
                holder.actionButton.setEnabled(true);
            } else {
                // Any status not matched above, including the initial -2, shows a disabled gray
                // button with its touch feedback removed.
                holder.actionButton.setText("查询中");
                holder.actionButton.setTextColor(grayColor);
                holder.actionButton.setBackgroundResource(DrawableRes2.btn_online_pay_way_gray);
                holder.actionButton.setOnTouchListener(null);
                holder.actionButton.setEnabled(false);
            }

            // A new listener on each bind captures this row's item, so a recycled button reports
            // the item it now shows. A disabled button receives no clicks, so this does not fire
            // for the default branch.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onClick(item, view);
                    }
                }
            });
            return convertView;
        }

        private static class ViewHolder {

            ImageView iconView;
            TextView titleView;
            TextView subTitleView;
            Button actionButton;
        }
    }

    /**
     * One row of the list. The click handler routes by name, and getView chooses the button's look
     * from status.
     */
    private static class PayWayItem {

        String name;
        @DrawableRes
        int iconRes;
        String title;
        String subtitle;
        /**
         * Set to -2 or 3 in initWidget, then overwritten for the first two rows with statuses
         * copied from bindInfo.
         */
        @IntRange(from = -2, to = 3)
        int status;
    }
}
