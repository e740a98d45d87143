/*
 * Shows one store member's details and lets the user change remarks, role, salary type, commission
 * rate and salary, or delete the member or quit the store. onCreate reads the user id extra, binds
 * views, wires listeners and asks bookMemberPresenter to load the member. showMemberRole then
 * fills the screen and records roleIndex and salaryType, which the two wheel pickers start from.
 * Text edits go through EditActivity and come back in onActivityResult by request code, while
 * wheel choices are handled in setListener. Delete and quit go through a confirmation dialog and a
 * blocking loading dialog that the result callbacks undo.
 */
package com.melvaren.app.ui.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.StatusView;
import com.melvaren.app.callback.member.MemberEditView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.res.main.AppResources;
import com.melvaren.app.res.main.AppResources.IdRes2;
import com.melvaren.app.res.main.AppResources.LayoutRes;
import com.melvaren.app.res.main.AppResources.StringRes;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.presenter.IQuitStorePresenter;
import com.melvaren.app.presenter.bookmember.IBookMemberDetailPresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.WheelSelectView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 描述:成员界面。
 */
public class MemberActivity extends BaseActivity implements View.OnClickListener, StatusView, MemberEditView {

    /**
     * Indexed by salaryType: index 0 pairs with salaryType 0, where the rate row is hidden, and
     * index 1 with salaryType 1, where it is shown.
     */
    private static final String[] salaryTypes = new String[]{"固定工资", "销售提成"};
    /**
     * Role choices when DeviceTypeChecker.isTypeOne() is true; the role listener maps each name to
     * a fixed UUID by string comparison.
     */
    private static final String[] allRoleNames = new String[]{"店长", "店员", "股东", "主管", "收银员", "服务员", "咨客", "财务", "库管"};
    /**
     * Shorter role list used otherwise; every name in it also appears in allRoleNames and has a
     * mapping in the role listener.
     */
    private static final String[] storeRoleNames = new String[]{"店长", "店员", "股东", "主管", "财务", "库管"};

    private TextView userIdView;
    private LinearLayout remarksLayout;
    private TextView remarksView;
    private LinearLayout roleLayout;
    private TextView roleView;
    private TextView phoneView;
    private Button deleteButton;

    private WheelSelectView roleWheelView;
    /**
     * Set to allRoleNames or storeRoleNames in showMemberRole and null until then, so the role
     * wheel listener depends on showMemberRole having run.
     */
    private String[] currentRoleNames;
    /**
     * Position of the member's role in currentRoleNames, or 0 when the name is not in the list; it
     * preselects the wheel and lets a same-role pick be ignored.
     */
    private int roleIndex;

    private View deleteLineView;
    private LinearLayout commissionLayout;
    private TextView commissionView;
    private LinearLayout commissionRateLayout;
    private TextView commissionRateView;
    private LinearLayout salaryLayout;
    private MoneyTextView salaryView;

    private View dividerView;

    private WheelSelectView salaryWheelView;
    /**
     * 0 when the member has no commission rate and 1 otherwise; it also serves as the index into
     * salaryTypes and the salary wheel.
     */
    private int salaryType;


    protected IQuitStorePresenter quitStorePresenter;
    protected IBookMemberDetailPresenter bookMemberPresenter;

    /**
     * Label put on deleteButton when the user may quit; onClick compares the button text with it
     * to pick quit over delete.
     */
    private final String quitText = "退店";
    /**
     * Loading dialog shown while a delete or quit request runs; it is null when none is showing.
     */
    private Dialog progressDialog = null;

    /**
     * Starts the screen without a result; the user id goes under the key onCreate reads, and an
     * empty id makes onCreate finish at once.
     */
    public static void startMemberActivity(Activity activity, String userId) {
        Bundle arguments = new Bundle();
        Intent intent = new Intent(activity, MemberActivity.class);
        arguments.putString("extra.userId", userId);
        intent.putExtras(arguments);
        activity.startActivity(intent);
    }

    /**
     * Like startMemberActivity, but the caller receives the result set by setEnabled or
     * showSaveResult under actionId.
     */
    public static void startMemberActivityForResult(Activity activity, String userId, int actionId) {
        Bundle arguments = new Bundle();
        Intent intent = new Intent(activity, MemberActivity.class);
        arguments.putString("extra.userId", userId);
        intent.putExtras(arguments);
        activity.startActivityForResult(intent, actionId);
    }

    public MemberActivity() {

    }

    /**
     * Title falls back from remarks to nickname to user id; e.g. empty remarks and nickname "abc"
     * give "abc".
     */
    private void showMemberTitle(BookMember member) {
        String remarks = member.getRemarks();
        if (TextUtils.isEmpty(remarks)) {
            remarks = member.getNickname();
            if (TextUtils.isEmpty(remarks)) {
                remarks = member.getUserId();
            }
        }
        mTitleTv.setText(remarks);
    }

    @Override
    public void showMemberRole(BookMember member, Role role, boolean canEditRemarks, boolean canDeleteMember, boolean canQuitMember) {
        //显示成员昵称
        showMemberTitle(member);

        //显示信息
        userIdView.setText(member.getUserId());
        remarksView.setText(member.getRemarks());
        String roleName = "";
        String roleUUID = "";
        // A null role leaves both name and UUID empty, so no role is shown and none of the UUID
        // checks below match.
        if (role != null) {
            roleName = role.roleName;
            roleUUID = role.roleUUID;
        }
        roleView.setText(roleName);


        // One fixed UUID gets its own background, and three others mark the view selected; the
        // role listener selects the view for the same three roles.
        if ("10A2AC84-F430-11E6-A00D-33E1647AF413".equals(roleUUID)) {
            roleView.setBackgroundResource(AppResources.DrawableRes2.bg_boss_role_rect_shape);
        } else {
            boolean selected = "05A7D86A-99B7-11E5-A26A-6D60D60F6875".equals(roleUUID) || "58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(roleUUID) || "4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF".equals(roleUUID);
            roleView.setSelected(selected);
        }

        // The device type decides which role list the wheel offers.
        if (DeviceTypeChecker.isTypeOne()) {
            currentRoleNames = allRoleNames;
        } else {
            currentRoleNames = storeRoleNames;
        }

        roleWheelView.setData("请选择角色", currentRoleNames);
        List<String> list = Arrays.asList(currentRoleNames);
        // The wheel position comes from the displayed name; e.g. with storeRoleNames the name 主管
        // gives index 3, and a name missing from the list falls back to 0.
        if (list.contains(roleView.getText().toString())) {
            roleIndex = list.indexOf(roleView.getText().toString());
        } else {
            roleIndex = 0;
        }

        phoneView.setText(member.getPhone());


        //可修改备注
        if (canEditRemarks) {
            // Without this listener the remarks row does not respond; nothing here removes it, so
            // a later call with false keeps an earlier listener.
            remarksLayout.setOnClickListener(this);
        }

        //控制删除按钮是否显示
        if (canDeleteMember) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            // Hiding the button also hides the separator line; the quit branch below can show the
            // button again but leaves the line hidden.
            deleteButton.setVisibility(View.GONE);
            deleteLineView.setVisibility(View.GONE);
        }
        //是否显示退店按钮
        if (canQuitMember) {
            // Quit takes precedence: the button reappears even when deleting is not allowed, and
            // its text becomes quitText, which onClick checks.
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setText(quitText);
        }

        //设置提成
        salaryWheelView.setData("请选择工资类型", salaryTypes);
        // Any nonzero rate means commission pay; e.g. rate 15 gives salaryType 1, text "15%" and
        // the second salaryTypes label, while 0 gives salaryType 0 and an empty rate.
        if (member.commissionRate != 0) {
            salaryType = 1;
            commissionRateView.setText(member.commissionRate + "%");
        } else {
            salaryType = 0;
            commissionRateView.setText("");
        }

        // Must come after salaryType is set, since it reads that field to show or hide the rate
        // row.
        updateCommissionVisibility();
        commissionView.setText(salaryTypes[salaryType]);

        // Locale.ENGLISH keeps a dot as the decimal separator on any device locale; e.g. 3500
        // becomes "3500.00".
        salaryView.setText(String.format(Locale.ENGLISH, "%.2f", member.salary));
    }

    @Override
    public void setEnabled(boolean able) {
        // Only records the activity result for a caller that started this screen for a result; the
        // views stay as they are.
        if (able) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void showSaveResult(boolean enable, String desc) {
        // Undoes the loading dialog and disabled button set before the delete request, then shows
        // desc; success closes the screen with RESULT_OK, failure keeps it open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        deleteButton.setEnabled(true);
        ToastUtils.showShortToast(mContext, desc);
        if (enable) {
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
        }
    }


    @Override
    public void showQuitStoreResult(boolean success, String desc) {
        // On success the dialog's only button restarts the app through the presenter; on failure
        // the button is enabled again so the user can retry.
        DialogUtils.dismissDialog(progressDialog);
        if (success) {
            DialogUtils.showDialogWithButtonListener(mContext, "", "退店成功,请重新打开应用", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitStorePresenter.restartApp();
                }
            });
        } else {
            deleteButton.setEnabled(true);
            ToastUtils.showShortToast(mContext, desc);
        }
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        userIdView = ((TextView) findViewById(IdRes2.activity_member_user_id_tv));
        remarksLayout = ((LinearLayout) findViewById(IdRes2.activity_member_remarks_ly));
        remarksView = ((TextView) findViewById(IdRes2.activity_member_remarks_tv));

        roleLayout = ((LinearLayout) findViewById(IdRes2.activity_member_role_ll));
        roleWheelView = ((WheelSelectView) findViewById(IdRes2.attribute_role_wsv));
        salaryWheelView = ((WheelSelectView) findViewById(IdRes2.attribute_salary_wsv));
        roleView = ((TextView) findViewById(IdRes2.activity_member_role_tv));
        phoneView = ((TextView) findViewById(IdRes2.activity_member_phone_tv));

        deleteButton = ((Button) findViewById(IdRes2.member_delete_btn));
        deleteLineView = findViewById(IdRes2.member_delete_line_view);

        commissionLayout = ((LinearLayout) findViewById(IdRes2.activity_member_commission_ll));
        commissionView = (TextView) findViewById(IdRes2.activity_member_commission_tv);
        commissionRateLayout = ((LinearLayout) findViewById(IdRes2.activity_member_commission_rate_ll));
        commissionRateView = ((TextView) findViewById(IdRes2.activity_member_commission_rate_tv));
        salaryLayout = ((LinearLayout) findViewById(IdRes2.activity_member_salary_ll));
        salaryView = ((MoneyTextView) findViewById(IdRes2.activity_member_salary_tv));

        dividerView = findViewById(IdRes2.activity_member_divider);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the EditActivity.start calls: 0 is remarks, 2 commission rate and 3
        // salary, while 1 is handled as phone. The view changes before the presenter is told.
        if (resultCode == RESULT_OK) {
            String result = data.getStringExtra("extra.result");
            if (requestCode == 0) {
                remarksView.setText(result);
                bookMemberPresenter.updateRemark(result);
            } else if (requestCode == 1) {
                phoneView.setText(result);
                bookMemberPresenter.updatePhone(result);
            } else if (requestCode == 2) {
                // The rate must parse as an int: "12" shows "12%" and is sent, while "12.5" or an
                // empty string throws and is dropped with no view change.
                try {
                    int rate = Integer.parseInt(result);
                    commissionRateView.setText(result + "%");
                    bookMemberPresenter.updateCommission(rate);
                } catch (NumberFormatException ignored) {

                }
            } else if (requestCode == 3) {
                try {
                    // A value that does not parse as a double is dropped the same way.
                    double salary = Double.parseDouble(result);
                    salaryView.setAmount(salary);
                    bookMemberPresenter.updateSalary(salary);
                } catch (NumberFormatException ignored) {

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open wheel picker is closed first, so back leaves the screen only when neither picker
        // is showing.
        if (roleWheelView.isShown()) {
            roleWheelView.setVisibility(View.GONE);
            return;
        } else if (salaryWheelView.isShown()) {
            salaryWheelView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes2.member_delete_btn) {
            // The button text, not a flag, chooses between delete and quit, so it must equal
            // quitText exactly for the quit path.
            String buttonText = deleteButton.getText().toString();

            String title = "删除店员";
            // The delete message embeds the current title, which is the name chosen by
            // showMemberTitle.
            String desc = String.format("删除后,店员【%s】将无法继续查看或操作此店铺数据", mTitleTv.getText().toString());
            if (quitText.equals(buttonText)) {
                title = "退出当前店铺";
                desc = "退店后您将无法继续查看或操作此店铺数据.";
            }
            final String finalButtonText = buttonText;
            DialogUtils.showTwoButtonDialog(mContext, title, desc, "取消", buttonText, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The non-cancelable loading dialog and the disabled button block a second
                    // request. showSaveResult and showQuitStoreResult undo them.
                    progressDialog = LoadingDialogHelper.showLoadingDialog(mContext);
                    progressDialog.setCancelable(false);
                    deleteButton.setEnabled(false);
                    if (quitText.equals(finalButtonText)) {
                        quitStorePresenter.quitThisAccountBook();
                    } else {
                        bookMemberPresenter.removeThisBookMember();
                    }
                }
            });
        } else if (id == IdRes2.activity_member_remarks_ly) {
            // Request code 0 returns to onActivityResult as a remarks update.
            EditActivity.start(this, 0, remarksView.getText().toString(), getString(StringRes.memo), true);
        } else if (id == IdRes2.activity_member_role_ll) {
            // The role wheel opens only with permission 34 and when the shown role name is not 老板;
            // both checks read the current display state.
            if (!RolePermissions.hasPermission(34)) {
                ToastUtils.showShortToast(this, "你暂无修改角色权限");
                return;
            }
            if ("老板".equalsIgnoreCase(roleView.getText().toString())) {
                ToastUtils.showShortToast(this, "该成员为老板，角色不能修改");
                return;
            }
            roleWheelView.show();
            // Preselects the member's role, so completing without moving the wheel changes
            // nothing.
            roleWheelView.setCurrentItem(roleIndex);
        } else if (id == IdRes2.activity_member_commission_ll) {
            salaryWheelView.show();
            // Preselects the current salary type in the same way.
            salaryWheelView.setCurrentItem(salaryType);
        } else if (id == IdRes2.activity_member_salary_ll) {
            double tempSalary = salaryView.getAmount();
            String value = "";
            // A zero salary opens the editor empty instead of "0.00"; e.g. 2500 is passed as
            // "2500.00".
            if (tempSalary != 0.0) {
                value = String.format(Locale.ENGLISH, "%.2f", tempSalary);
            }
            EditActivity.start(this, 3, value, getString(StringRes.salary), true);
        } else if (id == IdRes2.activity_member_commission_rate_ll) {
            // Strips the % suffix added in showMemberRole and onActivityResult, so "15%" is edited
            // as "15"; request code 2 sends the answer back as a rate.
            String commission = commissionRateView.getText().toString().replaceAll("%", "");
            EditActivity.start(this, 2, commission, getString(StringRes.commission), true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findWidget looks up views.
        setContentView(LayoutRes.activity_member);

        String userId = getIntent().getStringExtra("extra.userId");
        // Without a user id there is nothing to load, so the screen shows a toast and closes
        // without binding views.
        if (TextUtils.isEmpty(userId)) {
            ToastUtils.showShortToast(mContext, "参数错误");
            finish();
        } else {
            // Binding comes before listener setup, and both come before loading, because
            // setListener and the view callbacks write into these fields.
            findWidget();
            initWidget();
            setListener();

            bookMemberPresenter.loadBookMember(userId);
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The remarks row is not wired here; showMemberRole adds it only when editing remarks is
        // allowed.
        deleteButton.setOnClickListener(this);
        roleLayout.setOnClickListener(this);
        commissionLayout.setOnClickListener(this);
        salaryLayout.setOnClickListener(this);
        commissionRateLayout.setOnClickListener(this);

        roleWheelView.setOnCompleteClickedListener(new WheelSelectView.OnCompleteClickListener() {
            @Override
            public void onComplete(final int index, final String newSelection) {
                // Picking the current role does nothing; otherwise a confirmation dialog appears,
                // and only its listener commits roleIndex, the text and the presenter update.
                if (index != roleIndex) {
                    String desc = "是否修改为【" + newSelection + "】";
                    DialogUtils.showTwoButtonDialog(mContext, "请确认修改", desc, "是", "否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            roleIndex = index;
                            String roleName = currentRoleNames[index];
                            roleView.setText(roleName);
                            // Each role name maps to a fixed role UUID sent to the presenter; the
                            // first three names select the view, matching the UUID check in
                            // showMemberRole, and the rest clear it.
                            if ("店长".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("05A7D86A-99B7-11E5-A26A-6D60D60F6875");
                                roleView.setSelected(true);
                            } else if ("股东".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("4C30E94E-8E3D-11E7-AFB8-C3B2A62AC8DF");
                                roleView.setSelected(true);
                            } else if ("主管".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("58EEFC5C-8E3D-11E7-AFB8-C3B2A62AC8DF");
                                roleView.setSelected(true);
                            } else if ("店员".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("05AC9D96-99B7-11E5-A26A-6D60D60F6875");
                                roleView.setSelected(false);
                            } else if ("收银员".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("ED4FCFE6-C9B3-11E7-9F1A-676EF5535781");
                                roleView.setSelected(false);
                            } else if ("服务员".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("F67F4A6A-C9B3-11E7-9F1A-676EF5535781");
                                roleView.setSelected(false);
                            } else if ("财务".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("FB2A29C2-C9B3-11E7-9F1A-676EF5535781");
                                roleView.setSelected(false);
                            } else if ("库管".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("FF9FACAC-C9B3-11E7-9F1A-676EF5535781");
                                roleView.setSelected(false);
                            } else if ("咨客".equalsIgnoreCase(roleName)) {
                                bookMemberPresenter.updateRole("05E8639C-C9B4-11E7-9F1A-676EF5535781");
                                roleView.setSelected(false);
                            } else {
                                roleView.setBackgroundResource(AppResources.DrawableRes2.bg_boss_role_rect_shape);
                            }
                        }
                    }, null);
                }
            }
        });

        salaryWheelView.setOnCompleteClickedListener(new WheelSelectView.OnCompleteClickListener() {
            @Override
            public void onComplete(int index, String newSelection) {
                // The wheel index becomes salaryType directly, so the wheel order must match
                // salaryTypes.
                salaryType = index;
                commissionView.setText(newSelection);
                updateCommissionVisibility();
                // Switching to type 0 sends a rate of 0 to the presenter; switching to type 1
                // sends nothing until a rate is entered through the rate row.
                if (salaryType == 0) {
                    bookMemberPresenter.updateCommission(0);
                }
            }
        });
    }

    /**
     * Shows the rate row and its divider only for salaryType 1; callers set salaryType first.
     */
    private void updateCommissionVisibility() {
        if (salaryType == 0) {
            commissionRateLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            commissionRateLayout.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        }
    }
}
