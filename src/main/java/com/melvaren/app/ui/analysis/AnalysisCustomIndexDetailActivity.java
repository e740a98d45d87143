/*
 * Lists the customer metric names, each with an explanation that opens and closes on tap.
 * initWidget loads two parallel string arrays from resources and sizes a boolean array to match
 * them. IndexAdapter draws each row from the arrays and its flag, and the click listener flips the
 * flag and updates the tapped row's views directly. The shared expanded array keeps the click
 * handling and getView in agreement, so rows redrawn during scrolling keep their open or closed
 * state.
 */
package com.melvaren.app.ui.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.res.common.R;

/**
 * 客户查询指标详情界面
 */
public class AnalysisCustomIndexDetailActivity extends BaseActivity {

    /**
     * 启动AnalysisCustomIndexDetailActivity
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AnalysisCustomIndexDetailActivity.class);
        context.startActivity(intent);
    }

    private ListView indexList;
    /**
     * indexNames and indexDetails are read at the same position in getView, so the detail array
     * must be at least as long as the name array.
     */
    private String[] indexNames;
    private String[] indexDetails;
    // 每个指标的说明是否展开
    private boolean[] expanded;
    private IndexAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_custom_index_detail);
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        indexList = (ListView) findViewById(R.id.custom_index_detail_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("客户指标说明");

        indexNames = getResources().getStringArray(R.array.custom_index_name);
        indexDetails = getResources().getStringArray(R.array.custom_index_detail);
        // A new boolean array starts all false, so every explanation starts closed. Its length
        // follows indexNames, which also sets the row count.
        expanded = new boolean[indexNames.length];
        for (boolean expand : expanded) {
            expand = false;
        }

        adapter = new IndexAdapter(this);
        indexList.setAdapter(new IndexAdapter(this));
        indexList.setDivider(null);
        indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is flipped first, so getView draws the new state if this row is later
                // recycled or redrawn.
                expanded[position] = !expanded[position];

                // The holder was stored as the row's tag in getView. Changing its views here shows
                // the new state at once, without calling notifyDataSetChanged.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (expanded[position]) {
                    holder.arrowDown.setVisibility(View.GONE);
                    holder.arrowUp.setVisibility(View.VISIBLE);
                    holder.detailText.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowUp.setVisibility(View.GONE);
                    holder.arrowDown.setVisibility(View.VISIBLE);
                    holder.detailText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Caches a row's four child views; it is kept as the row view's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {

        TextView nameText;
        TextView detailText;
        ImageView arrowUp;
        ImageView arrowDown;
    }

    private class IndexAdapter extends BaseAdapter {

        private Context context;

        public IndexAdapter(Context context) {
            this.context = context;
        }

        /**
         * getItem uses this, so an item is the metric name string.
         */
        public String getIndexName(int position) {
            return indexNames[position];
        }

        @Override
        public int getCount() {
            // The row count comes from the names array alone.
            return indexNames.length;
        }

        @Override
        public Object getItem(int position) {
            return getIndexName(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; ids are not stable if the arrays change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A layout is inflated only when no recycled view is offered; a recycled view already
            // carries its holder in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_analysis_index_group, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.analysis_index_name_tv);
                holder.arrowUp = (ImageView) convertView.findViewById(R.id.analysis_arrow_up);
                holder.arrowDown = (ImageView) convertView.findViewById(R.id.analysis_arrow_down);
                holder.detailText = (TextView) convertView.findViewById(R.id.analysis_index_detail_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(indexNames[position]);
            holder.detailText.setText(indexDetails[position]);
            // Both branches set all three visibilities because a recycled row keeps its last
            // state. For example, a view from open row 0 reused for closed row 5 must hide its
            // detail again.
            if (expanded[position]) {
                holder.arrowDown.setVisibility(View.GONE);
                holder.arrowUp.setVisibility(View.VISIBLE);
                holder.detailText.setVisibility(View.VISIBLE);
            } else {
                holder.arrowUp.setVisibility(View.GONE);
                holder.arrowDown.setVisibility(View.VISIBLE);
                holder.detailText.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
