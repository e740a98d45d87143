/*
 * A single-field text editor that is opened for a result. The start overloads chain down to one
 * that stores the default value, the hint, the empty-allowed flag and an optional list of
 * forbidden values as extras. initWidget prefills the field, builds the hint and picks the input
 * type by comparing the hint with the salary and commission strings. Save rejects empty input
 * (unless allowed) and duplicates, then returns the input together with the original default
 * value.
 */
package com.melvaren.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.ui.res.R2.IdRes2;
import com.melvaren.app.ui.res.R2.LayoutRes;
import com.melvaren.app.ui.res.R2.StringRes;
import com.melvaren.app.widget.RangeInputFilter;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑页面
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTv;
    private TextView functionTv;

    /**
     * 默认值
     */
    private String defaultValue;

    /**
     * 输入框
     */
    private EditText editText;
    private View backBtn;

    /**
     * Null means no duplicate check: isDuplicate then returns false for any input.
     */
    private List<String> duplicateValues;

    /**
     * 启动页面
     *
     * @param activity     当前实例
     * @param requestCode  请求编号
     * @param defaultValue 默认值
     * @param hintText     提示语
     */
    public static void start(Activity activity, int requestCode, String defaultValue, String hintText) {
        // Defaults to rejecting empty input and to no duplicate list.
        start(activity, requestCode, defaultValue, hintText, false);
    }

    public static void start(Activity activity, int requestCode, String defaultValue, String hintText,
                             boolean resultCanBeEmpty) {
        start(activity, requestCode, defaultValue, hintText, resultCanBeEmpty, null);
    }

    public static void start(Activity activity, int requestCode, String defaultValue, String hintText,
                             boolean resultCanBeEmpty, ArrayList<String> duplicatedValues) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra("extra.defaultValue", defaultValue);
        intent.putExtra("extra.hintText", hintText);
        intent.putExtra("extra.resultCanBeEmpty", resultCanBeEmpty);
        // A null list may be passed; it comes back as null from getStringArrayListExtra, and
        // isDuplicate treats that as no restriction.
        intent.putStringArrayListExtra("extra.duplicateValues", duplicatedValues);
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isDuplicate(String value) {
        if (duplicateValues == null) {
            return false;
        }
        // contains compares with equals, so the match is exact and case-sensitive, and input is
        // not trimmed: "abc " is not a duplicate of "abc".
        return duplicateValues.contains(value);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        backBtn = findViewById(IdRes2.common_title_back_btn);
        titleTv = (TextView) findViewById(IdRes2.common_title_content_tv);
        functionTv = (TextView) findViewById(IdRes2.common_title_function_tv);

        editText = (EditText) findViewById(IdRes2.activity_edit_et);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        defaultValue = getIntent().getStringExtra("extra.defaultValue");
        String hintText = getIntent().getStringExtra("extra.hintText");
        if (hintText == null) {
            hintText = "";
        }

        // A null or empty default both give an empty field.
        if (TextUtils.isEmpty(defaultValue)) {
            editText.setText("");
        } else {
            editText.setText(defaultValue);
        }
        if (!TextUtils.isEmpty(hintText)) {
            // The hint reads as the type_in string followed by hintText; an empty hint leaves the
            // layout's hint unchanged.
            editText.setHint(getString(StringRes.type_in) + hintText);
        }

        // The hint text also picks the field type. The salary hint allows digits with a decimal
        // point. The commission hint allows whole numbers only, kept to 0–100 by RangeInputFilter.
        // Any other hint keeps the layout's input type.
        if (hintText.equals(getString(StringRes.salary))) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (hintText.equals(getString(StringRes.commission))) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});
        }

        duplicateValues = getIntent().getStringArrayListExtra("extra.duplicateValues");

        titleTv.setText("编辑");
        functionTv.setText("保存");
        functionTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes2.common_title_back_btn) onBackPressed();
        else if (id == IdRes2.common_title_function_tv) {
            String input = editText.getText().toString();
            // Empty input is accepted only when the caller set resultCanBeEmpty; in that case ""
            // is returned as the result.
            if (!getIntent().getBooleanExtra("extra.resultCanBeEmpty", false)
                    && TextUtils.isEmpty(input)) {

                ToastUtils.showShortToastById(this, StringRes.tip_empty_type_in);
            } else if (isDuplicate(input)) {
                ToastUtils.showShortToastById(this, StringRes.tip_duplicate_type_in);
            } else {
                // Reuses the launching intent, so the hint, flag and duplicate list go back to the
                // caller along with extra.result; extra.defaultValue is written again with the
                // value read in initWidget.
                Intent intent = getIntent();
                intent.putExtra("extra.result", input);
                intent.putExtra("extra.defaultValue", defaultValue);

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_edit);

        mContext = this;
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        // One feedback listener instance serves both the save and back buttons.
        TouchFeedbackListener touchFeedbackListener = new TouchFeedbackListener();
        functionTv.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        functionTv.setOnTouchListener(touchFeedbackListener);
        backBtn.setOnTouchListener(touchFeedbackListener);
    }
}
