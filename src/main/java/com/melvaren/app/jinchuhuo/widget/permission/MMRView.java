/*
 * A plain View whose visibility follows a permission code: VISIBLE when
 * PermissionManager.hasPermission reports it held, GONE otherwise. setCheckPermission stores the
 * code, passes the view to addPermissionListener and checks at once. onPermissionChanged repeats
 * the check on the UI thread.
 */
package com.melvaren.app.jinchuhuo.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melvaren.useragent.PermissionManager;
import com.melvaren.useragent.callback.PermissionChangeListener;

/**
 * 根据权限，显示或隐藏内容
 */

public class MMRView extends View implements PermissionChangeListener {

    int permission = 0;

    public MMRView(Context context) {
        super(context);
    }

    public MMRView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MMRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPermissionChanged() {
        // Posting lets the callback arrive from any thread while the visibility change itself runs
        // on the UI thread.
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
