/*
 * Backs a RecyclerView list of per-member sales reports: each row shows the member's display name,
 * order count and sale amount. The constructor copies the given array into an internal list, so
 * sorting reorders only the adapter's own copy. setReports replaces the contents and then calls
 * sortReports, which sorts in place and calls notifyDataSetChanged so all rows rebind. Row
 * backgrounds alternate gray and white by position, and taps are passed to the optional listener.
 */
package com.melvaren.app.ui.analysis.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.resource.generated.AppResources;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.BookMemberReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookMemberAdapter extends RecyclerView.Adapter<BookMemberAdapter.BookMemberViewHolder> {

    private Context context;
    private List<BookMemberReport> reports;

    private OnMemberClickListener listener;

    /**
     * The listener may be null; row clicks check for it before calling it.
     */
    public BookMemberAdapter(Context context, BookMemberReport[] reports, OnMemberClickListener listener) {
        this.context = context;
        this.reports = new ArrayList<>();
        Collections.addAll(this.reports, reports);

        this.listener = listener;
    }

    @Override
    public BookMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_analysis_book_member, parent, false);

        return new BookMemberViewHolder(view);
    }

    public void sortReports(final int sortType) {
        // Sort types: 1 is sale amount descending, 2 ascending, 3 order count descending, 4
        // ascending, and any other value leaves every pair equal. Amounts are compared exactly,
        // so fractional differences are kept.
        Collections.sort(reports, new Comparator<BookMemberReport>() {
            @Override
            public int compare(BookMemberReport bookMemberReport, BookMemberReport otherReport) {
                int value = 0;
                if (sortType == 1) {
                    value = Double.compare(otherReport.saleAmount, bookMemberReport.saleAmount);
                } else if (sortType == 2) {
                    value = Double.compare(bookMemberReport.saleAmount, otherReport.saleAmount);
                } else if (sortType == 3) {
                    value = otherReport.orderCount - bookMemberReport.orderCount;
                } else if (sortType == 4) {
                    value = bookMemberReport.orderCount - otherReport.orderCount;
                }

                return value;
            }
        });

        // A full rebind is needed after sorting because every position's data and its striped
        // background can change.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BookMemberViewHolder holder, int position) {
        final BookMemberReport report = reports.get(position);

        holder.nameText.setText(report.bookMember.getDisplayName());
        holder.countText.setText(String.valueOf(report.orderCount));
        holder.amountText.setAmount(report.saleAmount);

        // The stripe depends on the position, not the report, so it is recomputed on each bind;
        // even rows are gray and odd rows white.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundDrawable(ContextCompat.getDrawable(context, AppResources.DrawableRes.background_gray_ripple));
        } else {
            holder.itemView.setBackgroundDrawable(ContextCompat.getDrawable(context, AppResources.DrawableRes.background_white_ripple));
        }

        // The report is captured at bind time, so a click reports the item this row currently
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMemberClick(report);
                }
            }
        });
    }

    public void setReports(BookMemberReport[] reports, int sortType) {
        this.reports.clear();
        Collections.addAll(this.reports, reports);

        sortReports(sortType);
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * Looks up the row's views once, so binding only sets their contents.
     */
    class BookMemberViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameText;
        TextView countText;
        MoneyTextView amountText;

        public BookMemberViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            nameText = (TextView) itemView.findViewById(AppResources.IdRes.item_book_member_name_tv);
            countText = (TextView) itemView.findViewById(AppResources.IdRes.item_book_member_count_tv);
            amountText = (MoneyTextView) itemView.findViewById(AppResources.IdRes.item_book_member_commission_tv);
        }
    }

    /**
     * Callback for a tapped row, given that row's report.
     */
    public interface OnMemberClickListener {
        void onMemberClick(BookMemberReport report);
    }

}
