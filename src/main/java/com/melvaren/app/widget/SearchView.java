/*
 * Search box built from an inflated layout with an input field, a clear icon and optional cancel
 * text; it reports searches to an OnSearchViewClickListener. By default each edit is debounced
 * through a SearchHandler: afterTextChanged posts the trimmed text as message 1, delayed by
 * delayMillis, and the handler forwards it to notifySearch. setSearchType(1) replaces this with
 * searching only when the soft keyboard's search action fires. The handler holds the view through
 * a WeakReference, so a pending message does not keep the view reachable; cancelSearch drops any
 * pending message.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.resource.common.R;
import com.melvaren.lib.common.listener.TouchFeedbackListener;

import java.lang.ref.WeakReference;

/**
 * 搜索视图控件
 */
public class SearchView extends FrameLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    private LayoutInflater inflater;
    private View rootView;

    /**
     * 延迟搜索的Handler
     */
    private Handler handler;

    /**
     * 延迟查询的时间
     */
    private long delayMillis = 500L;

    /**
     * 取消按钮是否显示
     */
    private boolean cancelVisible = true;

    /**
     * 文本框
     */
    private EditText inputEt;

    /**
     * 清除图标
     */
    private ImageView deleteIv;

    /**
     * 取消文本
     */
    private TextView cancelTv;

    /**
     * 搜索视图点击响应监听器
     */
    private OnSearchViewClickListener clickListener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.widget_search_view, this, false);
        // Created before the listeners are bound, because afterTextChanged posts to it.
        handler = new SearchHandler(this);

        addView(rootView);

        findViews();

        // Applies the default cancelVisible of true; this needs cancelTv, so it must follow
        // findViews.
        updateCancelVisibility();

        bindListeners();
    }

    /**
     * 通知对应的搜索。
     *
     * @param searchInput 将要用于搜索的输入。
     */
    private void notifySearch(String searchInput) {
        // With no listener set, the search text is dropped.
        if (clickListener != null) {
            clickListener.notifySearch(searchInput);
        }
    }

    private void findViews() {
        inputEt = (EditText) rootView.findViewById(R.id.search_view_input_et);
        deleteIv = (ImageView) rootView.findViewById(R.id.search_view_delete_iv);
        cancelTv = (TextView) rootView.findViewById(R.id.search_view_cancel_tv);
    }

    /**
     * 更新取消按钮可见性。
     */
    private void updateCancelVisibility() {
        if (cancelVisible) {
            cancelTv.setVisibility(VISIBLE);
        } else {
            cancelTv.setVisibility(GONE);
        }
    }

    private void bindListeners() {
        inputEt.addTextChangedListener(this);

        deleteIv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);

        cancelTv.setOnTouchListener(new TouchFeedbackListener());
    }

    public void cancelSearch() {
        // Drops any pending delayed search so no notifySearch arrives after cancel.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so "  abc " searches "abc"; whitespace-only input hides the clear icon but
        // still schedules a search with "".
        String inputText = inputEt.getText().toString().trim();

        deleteIv.setVisibility(TextUtils.isEmpty(inputText) ? GONE : VISIBLE);

        handler.removeMessages(1);
        // Every edit clears earlier pending messages, so only the last edit after a quiet
        // delayMillis reaches notifySearch (debounce).
        handler.removeCallbacksAndMessages(null);

        // what is 1, and the message targets this handler; obj carries the text that handleMessage
        // reads back.
        Message msg = Message.obtain(handler, 1);
        msg.obj = inputText;

        // Defaults to 500 ms unless setSearchDelayed changed it.
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public void applyTheme() {
        int primaryColor = getResources().getColor(R.color.primary);
        rootView.setBackgroundColor(primaryColor);
        cancelTv.setTextColor(Color.WHITE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Returns the field's live Editable, so changes to it show in the input.
     */
    public Editable getText() {
        return inputEt.getText();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.search_view_delete_iv) {
            // Setting empty text fires afterTextChanged, which in the default mode schedules a
            // search with "".
            inputEt.setText("");
        } else if (viewId == R.id.search_view_cancel_tv) {
            inputEt.setText("");

            if (clickListener != null) {
                // This is the listener's cancelSearch, not this view's, so the debounced message
                // from clearing stays queued.
                clickListener.cancelSearch();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action with non-empty text triggers a search, and this text is not
        // trimmed, unlike the debounced path.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            CharSequence text = v.getText();
            if (!TextUtils.isEmpty(text.toString())) {
                notifySearch(v.getText().toString());
            }
        }
        // Returning false lets the default editor-action handling still run.
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setCancelBtnVisible(boolean visible) {
        // The flag is stored even before cancelTv exists, and applied at once when it does.
        this.cancelVisible = visible;
        if (cancelTv != null) {
            if (visible) {
                cancelTv.setVisibility(VISIBLE);
            } else {
                cancelTv.setVisibility(GONE);
            }
        }
    }

    public void setEditEnabled(boolean enabled) {
        inputEt.setEnabled(enabled);
    }

    public void setHint(int resId) {
        setHint(getContext().getString(resId));
    }

    public void setHint(String hint) {
        inputEt.setHint(hint);
    }

    public void setInputText(String inputText) {
        inputEt.setText(inputText);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Also set on the input field, so taps on the field reach the same listener.
        inputEt.setOnClickListener(l);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        super.setOnFocusChangeListener(l);
        inputEt.setOnFocusChangeListener(l);
    }

    /**
     * 设置搜索事件监听器
     *
     * @param listener 监听器
     */
    public void setOnSearchViewClickListener(OnSearchViewClickListener listener) {
        this.clickListener = listener;
    }

    public void setSearchDelayed(long delayMillis) {
        // Only messages posted after this call use the new delay.
        this.delayMillis = delayMillis;
    }

    /**
     * 设置搜索类型。
     * <p>当给出其他类型的时候按照默认的模式执行。</p>
     *
     * @param searchType 搜索的类型。
     */
    public void setSearchType(int searchType) {
        // Type 1 detaches the TextWatcher, which stops both debounced searches and clear-icon
        // updates, and listens for the keyboard search action instead. Other values change
        // nothing, and nothing in this class switches back.
        if (searchType == 1) {
            // 键盘上的搜索按钮触发
            inputEt.removeTextChangedListener(this);
            inputEt.setOnEditorActionListener(this);
        }
    }

    public void setSelection(int index) {
        inputEt.setSelection(index);
    }

    public void setText(String text) {
        inputEt.setText(text);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the view.
     */
    private static class SearchHandler extends Handler {

        WeakReference<SearchView> hostRef;

        public SearchHandler(SearchView searchView) {
            hostRef = new WeakReference<>(searchView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String inputText = (String) msg.obj;
            // If the view has already been collected, the text is dropped.
            SearchView searchView = hostRef.get();
            if (searchView != null) {
                searchView.notifySearch(inputText);
            }
        }
    }

    /**
     * 搜索按钮的点击监听器。
     */
    public interface OnSearchViewClickListener {

        /**
         * 取消按钮的点击事件。
         */
        void cancelSearch();

        /**
         * 搜索内容确认。
         *
         * @param inputText 搜索的输入内容。
         */
        void notifySearch(String inputText);

    }

}
