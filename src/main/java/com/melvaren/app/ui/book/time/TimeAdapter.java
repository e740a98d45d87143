/*
 * Shows a list of begin/end time ranges in a RecyclerView, each row showing both times as hours
 * and minutes plus a delete icon. The adapter keeps the caller's list rather than a copy of its
 * own, so deletions and updateTime change that list in place, and getTimes returns the same
 * object. Row clicks and deletions go to an optional OnTimeItemListener. On a click it receives
 * the position and bean, and after a deletion it receives the remaining count.
 */
package com.melvaren.app.ui.book.time;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.TimeBean;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.module.res.AppResources;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 时间段列表的Adapter
 */
public class TimeAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is edited directly by the delete icon and by updateTime, and adapter
     * positions index straight into it.
     */
    private List<TimeBean> times;

    private Calendar calendar;

    public TimeAdapter(List<TimeBean> times) {
        this.times = times;
        this.calendar = Calendar.getInstance();
    }

    class TimeViewHolder extends RecyclerView.ViewHolder {

        TextView beginTv;
        TextView endTv;
        ImageView deleteIv;

        public TimeViewHolder(View itemView) {
            super(itemView);
            beginTv = (TextView) itemView.findViewById(AppResources.IdRes.bedin_tv);
            endTv = (TextView) itemView.findViewById(AppResources.IdRes.end_tv);
            deleteIv = (ImageView) itemView.findViewById(AppResources.IdRes.delete_iv);

            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current adapter position is used as the list index, so after
                    // earlier removals the element removed is the one this row now shows.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    times.remove(position);
                    // Only the removed row is notified, so later rows shift without a full rebind.
                    // The listener then gets the new size, for example 0 after the last range is
                    // deleted.
                    notifyItemRemoved(position);
                    if (listener != null) {
                        listener.onItemDeleted(times.size());
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getLayoutPosition();
                        TimeBean timeBean = times.get(position);
                        listener.onItemClicked(position, timeBean);
                    }
                }
            });
        }

    }

    public TimeViewHolder createTimeViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutRes.item_book_time, parent, false);

        return new TimeViewHolder(view);
    }

    public List<TimeBean> getTimes() {
        return times;
    }

    /**
     * Replaces the range at position in the shared list and redraws only that row. The position
     * must be in 0..size-1, or List.set throws.
     */
    public void updateTime(int position, TimeBean timeBean) {
        times.set(position, timeBean);
        notifyItemChanged(position);
    }

    /**
     * Both times are stored as epoch milliseconds and printed with the 24-hour pattern "HH:mm", so
     * a begin time at 2:05 PM shows as 14:05.
     */
    public void bindTime(TimeViewHolder holder, int position) {

        TimeBean time = times.get(position);

        calendar.setTimeInMillis(time.beginTime);
        String timeStr = DateUtils.formatDateWithPattern(new Date(time.beginTime), "HH:mm");
        holder.beginTv.setText(timeStr);

        calendar.setTimeInMillis(time.endTime);
        timeStr = DateUtils.formatDateWithPattern(new Date(time.endTime), "HH:mm");
        holder.endTv.setText(timeStr);

    }

    /**
     * May stay null, in which case deletions still update the list but nothing outside the adapter
     * is told.
     */
    private OnTimeItemListener listener;

    public void setItemListener(OnTimeItemListener itemListener) {
        this.listener = itemListener;
    }

    @Override
    public int getItemCount() {
        return times.size();
    }

    /**
     * Every holder is built by createTimeViewHolder, so the cast always succeeds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTime((TimeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTimeViewHolder(parent, viewType);
    }

    /**
     * Receives row taps with the tapped bean and deletions with the list size left afterwards.
     */
    public interface OnTimeItemListener {

        void onItemClicked(int position, TimeBean currentTime);

        void onItemDeleted(int size);

    }

}
