/*
 * Collects a user feedback report (a category picked from a drop-down list, a phone number and
 * free text) and submits it as JSON through FeedbackSubmitTask. onCreate runs initViews, initData
 * and initListeners in that order, so the views exist before data fills them and before listeners
 * attach. The chosen category index is shared by the popup, AppConfig and the submit path. A
 * loader reads the stored user record to prefill the phone field when that record has a token.
 */
package com.melvaren.app.jinchuhuo.ui.feedback;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.application.AppConfig;
import com.melvaren.app.jinchuhuo.common.base.BaseActivity;
import com.melvaren.app.jinchuhuo.common.util.ToastUtil;
import com.melvaren.app.jinchuhuo.utils.StringUtils;
import com.melvaren.lib.common.util.VersionUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.helper.SkuDataHelper;
import com.melvaren.lib.modservice.provider.UserInfoContract;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private TextView typeView;
    PopupWindow typePopup;
    String[] feedbackTypes;
    private EditText phoneInput;
    private EditText contentInput;
    Button commitButton;

    private UserInfo userInfo;

    /**
     * Tracks which arrow the type label shows. The popup's dismiss listener resets it to true, so
     * it stays in step when the popup closes by an item click or an outside touch.
     */
    boolean typeListCollapsed = true;

    private ListView typeListView;
    FeedbackTypeAdapter typeAdapter;

    /**
     * Index into feedbackTypes. It is also sent as questionType and persisted through AppConfig.
     */
    int selectedType = 0;

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
     * minimum size first; without this the arrow would have empty bounds.
     */
    private void setTypeArrow(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            typeView.setCompoundDrawables(null, null, drawable, null);
        }
    }


    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds a new popup and adapter on each call, so the list always opens with the current
     * selectedType highlighted.
     */
    private void showTypePopup(final TextView view) {
        final View contentView = View.inflate(this, R.layout.wedget_pop, null);
        typePopup = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typePopup.setFocusable(true);
        typePopup.setOutsideTouchable(true);

        // Semi-transparent black backdrop behind the list.
        ColorDrawable colorDrawable = new ColorDrawable(0xB0000000);
        typePopup.setBackgroundDrawable(colorDrawable);
        typePopup.showAsDropDown(view);

        typeListView = (ListView) contentView.findViewById(R.id.widget_pop_lv);
        typeAdapter = new FeedbackTypeAdapter(this, feedbackTypes, this);
        typeListView.setAdapter(typeAdapter);
        typeAdapter.setSelectedIndex(selectedType);
        typeAdapter.notifyDataSetInvalidated();

        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The selection is stored in AppConfig so the next visit starts on this category;
                // picking the third row saves 2.
                selectedType = position;
                AppConfig.saveFeedbackType(selectedType);
                typeAdapter.setSelectedIndex(selectedType);
                typeAdapter.notifyDataSetInvalidated();

                view.setText(feedbackTypes[position]);
                if (typePopup.isShowing()) {
                    typePopup.dismiss();
                }
            }
        });
        // Runs on every dismissal, whether from an item click or an outside touch, and restores
        // the closed arrow.
        typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setTypeArrow(R.drawable.sp_close);
                typeListCollapsed = true;
            }
        });
    }


    @Override
    protected String getPageName() {
        return "FeedbackActivity";
    }

    @Override
    protected void initViews() {
        super.initViews();
        typeView = (TextView) findViewById(R.id.feedback_type_tv);
        phoneInput = (EditText) findViewById(R.id.feedback_phone_et);
        contentInput = (EditText) findViewById(R.id.feedback_content_et);
        commitButton = (Button) findViewById(R.id.feedback_commit_btn);
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText("反映问题");

        feedbackTypes = getResources().getStringArray(R.array.feedback_type);

        // The stored index must lie within feedbackTypes, because it indexes the array directly
        // below.
        selectedType = AppConfig.getFeedbackType();

        typeView.setText(feedbackTypes[selectedType]);

        // Loader id 0 is the user-info query built in onCreateLoader. Its result arrives in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void initListeners() {

        typeView.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_type_tv:
                showTypePopup(typeView);
                // Flips the arrow. When the popup later closes, onDismiss sets it back to closed.
                if (typeListCollapsed) {
                    setTypeArrow(R.drawable.sp_open);
                    typeListCollapsed = false;
                } else {
                    setTypeArrow(R.drawable.sp_close);
                    typeListCollapsed = true;
                }
                break;
            case R.id.feedback_commit_btn:
                typeView.getText().toString();
                String phone = phoneInput.getText().toString();
                int intType = selectedType;
                String device = Build.MODEL;
                String content = contentInput.getText().toString();
                // Checks the phone first, then the content. A failed check shows a toast and
                // nothing is sent.
                if (!StringUtils.isMobileNumber(phone)) {
                    ToastUtil.show(this, "输入的手机号码不正确");
                } else if (TextUtils.isEmpty(content)) {
                    ToastUtil.show(this, "请填写反馈内容");
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("userId", 0L);
                        json.put("cellPhone", phone);
                        // Carries the list index, not the label text.
                        json.put("questionType", intType);
                        json.put("useEnvironment", "Android");
                        json.put("equipmentType", device);
                        json.put("feedbackInfo", content);
                        json.put("deviceVersionNo", VersionUtils.getVersionName(this));
                        FeedbackSubmitTask task = new FeedbackSubmitTask(this);
                        String url = "https://www.shop-app.example/feedback/addfeedback.html";
                        String jsonStr = json.toString();
                        // The task receives the endpoint and the JSON body as its two arguments.
                        task.execute(url, jsonStr);
                    } catch (JSONException e) {
                        // On a JSON error the stack trace is printed and no request is made.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
        initData();
        initListeners();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        switch (id) {
            case 0:
                // Queries the user-info content URI scoped by this package name, with no
                // projection, selection or sort order.
                Uri uri = UserInfoContract.getContentUri(activity.getPackageName());
                loader = new CursorLoader(activity, uri, null, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                userInfo = SkuDataHelper.fromCursor(data);
                // The phone is prefilled only for a record with a token; otherwise the field is
                // left for manual entry.
                if (!TextUtils.isEmpty(userInfo.getToken())) {
                    String phone = userInfo.getPhone();
                    phoneInput.setText(phone);
                }
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
