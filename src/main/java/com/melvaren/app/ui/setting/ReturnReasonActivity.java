/*
 * Screen for editing the list of return-order reasons. On creation it asks the presenter for the
 * stored reasons and shows them through ReasonAdapter, with a footer row that adds a blank entry.
 * Picking the save menu item sends the edited list back. The presenter answers through the
 * NamesView callbacks: showNames fills the list and showResult reports the save.
 */
package com.melvaren.app.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.NamesView;
import com.melvaren.app.common.res.R;
import com.melvaren.app.presenter.IReturnReasonPresenter;
import com.melvaren.app.ui.setting.adapter.ReasonAdapter;
import com.melvaren.lib.common.io.ToastUtils;

import java.util.Arrays;
import java.util.List;

public class ReturnReasonActivity extends BaseActivity implements View.OnClickListener, NamesView {

    protected IReturnReasonPresenter presenter;

    /**
     * Launches this screen from any context; no extras are passed.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ReturnReasonActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shows the presenter's message either way, but closes the screen only when the save
     * succeeded, so a failed save keeps the user's edits on screen.
     */
    @Override
    public void showResult(boolean ok, String reason) {
        ToastUtils.showShortToast(mContext, reason);
        if (ok) {
            finish();
        }
    }

    @Override
    public void showNames(String[] names) {
        // The first result builds the adapter and attaches the footer before setAdapter, which
        // ListView on older platform versions requires; later results only replace the adapter's
        // data.
        if (adapter == null) {
            adapter = new ReasonAdapter(mContext, Arrays.asList(names));
            reasonListView.addFooterView(footerView);
            reasonListView.setAdapter(adapter);
        } else {
            adapter.setReasons(Arrays.asList(names));
        }
    }

    private ListView reasonListView;
    private View footerView;
    private TextView addDescView;
    private ReasonAdapter adapter;

    @Override
    protected void findWidget() {
        super.findWidget();
        reasonListView = (ListView) findViewById(R.id.reason_list_lv);
        footerView = LayoutInflater.from(this).inflate(R.layout.activity_edit_sku_footer, reasonListView, false);
        addDescView = (TextView) footerView.findViewById(R.id.add_desc_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("退单设置");
        addDescView.setText("添加退单原因");
    }

    @Override
    protected void setListener() {
        super.setListener();
        footerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_sku_add_property) {
            adapter.addEmptyReason();
        }
    }

    /**
     * findWidget, initWidget and setListener run in this order because each uses views found by
     * the step before; the query comes last so its reply reaches a list that is already set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_reason);
        findWidget();
        initWidget();
        setListener();
        presenter.queryReturnReason();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // getReasons drops blank rows, so rows added through the footer but left empty are not
        // saved.
        if (itemId == R.id.menu_item_save) {
            List<String> reasons = adapter.getReasons();
            presenter.addOrUpdateReason(reasons.toArray(new String[reasons.size()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
