/*
 * Abstract ListView adapter that flattens manifests into one list mixing date header strings and
 * Manifest rows; subclasses build both kinds of view. setData sorts the manifests and rebuilds
 * that list, inserting a formatted date whenever the period key changes. groupMode 1 groups by
 * day, -1 inserts no headers, and any other value groups by month. Manifests of type 2 or 3 are
 * left out. None of these methods calls notifyDataSetChanged.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.comparator.ManifestDateComparator;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 单据列表
 */
public abstract class ManifestListAdapter extends BaseAdapter {
    /**
     * -1 means no selection; it is stored for subclasses and not read in this class.
     */
    protected int selectedPosition = -1;

    /**
     * items 由 date 和 manifest 组成
     */
    private List<Object> items = new ArrayList<>();
    /**
     * The default 0 gives month headers.
     */
    private int groupMode = 0;

    protected abstract View createHeaderView(int position, View convertView, ViewGroup parent);

    protected abstract View createItemView(int position, View convertView, ViewGroup parent);

    public void setGroupMode(int mode) {
        groupMode = mode;
        // Rebuilds from the manifests already in items and skips header strings. Types 2 and 3
        // were dropped earlier, so they are not restored.
        List<Manifest> data = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Manifest) {
                data.add((Manifest) item);
            }
        }

        setData(data);
    }

    private List<Object> buildItems(List<Manifest> data) {
        List<Object> items = new ArrayList<>();

        if (data == null || data.isEmpty()) {
            return items;
        }

        // Sorts the caller's list in place. Headers appear on a change of key, so each period gets
        // one header only when the sort places its manifests together.
        Collections.sort(data, new ManifestDateComparator());

        Calendar cal = Calendar.getInstance();

        // -1 matches no real key, so the first kept manifest always starts with a header.
        int ngDate = -1;

        for (Manifest m : data) {

            int type = m.getType();
            if (type == 2 || type == 3) {
                continue;
            }

            // groupMode 为 -1 时不插入日期标题
            if (groupMode != -1) {
                // The long literal keeps the seconds-to-milliseconds product in long arithmetic.
                cal.setTimeInMillis(m.getDateInSecond() * 1000L);
                // Calendar.MONTH is zero-based, so January 2024 gives 2024*100+0 = 202400.
                int tempNgDate = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
                String pattern;
                if (groupMode == 1) {
                    // The day key is (year*100+month)*100+day, e.g. 5 March 2024 gives
                    // 202402*100+5 = 20240205. The year is in both keys, so the same month or day
                    // of different years gets its own header.
                    tempNgDate = cal.get(Calendar.DAY_OF_MONTH) + tempNgDate * 100;
                    pattern = "MM月dd日";
                } else {
                    pattern = "yyyy年MM月";
                }
                if (tempNgDate != ngDate) {
                    // The formatter takes the timestamp as an int, so the seconds value is
                    // narrowed here.
                    String date = DateUtils.formatTimestampWithPattern((int) m.getDateInSecond(), pattern);
                    items.add(date);
                    ngDate = tempNgDate;
                }
            }

            items.add(m);
        }

        return items;
    }

    /**
     * Out-of-range positions and objects that are neither a String nor a Manifest are ignored. A
     * String becomes a header row and a Manifest becomes an item row.
     */
    public void replaceItem(int position, Object object) {
        if (position < 0 || position >= items.size()) {
            return;
        }

        if (object instanceof String || object instanceof Manifest) {
            items.set(position, object);
        }
    }

    public void setData(List<Manifest> data) {
        items = buildItems(data);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * True only for mode 1; mode -1 also reports false.
     */
    public boolean isDayGrouping() {
        return groupMode == 1;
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
        // Ids are positions, so they change whenever a rebuild shifts the rows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // String entries are headers (type 0) and all others are items (type 1), matching the two
        // view types declared below.
        return getItem(position) instanceof String ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        View view = convertView;
        if (itemViewType == 0) {
            view = createHeaderView(position, convertView, parent);
        } else if (itemViewType == 1) {
            view = createItemView(position, convertView, parent);
        }
        return view;
    }

    static class DateHeaderHolder {
        TextView dateLabel;
    }

    static class ManifestItemHolder {
        ImageView icon;
        TextView title;
        ImageView statusIcon;
        TextView subtitle;
        TextView time;
        TextView remarkText;
        TextView balance;
        MoneyTextView moneyText;
        TextView typeText;
        TextView amount;
    }
}
