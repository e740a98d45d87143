/*
 * Abstract base for manifest detail screens. It inflates one shared layout with an info column and
 * a bottom area, then calls findWidget, initWidget and setListener in that order. addInfoRow lets
 * subclasses append single-line grey text rows to the info column. Margins and text colour are set
 * in initWidget, so rows added before it runs get zero margins and a zero colour.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.ui.resources.R2;

/**
 * 货单详情页面的基类
 */
public abstract class ManifestBaseDetailActivity extends BaseActivity {


    protected LayoutInflater inflater;
    protected LinearLayout detailInfoLayout;
    protected LinearLayout bottomLayout;

    protected View contentView;

    /**
     * Stored in pixels, converted from 10dp and 5dp in initWidget.
     */
    private int horizontalMargin;
    private int verticalMargin;
    private int textColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(mContext);
        // Kept in a field so subclasses can reach the inflated root view.
        contentView = inflater.inflate(R2.LayoutRes.activity_manifest_base_detail, null);
        setContentView(contentView);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        detailInfoLayout = (LinearLayout) findViewById(R2.IdRes2.base_detail_info_ly);
        bottomLayout = (LinearLayout) findViewById(R2.IdRes2.base_detail_bottom_ly);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        horizontalMargin = DensityUtils.dpToPx(mContext, 10);
        verticalMargin = DensityUtils.dpToPx(mContext, 5);
        textColor = ContextCompat.getColor(mContext, R2.ColorRes.font_main_60);
    }

    protected void addInfoRow(String value) {
        // The first row also gets a top margin. Later rows get only a bottom margin, so every row
        // is separated by one verticalMargin (5dp).
        boolean isFirst = detailInfoLayout.getChildCount() == 0;
        TextView textView = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (isFirst) {
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        } else {
            params.setMargins(horizontalMargin, 0, horizontalMargin, verticalMargin);
        }
        textView.setLayoutParams(params);
        textView.setSingleLine(true);
        textView.setTextColor(textColor);
        // setTextSize with a plain number uses scaled pixels, so 13 follows the user's font scale.
        textView.setTextSize(13);
        textView.setText(value);
        detailInfoLayout.addView(textView);
    }
}
