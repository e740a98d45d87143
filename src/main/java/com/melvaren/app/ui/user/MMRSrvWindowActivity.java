/*
 * Lists service windows from a presenter in a grid and opens the tapped one's link in a web view.
 * initWidget installs the adapter, shows a loading dialog and requests the list. showServerWindows
 * dismisses the dialog and either shows the error in a toast or swaps in the new list. The adapter
 * and the click handler both read the activity's windows field directly, so replacing that field
 * and calling notifyDataSetChanged redraws the grid, and positions stay in step with clicks.
 */
package com.melvaren.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.presenter.IMMRSrvWindowPresenter;
import com.melvaren.app.res.common.AppResources.DrawableRes;
import com.melvaren.app.res.common.AppResources.IdRes;
import com.melvaren.app.res.common.AppResources.LayoutRes;
import com.melvaren.app.res.common.AppResources.StyleRes;
import com.melvaren.app.ui.WebViewActivity;
import com.melvaren.app.callback.ServerWindowView;
import com.melvaren.app.widget.LineGridView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.useragent.bean.MMRSrvWindow;

import java.util.ArrayList;
import java.util.List;

public class MMRSrvWindowActivity extends BaseActivity implements AdapterView.OnItemClickListener, ServerWindowView {

    public static void start(Context context) {
        Intent intent = new Intent(context, MMRSrvWindowActivity.class);
        context.startActivity(intent);
    }

    private IMMRSrvWindowPresenter presenter;
    private LineGridView serviceGrid;
    private ServiceWindowAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Starts empty, so the adapter reports zero items until the first successful load.
     */
    private List<MMRSrvWindow> windows = new ArrayList<>();

    @Override
    protected void findWidget() {
        super.findWidget();
        serviceGrid = (LineGridView) findViewById(IdRes.service_window_gv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("服务窗");

        adapter = new ServiceWindowAdapter(this);
        serviceGrid.setAdapter(adapter);

        // The dialog is created before the request, so the result callback has a dialog to
        // dismiss.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(this, "正在加载");
        presenter.listServiceWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_service_window);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        serviceGrid.setOnItemClickListener(this);
    }

    /**
     * The position indexes windows, the same list the adapter draws. An imageUrl containing "loan"
     * opens the page with the finance theme; any other URL opens by link and title with the true
     * flag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MMRSrvWindow window = windows.get(position);
        if (window.imageUrl.contains("loan")) {
            WebViewActivity.startWithTheme(mContext, StyleRes.AppTheme_Finance, window.serverHref, window.windowName);
        } else {
            WebViewActivity.startWithUrlAndTitle(mContext, window.serverHref, window.windowName, true);
        }
    }

    @Override
    public void showServerWindows(boolean success, String errMsg, ArrayList<MMRSrvWindow> list) {
        DialogUtils.dismissDialog(loadingDialog);
        if (!success) {
            // Only an exactly empty errMsg is replaced by the fixed connection-failure text; any
            // other value is shown as given.
            ToastUtils.showShortToast(this, "".equals(errMsg) ? "服务器连接失败" : errMsg);
        } else {
            // Keeps the passed list itself instead of a copy; later reads by the adapter and
            // clicks go to this list.
            windows = list;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps no data of its own; every method reads the outer windows field when called.
     */
    private class ServiceWindowAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        ServiceWindowAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return windows.size();
        }

        @Override
        public Object getItem(int position) {
            return getWindow(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, since the items carry no id used here.
            return position;
        }

        /**
         * Recycled cells reuse the ViewHolder stored in their tag, so findViewById runs only when
         * a cell is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(LayoutRes.item_service_window_view, parent, false);
                holder = new ViewHolder();
                holder.nameTv = (TextView) convertView.findViewById(IdRes.item_service_name_tv);
                holder.iconIv = (ImageView) convertView.findViewById(IdRes.item_service_icon_iv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MMRSrvWindow window = windows.get(position);
            holder.nameTv.setText(window.windowName);
            holder.iconIv.setImageResource(iconFor(window.imageUrl));

            return convertView;
        }

        public MMRSrvWindow getWindow(int position) {
            return windows.get(position);
        }

        /**
         * Checks substrings in order, and the first match wins: a URL containing both "card" and
         * "loan" gets the card icon. A URL matching none of them falls back to the loan icon.
         */
        private int iconFor(String url) {
            if (url.contains("card")) {
                return DrawableRes.icon_service_window_card;
            }
            if (url.contains("express")) {
                return DrawableRes.icon_service_window_express;
            }
            if (url.contains("loan")) {
                return DrawableRes.icon_service_window_loan;
            }
            if (url.contains("insurance")) {
                return DrawableRes.icon_service_window_insurance;
            }

            return DrawableRes.icon_service_window_loan;
        }

        private class ViewHolder {
            TextView nameTv;
            ImageView iconIv;
        }
    }
}
