/*
 * Keeps keyboard focus on one bound view, so a scanner's key input reaches it instead of other
 * fields. bindFocusView makes the view focusable and routes its key events through a forwarding
 * listener. It also re-requests focus whenever the view loses it, unless restoring is paused.
 * Input fields pause restoring with pauseFocusRestore on touch and resume it with restoreFocus,
 * which also posts a focus request to the bound view. All state lives in a single, lazily created
 * instance.
 */
package com.melvaren.app.helper.scan;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 扫码焦点管理器。
 *
 * 作用：保证扫码枪键盘的输入不被APP寄生界面的输入影响和干扰。
 *
 */

public class ScanFocusManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ScanFocusManager instance;

    /**
     * 原始焦点控件。
     */
    private WeakReference<View> focusedViewRef;

    /**
     * 当前的键盘监听控件。
     */
    private WeakReference<View.OnKeyListener> keyListenerRef;

    /**
     * 在文本框进行点击操作时，防止焦点恢复触发。
     */
    private boolean suppressFocusRestore;

    private ScanFocusManager() {
        // 隐藏构造函数
    }

    /**
     * 将键盘事件转交给当前的键盘监听器处理。
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Forwards to the listener held weakly. It returns false, leaving the key to normal
            // handling, when no listener is held or it has been collected.
            if (keyListenerRef != null && keyListenerRef.get() != null) {
                View.OnKeyListener listener = keyListenerRef.get();
                // This second check covers the referent being collected between the two get calls.
                if (listener != null) {
                    return listener.onKey(v, keyCode, event);
                }
            }

            return false;
        }
    };

    /**
     * 获取扫码焦点管理器实例。
     *
     * @return 扫码管理器实例。
     */
    public static ScanFocusManager getInstance() {
        if (instance == null) {
            instance = new ScanFocusManager();
        }
        return instance;
    }

    /**
     * 初始化获取焦点的控件。
     *
     * @param focusView 获取焦点的控件。
     */
    public void bindFocusView(View focusView) {
        // Focusable in touch mode is needed; otherwise the view could not hold focus on a touch
        // screen.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.setOnKeyListener(keyListener);
        // restoreFocus runs before the new view is stored. It clears the pause flag and requests
        // focus on the previously bound view, if that view is still alive.
        restoreFocus();
        // Replaces any earlier binding, so only the latest view is restored to.
        focusedViewRef = new WeakReference<>(focusView);

        // 检测焦点，如果因为某些原因焦点被其他控件抢走，则重新获取焦点
        focusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                Log.d("scanfocus", "onFocusChange : hasFocus:" + hasFocus + " ; isRequestFocus:" + suppressFocusRestore);
                // Re-requests focus only when focus was lost and no field has paused restoring.
                // The request is posted so it runs after the current focus change finishes, not
                // inside it.
                if (!suppressFocusRestore && !hasFocus) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestFocus();
                        }
                    });
                }
            }
        });

    }

    /**
     * 暂停焦点恢复，直到调用 restoreFocus。
     */
    public void pauseFocusRestore() {
        // Stays in effect until restoreFocus is called; FocusEditText calls this when an unfocused
        // field is touched.
        suppressFocusRestore = true;
    }

    /**
     * 将焦点恢复到原始焦点控件。
     */
    public void restoreFocus() {
        // Clearing the flag first re-arms the bound view's own focus listener.
        suppressFocusRestore = false;
        if (focusedViewRef != null && focusedViewRef.get() != null) {
            final View focusView = focusedViewRef.get();

            if (focusView != null) {
                // Posted so the request runs after the current event, for example after an edit
                // text finishes losing focus.
                focusView.post(new Runnable() {
                    @Override
                    public void run() {
                        focusView.requestFocus();
                    }
                });
            }

        }
    }

}
