/*
 * Shows one member's sales, commission and order count for a date range, plus the manifests behind
 * them. start puts the member report and the range into the intent. onCreate reads them back and
 * parses the member's userId to a long, closing with a toast if either step fails. It then binds
 * and fills the widgets and asks the presenter for manifests, which return through showManifests.
 * Tapping a manifest opens its detail screen.
 */
package com.melvaren.app.ui.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.ManifestArrayView;
import com.melvaren.app.common.res.AppResources;
import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.presenter.IMemberDetailPresenter;
import com.melvaren.app.ui.analysis.adapter.ManifestAdapter;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.BookMemberReport;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.Arrays;
import java.util.Locale;

/**
 * 店员详情.
 */
public class AnalysisMemberDetailActivity extends BaseActivity implements ManifestArrayView {

    protected IMemberDetailPresenter presenter;

    private ImageView iconIv;
    private TextView nameTv;
    private TextView roleTv;

    private TextView amountTv;
    private TextView commissionTv;
    private TextView orderCountTv;

    private ListView manifestListView;
    private ManifestAdapter manifestAdapter;

    private Dialog loadingDialog;

    private BookMemberReport memberReport;
    private BookMember member;

    /**
     * These extra keys must match the ones read back in onCreate.
     */
    public static void start(Context context, BookMemberReport bookMemberReport, long startDate, long endDate) {

        Intent intent = new Intent(context, AnalysisMemberDetailActivity.class);
        intent.putExtra("extraBookMember", bookMemberReport);
        intent.putExtra("extraStartDate", startDate);
        intent.putExtra("extraEndDate", endDate);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_analysis_member_detail);

        memberReport = getIntent().getParcelableExtra("extraBookMember");
        // A missing date extra defaults to 0.
        long startDate = getIntent().getLongExtra("extraStartDate", 0L);
        long endDate = getIntent().getLongExtra("extraEndDate", 0L);

        // The screen closes before any widget lookup, so initWidget never sees a null report.
        if (memberReport == null) {
            ToastUtils.showShortToast(mContext, "店员信息错误");
            finish();
            return;
        }

        member = memberReport.bookMember;
        long userId;
        try {
            // userId is held as a string; any parse failure, such as a non-numeric or null value,
            // closes the screen.
            userId = Long.parseLong(member.userId);
        } catch (Exception e) {
            ToastUtils.showShortToast(mContext, "店员信息错误");
            finish();
            return;
        }

        // 初始化控件
        findWidget();
        // initWidget reads member and memberReport, so it must run after the checks above have set
        // them.
        initWidget();
        setListener();

        // Dismissed in showManifests once the presenter returns the list.
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext);
        presenter.loadMemberDetailManifest(startDate, endDate, userId);
    }


    @Override
    protected void findWidget() {
        super.findWidget();

        iconIv = (ImageView) findViewById(AppResources.IdRes.member_detail_icon_iv);
        nameTv = (TextView) findViewById(AppResources.IdRes.member_detail_name_tv);
        roleTv = (TextView) findViewById(AppResources.IdRes.member_detail_role_tv);
        amountTv = (TextView) findViewById(AppResources.IdRes.member_detail_amount_tv);
        commissionTv = (TextView) findViewById(AppResources.IdRes.member_detail_commission_tv);
        orderCountTv = (TextView) findViewById(AppResources.IdRes.member_detail_count_tv);
        manifestListView = (ListView) findViewById(AppResources.IdRes.member_detail_manifest_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("店员详情");

        // A result of 0 falls back to the default avatar; any other value is used directly as an
        // image resource.
        int imageRotation = AvatarUtils.getImageRotation(mContext, member.avatarUrl);
        if (imageRotation == 0) {
            iconIv.setImageResource(AppResources.DrawableRes.avatar_default);
        } else {
            iconIv.setImageResource(imageRotation);
        }
        nameTv.setText(member.getDisplayName());
        // The raw roleUUID set here is replaced below by the label chosen for it.
        roleTv.setText(member.roleUUID);

        // Locale.ENGLISH fixes the decimal point, so 1234.5 is shown as "￥1234.50".
        amountTv.setText(String.format(Locale.ENGLISH, "￥%.2f", memberReport.saleAmount));
        commissionTv.setText(String.format(Locale.ENGLISH, "￥%.2f", memberReport.commissionAmount));
        orderCountTv.setText(String.valueOf(memberReport.orderCount));

        // roleUUID 和角色对应关系
        if ("10A2AC84-F430-11E6-A00D-33E1647AF413".equals(member.roleUUID)) {
            roleTv.setText("老板");
        } else if ("05A7D86A-99B7-11E5-A26A-6D60D60F6875".equals(member.roleUUID)) {
            roleTv.setText("店长");
        } else if ("4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(member.roleUUID)) {
            roleTv.setText("股东");
        } else if ("58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(member.roleUUID)) {
            roleTv.setText("主管");
        } else {
            // Any identifier not matched above, including null, falls back to the 店员 label.
            roleTv.setText("店员");
        }

    }

    @Override
    protected void setListener() {
        super.setListener();
        manifestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's manifests, and the detail screen needs both the
                // id and the type.
                Manifest manifest = manifestAdapter.getManifest(position);
                ManifestDetailActivity.start(mContext, manifest.getId(), manifest.getType());
            }
        });
    }


    @Override
    public void showManifests(Manifest[] manifests) {
        loadingDialog.dismiss();
        // The adapter is created only on the first call; later calls leave the list as it is.
        if (manifestAdapter == null) {
            manifestAdapter = new ManifestAdapter(mContext, Arrays.asList(manifests), false);
            manifestListView.setAdapter(manifestAdapter);
        }
    }

}
