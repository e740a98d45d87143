/*
 * Shows whether the restaurant is currently open for orders and lets the user switch between open
 * and stopped. On creation the layout is bound, the state is queried through shopPresenter, and
 * the answer arrives in showOrderResult, which updates the labels and remembers the state in
 * operating. A button click shows a loading dialog and asks bookPresenter for the opposite state.
 * The outcome comes back through setEmpty, which closes the dialog and leaves the screen on
 * success.
 */
package com.melvaren.app.ui.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.common.AppResources;
import com.melvaren.app.presenter.takeout.IBookPresenter;
import com.melvaren.app.presenter.takeout.IShopOperatePresenter;
import com.melvaren.app.view.takeout.OrderResultView;
import com.melvaren.app.view.takeout.TakeoutStateView;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;

/**
 * 餐厅营业状态设置界面
 */
public class BookOperateActivity extends BaseActivity implements View.OnClickListener, TakeoutStateView,
        OrderResultView {

    private IShopOperatePresenter shopPresenter;
    private IBookPresenter bookPresenter;
    private Dialog loadingDialog;

    private TextView statusTitleView;
    private TextView descView;
    private Button changeButton;

    /**
     * Last open state reported by a successful query; the button uses it to pick the opposite
     * state to request. It stays false until a query succeeds.
     */
    private boolean operating;

    /**
     * 打开营业状态页面
     *
     * @param context 用于启动页面的上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BookOperateActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void setBusy(boolean isBusy) {

    }

    @Override
    public void showOrderResult(boolean success, boolean operating, String open) {
        // On a failed query the labels and the operating flag are left untouched.
        if(!success) {
            ToastUtils.showShortToast(mContext, "数据查询失败");
        } else {
            // Store the state before changing the texts so the next click requests the opposite of
            // what is shown.
            this.operating = operating;
            if(operating) {
                statusTitleView.setText("营业中");
                statusTitleView.setTextColor(ContextCompat.getColor(mContext, AppResources.color.font_orange));
                descView.setText("当前餐厅处于设置的营业时间内,正常接受新订单");
                changeButton.setText("停止营业");
            } else {
                statusTitleView.setText("已停止营业");
                statusTitleView.setTextColor(ContextCompat.getColor(mContext, AppResources.color.font_main));
                descView.setText("当前餐厅停止提供服务,不接受任何订单,手动恢复营业后可正常接受新订单");
                changeButton.setText("恢复营业");
            }
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {

    }

    @Override
    public void setOrderLoading(boolean isLoadingOrder) {

    }

    @Override
    public void setEmpty(boolean isEmpty) {
        // Result of the operate request started in onClick. True is treated as success and closes
        // the screen; false keeps the screen open so the user can retry.
        DialogUtils.dismissDialog(loadingDialog);
        if(isEmpty) {
            ToastUtils.showShortToast(mContext, "设置成功");
            finish();
        } else {
            ToastUtils.showShortToast(mContext, "设置失败");
        }
    }

    @Override
    public void setError(boolean error) {

    }

    @Override
    protected void findWidget() {
        super.findWidget();
        statusTitleView = (TextView) findViewById(AppResources.IdRes.status_title_tv);
        descView = (TextView) findViewById(AppResources.IdRes.desc1_tv);
        changeButton = (Button) findViewById(AppResources.IdRes.change_bt);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("营业状态");

        // The answer arrives asynchronously in showOrderResult.
        shopPresenter.queryOperateState();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == AppResources.IdRes.change_bt){
            // The dialog is kept so setEmpty can dismiss it when the result arrives.
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "更新中");
            // Requests the opposite state: open sends false (stop), stopped sends true (resume).
            if(operating) {
                bookPresenter.operate(false);
            } else {
                bookPresenter.operate(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_book_operate);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        changeButton.setOnClickListener(this);
    }
}
