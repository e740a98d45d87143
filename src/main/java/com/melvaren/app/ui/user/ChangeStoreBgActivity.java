/*
 * Lets the store owner pick a cover from five fixed drawables. onCreate asks storeBgPresenter for
 * the current cover, and the answer arrives in showStoreBackground, which builds the adapter with
 * that cover checked. A tap checks the row at once and asks the presenter to change the cover. The
 * presenter's next showStoreBackground call checks the reported cover and closes the screen. Rows
 * are identified by drawable resource id, and selection is matched by id equality.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.IconView;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.presenter.IStoreBgPresenter;

/**
 * 切换店铺封面
 */

public class ChangeStoreBgActivity extends BaseActivity implements AdapterView.OnItemClickListener, IconView {

    private ListView listView;
    private StoreBgAdapter adapter;

    private IStoreBgPresenter storeBgPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, ChangeStoreBgActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_change_store_bg);
        findWidget();
        initWidget();
        setListener();
        // The first showStoreBackground callback after this query builds the adapter; each later callback
        // counts as a confirmed change and closes the screen.
        storeBgPresenter.queryStoreBg();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        listView = (ListView) findViewById(AppResources.IdRes2.change_store_bg_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("选择封面");
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is read from the list, so this is the same instance as the field. Its items
        // are boxed resource ids.
        StoreBgAdapter adapter = (StoreBgAdapter) parent.getAdapter();
        adapter.setSelectedBg((Integer) adapter.getItem(position));
        // The check mark has already moved. The presenter's answer arrives through
        // showStoreBackground.
        storeBgPresenter.changeStoreBg((Integer) adapter.getItem(position));
    }

    @Override
    public void showStoreBackground(@DrawableRes int iconID) {
        if (adapter == null) {
            // The adapter is built only here, so the list stays empty until the query answers.
            adapter = new StoreBgAdapter(mContext, iconID);
            listView.setAdapter(adapter);
        } else {
            // A later call marks the id the presenter reports, which may differ from the one
            // tapped, and then leaves the screen.
            adapter.setSelectedBg(iconID);
            finish();
        }
    }

    private class StoreBgAdapter extends BaseAdapter {

        /**
         * Defines the row order. getItem and getItemId both return the resource id itself rather
         * than the position.
         */
        private int[] bgResIds = new int[]{
                AppResources.DrawableRes2.bg_manage_01,
                AppResources.DrawableRes2.bg_manage_02,
                AppResources.DrawableRes2.bg_manage_03,
                AppResources.DrawableRes2.bg_manage_04,
                AppResources.DrawableRes2.bg_manage_05
        };

        private LayoutInflater inflater;
        /**
         * Compared with the row ids in getView. If the reported cover matches none of the five, no
         * row is checked.
         */
        private int selectedBg;

        public StoreBgAdapter(Context context,int selectedBg) {
            inflater = LayoutInflater.from(context);
            this.selectedBg = selectedBg;
        }

        public void setSelectedBg(int resId) {
            selectedBg = resId;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return bgResIds.length;
        }

        @Override
        public Object getItem(int position) {
            return bgResIds[position];
        }

        @Override
        public long getItemId(int position) {
            return bgResIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StoreBgViewHolder viewHolder = null;
            // Views are inflated only when none is recycled. The holder on the tag saves repeated
            // findViewById calls.
            if (convertView == null) {

                convertView = inflater.inflate(AppResources.LayoutRes.item_store_bg, parent, false);
                viewHolder = new StoreBgViewHolder();
                viewHolder.bgImage = (ImageView) convertView.findViewById(AppResources.IdRes2.item_store_bg_iv);
                viewHolder.checkImage = (ImageView) convertView.findViewById(AppResources.IdRes2.item_store_bg_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (StoreBgViewHolder) convertView.getTag();
            }

            viewHolder.bgImage.setImageResource(bgResIds[position]);

            // The checked row shows the red checked icon. Every other row shows the unchecked icon
            // tinted white with SRC_IN. Both branches set the image because recycled rows keep
            // their previous state.
            if (bgResIds[position] == selectedBg) {
                viewHolder.checkImage.setImageResource(AppResources.DrawableRes2.checkbox_circle_red_checked);
            } else {
                viewHolder.checkImage.setImageResource(AppResources.DrawableRes2.checkbox_circle_red_unchecked);
                viewHolder.checkImage.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

            return convertView;
        }

        private class StoreBgViewHolder {
            ImageView bgImage;
            ImageView checkImage;
        }
    }
}
