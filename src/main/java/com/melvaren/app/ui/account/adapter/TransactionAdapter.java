/*
 * Turns a list of account transactions into a ListView feed grouped by day, with pinnable date
 * headers. setTransactions flattens the input into one mixed list in which a Long header in
 * seconds comes before each run of same-day transactions. getItemViewType tells the two kinds
 * apart, and getView routes each position to the header binder or the transaction binder.
 * Transaction rows show the time and memo, the description, a type icon and a colored amount. Rows
 * whose type falls outside the fixed icon set also get a swipe menu with edit and delete, and
 * tapping a row's content opens the detail screen.
 */
package com.melvaren.app.ui.account.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.ui.account.AccountTransactionDetailActivity;
import com.melvaren.app.ui.account.AddOtherCashBalanceActivity;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.SwipeMenuViewGroup;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.AccountTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Description:现金账户交易流水展示适配器
 */

public class TransactionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSection {

    private Context context;
    /**
     * Holds Long headers and AccountTransaction rows in display order; these are the only two
     * element types, so getItemViewType never reaches its -1 branch.
     */
    private List<Object> items;
    private LayoutInflater inflater;

    private TransactionClickListener listener;

    private int primaryColor;
    private int mainFontColor;

    public TransactionAdapter(Context context, List<AccountTransaction> transactions) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        primaryColor = context.getResources().getColor(AppResources.color.primary);
        mainFontColor = context.getResources().getColor(AppResources.color.font_main);

        // setTransactions does not notify observers, which is fine here because no list is
        // attached yet; later callers must call notifyDataSetChanged themselves.
        setTransactions(transactions);
    }

    public View getTransactionView(final int position, View convertView, ViewGroup parent) {
        TransactionHolder holder;
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(AppResources.LayoutRes.item_account_detail_manifest, parent, false);
            holder = new TransactionHolder();
            holder.swipeView = (SwipeMenuViewGroup) view;
            holder.contentView = (LinearLayout) view.findViewById(AppResources.IdRes2.account_detail_content_view);
            holder.iconView = (ImageView) view.findViewById(AppResources.IdRes2.icon_account_detail_iv);
            holder.typeView = (TextView) view.findViewById(AppResources.IdRes2.type_tv);
            holder.timeView = (TextView) view.findViewById(AppResources.IdRes2.time_account_detail_tv);
            holder.moneyView = (MoneyTextView) view.findViewById(AppResources.IdRes2.money_Tv);
            holder.deleteView = (ImageView) view.findViewById(AppResources.IdRes2.iv_delete);
            holder.editView = (ImageView) view.findViewById(AppResources.IdRes2.iv_edit);
            view.setTag(holder);
        } else {
            holder = (TransactionHolder) view.getTag();
        }
        // Disabled on every bind because rows are recycled; only the fallback type branch below
        // turns swiping back on.
        holder.swipeView.setSwipeEnable(false);

        Object item = getItem(position);
        if (item instanceof AccountTransaction) {
            AccountTransaction transaction = (AccountTransaction) item;

            Calendar calendar = Calendar.getInstance();
            // manifestTime is in seconds, so it is scaled to milliseconds; hour 9, minute 5 and
            // memo "x" give "09:05", a tab, then "x".
            calendar.setTimeInMillis(transaction.manifestTime * 1000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            String timeStr = String.format(Locale.CHINA, "%02d:%02d\t%s", hour, minute, transaction.memo);
            holder.timeView.setText(timeStr);

            String desc = transaction.description;
            holder.typeView.setText(desc);

            // 按单据类型选择图标，其他类型可侧滑编辑或删除
            int manifestType = transaction.manifestType;
            // Each listed manifest type gets a fixed icon and no swipe menu; types 2, 3 and 19
            // share the refund icon.
            if (18 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_recharge);
            } else if (0 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_purchase);
            } else if (1 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_shipment);
            } else if (19 == manifestType
                    || 2 == manifestType
                    || 3 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_refund);
            } else if (15 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_transfer);
            } else if (16 == manifestType) {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_adjustment);
            } else {
                holder.iconView.setImageResource(AppResources.DrawableRes2.ic_more);
                holder.swipeView.setSwipeEnable(true);

                // A final copy is needed so the anonymous listeners can close this row's menu.
                final TransactionHolder txHolder = holder;

                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txHolder.swipeView.closeMenu();

                        // position is captured when the row is bound, and the listeners are
                        // reassigned on every bind, so the index matches the item this view
                        // currently shows.
                        AccountTransaction tx = (AccountTransaction) items.get(position);
                        if (listener != null) {
                            // Delete only reports the transaction to the external listener; the
                            // item list is left unchanged here.
                            listener.onTransactionClick(tx);
                        }
                    }
                });

                holder.editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        txHolder.swipeView.closeMenu();

                        AccountTransaction tx = (AccountTransaction) items.get(position);
                        AddOtherCashBalanceActivity.startForEdit(context, tx, true);
                    }
                });

            }

            holder.moneyView.setAmount(transaction.amount);
            // Strictly positive amounts use the primary color; zero and negative amounts use the
            // main font color.
            if (transaction.amount > 0) {
                holder.moneyView.setTextColor(primaryColor);
            } else {
                holder.moneyView.setTextColor(mainFontColor);
            }

            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountTransaction tx = (AccountTransaction) items.get(position);
                    // Content taps open the detail screen directly, whether or not an external
                    // listener is set.
                    AccountTransactionDetailActivity.start(context, tx);
                }
            });

        }

        return view;
    }

    public void setOnTransactionClickListener(TransactionClickListener listener) {
        this.listener = listener;
    }

    public void setTransactions(List<AccountTransaction> transactions) {
        // The list is rebuilt from scratch on each call; an empty input leaves an empty list with
        // no headers.
        items.clear();

        // 按天分组，每组前插入该天的日期（秒）作为头部
        Calendar calendar = Calendar.getInstance();
        int size = transactions.size();
        int preDay = -1;
        for (int i = 0; i < size; i++) {
            AccountTransaction transaction = transactions.get(i);

            calendar.setTimeInMillis(transaction.manifestTime * 1000L);
            Calendar dayCalendar = DateUtils.setEndOfDay(calendar);
            // The day key is year*1000 plus the day of the year, so day 45 gives year*1000+45;
            // because the day of the year never exceeds 366, keys from different years never
            // collide.
            int day = dayCalendar.get(Calendar.YEAR) * 1000 + dayCalendar.get(Calendar.DAY_OF_YEAR);
            // Year and day of year are compared, so adjacent rows on different calendar dates
            // each get their own header.
            if (preDay == -1 || preDay != day) {
                // Stored as a Long in seconds; getDateView multiplies it back to milliseconds, and
                // getItemViewType relies on the Long type.
                items.add(dayCalendar.getTimeInMillis() / 1000L);
                preDay = day;

            }

            items.add(transaction);
        }
    }

    public View getDateView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DateHolder holder;
        if (view == null) {
            view = inflater.inflate(AppResources.LayoutRes.item_account_detail_date, parent, false);
            holder = new DateHolder();
            holder.dateText = (TextView) view.findViewById(AppResources.IdRes2.date_item_account_detail_tv);
            view.setTag(holder);
        } else {
            holder = (DateHolder) view.getTag();
        }

        // The cast assumes the position holds a header, which getView guarantees by checking the
        // view type first.
        long date = 1000 * ((Long) getItem(position));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the + 1; month index 0 and day 7 print as "-01-07"
        // after the four-digit year.
        String dateStr = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
        holder.dateText.setText(dateStr);

        return view;
    }

    @Override
    public boolean isItemViewTypePinned(int position) {
        // Returns true only for an argument of 1, which is the view type getItemViewType gives
        // date headers.
        return position == 1;
    }

    @Override
    public int getViewTypeCount() {
        // There are two recycled view types: 0 for transactions and 1 for date headers.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof AccountTransaction) {
            return 0;
        } else if (item instanceof Long) {
            return 1;
        }

        return -1;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int viewType = getItemViewType(position);
        // Routing by type keeps recycled views matched, so a header view is never handed to the
        // transaction binder, whose holder cast would fail.
        if (viewType == 1) {
            view = getDateView(position, view, parent);
        } else if (viewType == 0) {
            view = getTransactionView(position, view, parent);
        }

        return view;
    }

    private static class TransactionHolder {
        SwipeMenuViewGroup swipeView;
        LinearLayout contentView;
        ImageView iconView;
        TextView typeView;
        TextView timeView;
        MoneyTextView moneyView;
        ImageView deleteView;
        ImageView editView;
    }

    private static class DateHolder {
        TextView dateText;
    }

    public interface TransactionClickListener {

        void onTransactionClick(AccountTransaction transaction);
    }

}
