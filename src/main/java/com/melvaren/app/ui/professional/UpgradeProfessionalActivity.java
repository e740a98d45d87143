/*
 * Shows the professional edition page: a list filled by ProfessionalAdapter, with a header view
 * holding two buttons. One button dials a fixed phone number and the other opens
 * UpgradeWebViewActivity to buy the service. The page also registers for the local
 * "action.activateBossRoleFinished" broadcast and finishes when it arrives, so it does not stay on
 * the back stack once the purchase and activation flow ends.
 */
package com.melvaren.app.ui.professional;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.resources.common.R;
import com.melvaren.app.ui.professional.adapter.ProfessionalAdapter;
import com.melvaren.lib.common.io.IntentUtils;
import com.melvaren.lib.common.io.ToastUtils;

import java.util.Set;

/**
 * 专业版页面
 */
public class UpgradeProfessionalActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, UpgradeProfessionalActivity.class);
        context.startActivity(intent);
    }

    private ListView contentList;
    private View headView;
    private Button phoneConsultationBtn;
    private Button purchaseServiceBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_professional);

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        this.contentList = (ListView) findViewById(R.id.professional_content_lv);
        // Inflated with contentList as parent only to get list layout params; attachToRoot is
        // false because addHeaderView attaches it later.
        this.headView = LayoutInflater.from(this).inflate(R.layout.upgrade_professional_head_view, contentList, false);

        // The buttons are looked up in the header view, not the activity layout, because they live
        // only in the inflated header.
        this.phoneConsultationBtn = (Button) headView.findViewById(R.id.phone_consultation_btn);
        this.purchaseServiceBtn = (Button) headView.findViewById(R.id.purchase_service_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("专业版");

        // The header is added before setAdapter; older Android versions throw if addHeaderView
        // comes after an adapter is set.
        this.contentList.addHeaderView(headView);
        ProfessionalAdapter adapter = new ProfessionalAdapter(this);
        this.contentList.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        super.setListener();
        this.phoneConsultationBtn.setOnClickListener(this);
        this.purchaseServiceBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.phone_consultation_btn) {
            // startActivity throws when no app can handle the dial intent; every exception is
            // caught here and reported with a long toast.
            try {
                Intent intent = IntentUtils.createDialIntent("4000000000");
                startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showLongToast(this, "启动拨号器失败");
            }
        } else if (id == R.id.purchase_service_btn) {
            UpgradeWebViewActivity.start(this);
        }
    }

    @Override
    public Set<String> registerLocalReceivers() {
        // Adds to the set from the base class so its receivers stay registered alongside this
        // action.
        Set<String> receivers = super.registerLocalReceivers();
        receivers.add("action.activateBossRoleFinished");
        return receivers;
    }

    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // The action is sent by ActivateBossRoleActivity.onDestroy and by
        // UpgradeWebViewActivity.onPaySuccess, so this page closes at the end of either path.
        if ("action.activateBossRoleFinished".equals(intent.getAction())) {
            finish();
        }
    }
}
