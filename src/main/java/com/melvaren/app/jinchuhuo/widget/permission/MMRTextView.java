/*
 * A TextView that hides itself or shows a placeholder text depending on a permission code checked
 * through PermissionManager. The setText override always records the requested text in
 * originalText. It displays that text only when the permission is held or no placeholder is set,
 * and otherwise shows noPermissionText. onPermissionChanged reapplies this rule on the UI thread
 * by calling setText(originalText), and hides the view only when no placeholder is set. Both
 * setters store the code, pass the view to addPermissionListener and check at once.
 */
package com.melvaren.app.jinchuhuo.widget.permission;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvaren.useragent.PermissionManager;
import com.melvaren.useragent.callback.PermissionChangeListener;

/**
 * 根据权限，隐藏或显示内容
 */

public class MMRTextView extends TextView implements PermissionChangeListener {

    int permission = 0;
    String noPermissionText;
    /**
     * Last text passed to setText, kept while the placeholder is on screen so it can be shown
     * again later.
     */
    CharSequence originalText;

    public MMRTextView(Context context) {
        super(context);
    }

    public MMRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MMRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPermissionChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                // Regaining permission restores visibility and the original text kept by the
                // setText override.
                if (PermissionManager.hasPermission(permission)) {
                    setVisibility(View.VISIBLE);
                    setText(originalText);
                } else if (!TextUtils.isEmpty(noPermissionText)) {
                    // Goes through the override below, which displays noPermissionText because the
                    // permission is missing, while originalText stays unchanged.
                    setText(originalText);
                } else {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    public void setPermissionAndText(int permission, String text) {
        this.permission = permission;
        this.noPermissionText = text;
        PermissionManager.addPermissionListener(this);
        onPermissionChanged();
    }

    public void setCheckPermission(int permission) {
        this.permission = permission;
        PermissionManager.addPermissionListener(this);
        onPermissionChanged();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.originalText = text;
        // Example: setText("12.50") without the permission and with a non-empty placeholder shows
        // the placeholder but stores "12.50" for when the permission returns.
        if (PermissionManager.hasPermission(permission) || TextUtils.isEmpty(this.noPermissionText)) {
            super.setText(text, type);
        } else {
            super.setText(noPermissionText, type);
        }
    }
}
