/*
 * Collects a feedback type, phone number and message and submits them through feedbackPresenter.
 * onCreate runs findWidget, initWidget and setListener in that order. initWidget restores the last
 * chosen type, prefills the message from an intent extra and asks userPresenter for user info;
 * that info comes back through showUserInfo to fill the phone field. A commit tap validates the
 * input, shows a loading dialog, disables the button and calls the presenter. The outcome arrives
 * in setLoading or dismissLoading, which close that dialog. The type is picked from a drop-down
 * popup whose choice is saved in AppPreferences.
 */
package com.melvaren.app.ui.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.UserInfoView;
import com.melvaren.app.view.status.LoadingView;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.gen.res.R;
import com.melvaren.app.presenter.IUserPresenter;
import com.melvaren.app.presenter.settings.IFeedbackPresenter;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.lib.common.io.PhoneValidator;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, UserInfoView, LoadingView {

    /**
     * 反馈类型显示
     */
    private TextView feedbackTypeTv;
    /**
     * 手机
     */
    private EditText phoneEt;
    /**
     * 反馈内容
     */
    private EditText contentEt;
    /**
     * 发送log选择
     */
    private CheckBox logCheckBox;
    /**
     * 提交反馈
     */
    private Button commitButton;

    /**
     * 反馈类型
     */
    private String[] typeNames;

    /**
     * 是否已经关闭
     */
    private boolean popupDismissed = true;
    /**
     * 选择的反馈类型 默认为第一项
     */
    private int selectedType = 0;
    /**
     * 反馈类型popup
     */
    private PopupWindow typePopup;
    /**
     * 反馈类型listview适配器
     */
    private TypeAdapter typeAdapter;

    /**
     * 数据加载Dialog
     */
    private Dialog loadingDialog;

    /**
     * 设置下拉框图标
     *
     * @param res 图标资源
     */
    private void setTypeIcon(int res) {
        // The drawable is looked up again on every call, so each open or close swaps in a fresh
        // icon instance.
        Drawable drawable = getResources().getDrawable(res);
        // 这一步必须要做,否则不会显示.
        if (drawable != null) {
            // The bounds are the drawable's minimum size, and it is drawn at the right end of the
            // type text.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            feedbackTypeTv.setCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * 启动反馈界面
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        // With no extra, initWidget leaves the message empty and the log checkbox in its layout
        // state.
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    /**
     * 启动反馈界面, 并附带信息.
     *
     * @param context 上下文
     * @param msg     信息
     */
    public static void startWithMessage(Context context, String msg) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        // This key must match the one read back in initWidget.
        intent.putExtra("extra.msg", msg);
        context.startActivity(intent);
    }

    /**
     * Each call inflates a new popup, list and adapter and replaces typePopup and typeAdapter, so
     * nothing from an earlier popup is reused.
     */
    private void showTypePopup(final TextView view) {
        View convertView = View.inflate(this, R.layout.wedget_pop, null);
        // Passing true for focusable lets the popup take touches and keys, and together with
        // outside-touchable and a background it closes on a tap outside.
        typePopup = new PopupWindow(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typePopup.setFocusable(true);
        typePopup.setOutsideTouchable(true);
        // A semi-transparent black background dims the area under the list.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        typePopup.setBackgroundDrawable(dw);
        typePopup.showAsDropDown(view);

        ListView listView = (ListView) convertView.findViewById(R.id.widget_pop_lv);
        typeAdapter = new TypeAdapter(typeNames, this);
        listView.setAdapter(typeAdapter);

        // The adapter marks the current type before the first draw, and invalidating forces the
        // rows to be rebuilt with the check icon.
        typeAdapter.setSelectedPosition(selectedType);
        typeAdapter.notifyDataSetInvalidated();

        // 设置选择
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The list position is the index into typeNames. It is also saved so that the next
            // launch of this screen restores it in initWidget.
            selectedType = position;
            AppPreferences.saveFeedbackProblemSelectPosition(selectedType);
            typeAdapter.setSelectedPosition(selectedType);
            typeAdapter.notifyDataSetInvalidated();
            view.setText(typeNames[position]);
            // Dismissing here fires the dismiss listener below, which resets the arrow icon.
            if (typePopup.isShowing()) {
                typePopup.dismiss();
            }
        });

        // 关闭popup
        typePopup.setOnDismissListener(() -> {
            // Runs on every kind of dismissal (item pick, outside tap, back key), so the icon and
            // flag always return to the closed state.
            setTypeIcon(R.drawable.sp_close);
            popupDismissed = true;
        });

    }

    @Override
    public void showUserInfo(UserInfo userInfo) {
        // Only prefills the field; the user can still edit the number before it is validated on
        // commit.
        phoneEt.setText(userInfo.getPhone());
    }

    @Override
    public void setLoading(boolean isSuccess) {
        // On success the screen closes. On failure the commit button, disabled in onClick, is
        // enabled again so the user can retry.
        DialogUtils.dismissDialog(loadingDialog);
        if (isSuccess) {
            ToastUtils.showShortToast(mContext, "反馈成功");
            finish();
        } else {
            commitButton.setEnabled(true);
            ToastUtils.showShortToast(mContext, "反馈失败");
        }
    }

    @Override
    public void dismissLoading() {
        // Unlike a failed commit, this closes the screen instead of allowing a retry.
        DialogUtils.dismissDialog(loadingDialog);
        ToastUtils.showShortToast(mContext, "请重新登录");
        finish();
    }

    protected IUserPresenter userPresenter;

    protected IFeedbackPresenter feedbackPresenter;

    @Override
    protected void findWidget() {
        super.findWidget();
        // These ids belong to activity_feedback, which onCreate sets before calling this.
        feedbackTypeTv = (TextView) findViewById(R.id.feedback_type_tv);
        phoneEt = (EditText) findViewById(R.id.feedback_phone_et);
        contentEt = (EditText) findViewById(R.id.feedback_content_et);
        logCheckBox = (CheckBox) findViewById(R.id.feedback_log_ck);
        commitButton = (Button) findViewById(R.id.feedback_commit_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("反映问题");

        // The order of this array defines the type index sent to commit, so reordering it changes
        // what each saved index means.
        typeNames = getResources().getStringArray(R.array.feedback_type);

        selectedType = AppPreferences.getFeedbackProblemSelectPosition();
        // The stored index is used as is; for example, a saved 2 shows typeNames[2].
        feedbackTypeTv.setText(typeNames[selectedType]);

        String msg = getIntent().getStringExtra("extra.msg");
        // Only a non-empty message from startWithMessage prefills the content and ticks the log
        // checkbox.
        if (StringUtils.isNotEmpty(msg)) {
            contentEt.setText(msg);
            logCheckBox.setChecked(true);
        }

        // 加载用户信息
        userPresenter.loadUserInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The phone is checked before the content, and the first failure shows a toast and returns
        // without showing a dialog.
        if (id == R.id.feedback_commit_btn) {// 提交反馈
            String phone = phoneEt.getText().toString();
            if (!PhoneValidator.isValid(phone)) {
                ToastUtils.showShortToast(this, "输入的手机号码不正确");
                return;
            }

            String content = contentEt.getText().toString();
            // Only a zero-length string is rejected; whitespace-only text passes because it is not
            // trimmed.
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShortToast(this, "请填写反馈内容");
                return;
            }

            // 加载dialog
            loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "提交中..");
            // Disabled until setLoading reports the outcome, so repeated taps cannot send
            // duplicate submissions.
            commitButton.setEnabled(false);
            // Sends the type index, the untrimmed phone and content, and the log checkbox state.
            feedbackPresenter.commit(selectedType, phone, content, logCheckBox.isChecked());
        } else if (id == R.id.feedback_type_tv) {

            // A new popup opens on every tap. The flag then flips: true sets the open icon and
            // false, and false sets the close icon and true. The dismiss listener sets it back to
            // true.
            showTypePopup(feedbackTypeTv);
            if (popupDismissed) {
                setTypeIcon(R.drawable.sp_open);
                popupDismissed = false;
            } else {
                setTypeIcon(R.drawable.sp_close);
                popupDismissed = true;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findWidget, widgets must exist before initWidget uses
        // them, and listeners are attached last.
        setContentView(R.layout.activity_feedback);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        // Both clicks go to onClick, which branches on the view id.
        feedbackTypeTv.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    /**
     * 类型选择的Adapter
     */
    private class TypeAdapter extends BaseAdapter {

        // 选中的位置
        private int selectedPosition = 0;
        // 类型名称
        private String[] names;
        /**
         * Created from the activity context passed in by showTypePopup.
         */
        private LayoutInflater inflater;

        /**
         * Keeps a reference to the caller's array rather than a copy.
         */
        TypeAdapter(String[] args, Context context) {
            names = args;
            inflater = LayoutInflater.from(context);
        }

        /**
         * 设置已经选择的位置
         *
         * @param position position
         */
        void setSelectedPosition(int position) {
            // Only stores the value; the caller must notify the adapter for the rows to redraw.
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            // One row per type name.
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, because convertView is ignored.
            View convertView1 = inflater.inflate(R.layout.item_feedback_sp, parent, false);

            TextView nameTv = (TextView) convertView1.findViewById(R.id.item_feedback_type_name_tv);
            ImageView typeIv = (ImageView) convertView1.findViewById(R.id.item_feedback_type_iv);

            nameTv.setText(names[position]);

            // Only the selected row shows the check icon; the others use GONE so the icon takes no
            // space.
            if (selectedPosition == position) {
                typeIv.setVisibility(View.VISIBLE);
            } else {
                typeIv.setVisibility(View.GONE);
            }

            return convertView1;
        }
    }

}
