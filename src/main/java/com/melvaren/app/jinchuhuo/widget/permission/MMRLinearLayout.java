/*
 * A LinearLayout whose visibility follows a permission code: VISIBLE when
 * PermissionManager.hasPermission reports it held, GONE otherwise. setCheckPermission stores the
 * code, passes this layout to addPermissionListener and checks at once. Each later
 * onPermissionChanged call repeats the check.
 */
package com.melvaren.app.jinchuhuo.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvaren.useragent.PermissionManager;
import com.melvaren.useragent.callback.PermissionChangeListener;

public class MMRLinearLayout extends LinearLayout implements PermissionChangeListener {

    /**
     * Stays 0 until setCheckPermission sets it.
     */
    int permission = 0;

    public MMRLinearLayout(Context context) {
        super(context);
    }

    public MMRLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MMRLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPermissionChanged() {
        // Posting puts the visibility change on the UI thread's queue, so the callback may arrive
        // from another thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (PermissionManager.hasPermission(permission)) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    public void setCheckPermission(int permission) {
        this.permission = permission;
        PermissionManager.addPermissionListener(this);
        onPermissionChanged();
    }
}
