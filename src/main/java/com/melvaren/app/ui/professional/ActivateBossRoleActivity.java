/*
 * Shows a screen with one button that activates the boss role through ActivatePresenter. Whenever
 * this activity is destroyed, it sends the local broadcast "action.activateBossRoleFinished".
 * UpgradeProfessionalActivity and UpgradeWebViewActivity listen for that broadcast and close
 * themselves when it arrives.
 */
package com.melvaren.app.ui.professional;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.resources.common.R;

public class ActivateBossRoleActivity extends BaseActivity implements View.OnClickListener, BaseView {

    private Button activateBtn;

    ActivatePresenter presenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, ActivateBossRoleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_boss_role);

        // These run after setContentView so findWidget can find the button in the inflated layout;
        // setListener then uses the field that findWidget filled.
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        activateBtn = (Button) findViewById(R.id.activate_boss_role_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // mTitleTv and mToolbar are inherited from BaseActivity; the close icon replaces the
        // toolbar's navigation icon.
        mTitleTv.setText("激活新角色");
        mToolbar.setNavigationIcon(R.drawable.icon_close);
    }

    @Override
    protected void setListener() {
        super.setListener();

        activateBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.activate_boss_role_btn) {
            presenter.active();
        }
    }

    @Override
    protected void onDestroy() {

        // Sent from onDestroy rather than after activation, so listeners close whether the role
        // was activated or the screen was simply left.
        Intent intent = new Intent("action.activateBossRoleFinished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onDestroy();
    }
}
