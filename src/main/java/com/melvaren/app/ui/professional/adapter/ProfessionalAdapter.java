/*
 * Fills a list view from parallel string-array resources, one row per title. Each row shows the
 * title, body text, an icon and up to three tags, all taken from the same index of the other
 * arrays. The constructor loads every array once. getView then inflates a new row or reuses a
 * recycled one through a ViewHolder, and binds the entry at the requested position.
 */
package com.melvaren.app.ui.professional.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.res.extra.AppResources;

/**
 * 适配器
 */
public class ProfessionalAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    // title
    private final String[] titles;
    // 内容
    private final String[] contents;
    // 内容图标
    private final int[] imageIds;

    /**
     * Tag texts per row. An empty entry hides that tag's view in getView.
     */
    private final String[] tags1;
    private final String[] tags2;
    private final String[] tags3;

    /**
     * The content, tag and icon arrays must each hold at least as many entries as titles, because
     * getCount follows titles and getView reads every array at the same position.
     */
    public ProfessionalAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        titles = context.getResources().getStringArray(AppResources.array.professional_title_txt);
        contents = context.getResources().getStringArray(AppResources.array.professional_content_txt);
        tags1 = context.getResources().getStringArray(AppResources.array.professional_tag1_txt);
        tags2 = context.getResources().getStringArray(AppResources.array.professional_tag2_txt);
        tags3 = context.getResources().getStringArray(AppResources.array.professional_tag3_txt);

        TypedArray typedArray = context.getResources().obtainTypedArray(AppResources.array.professional_content_img);
        imageIds = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            // An entry that is not a resource reference falls back to the first professional icon,
            // so every row still gets a drawable.
            int resId = typedArray.getResourceId(i, AppResources.DrawableRes.professional_icon_1);
            imageIds[i] = resId;
        }
        // TypedArray is a pooled object and must be recycled once the ids have been copied into
        // imageIds.
        typedArray.recycle();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The layout is then inflated, its
        // child views are looked up once and stored in the tag, and later reuse reads them back
        // instead of calling findViewById again.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(AppResources.LayoutRes.item_upgrade_professional, parent, false);
            holder.titleTv = (TextView) convertView.findViewById(AppResources.IdRes.item_title_tv);
            holder.contentTv = (TextView) convertView.findViewById(AppResources.IdRes.item_content_tv);
            holder.tag1Tv = (TextView) convertView.findViewById(AppResources.IdRes.item_tag1_tv);
            holder.tag2Tv = (TextView) convertView.findViewById(AppResources.IdRes.item_tag2_tv);
            holder.tag3Tv = (TextView) convertView.findViewById(AppResources.IdRes.item_tag3_tv);

            holder.contentIv = (ImageView) convertView.findViewById(AppResources.IdRes.item_content_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleTv.getPaint().setFakeBoldText(true);
        holder.titleTv.setText(titles[position]);
        holder.contentTv.setText(contents[position]);
        holder.tag1Tv.setText(tags1[position]);
        holder.tag2Tv.setText(tags2[position]);
        holder.tag3Tv.setText(tags3[position]);
        holder.contentIv.setImageResource(imageIds[position]);

        // 如果为空串,则隐藏
        holder.tag1Tv.setVisibility(TextUtils.isEmpty(tags1[position]) ? View.GONE : View.VISIBLE);
        // Every row sets each tag to either GONE or VISIBLE. A recycled row may have had a tag
        // hidden for an earlier position, and without the VISIBLE branch it would stay hidden.
        holder.tag2Tv.setVisibility(TextUtils.isEmpty(tags2[position]) ? View.GONE : View.VISIBLE);
        holder.tag3Tv.setVisibility(TextUtils.isEmpty(tags3[position]) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * Caches a row's child views so that a reused row skips the lookups.
     */
    class ViewHolder {
        TextView titleTv;
        TextView contentTv;
        TextView tag1Tv;
        TextView tag2Tv;
        TextView tag3Tv;
        ImageView contentIv;
    }
}
