/*
 * A TextView gated by a role permission. It is GONE without the permission, and it can swap any
 * text it is given for a fallback. setCheckPermission stores the level, applies visibility and
 * registers for role changes, which are rechecked through post. setText is overridden so every
 * text assignment, including those from subclasses, passes through the permission check.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

public class MMRTextView extends TextView implements RoleChangeListener
{
    /**
     * Level checked both for visibility and in setText; it is 0 until setCheckPermission is
     * called.
     */
    private int permissionLevel = 0;
    private String fallbackText;

    public MMRTextView(Context context)
    {
        super(context);
    }

    public MMRTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MMRTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    private void updateVisibility()
    {
        if (RolePermissions.hasPermission(permissionLevel))
        {
            setVisibility(VISIBLE);
        } else
        {
            setVisibility(GONE);
        }
    }

    @Override
    public void onRoleChanged(Role role)
    {
        // Queued with post so visibility is updated on the view's handler; only the current
        // permission matters, not the role passed in.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                updateVisibility();
            }
        });
    }

    public void setCheckPermission(int permission)
    {
        this.permissionLevel = permission;
        updateVisibility();
        // Registration happens after the first visibility update, so the initial state never waits
        // for a callback.
        RolePermissions.addRoleListener(this);

    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // Real text is kept when the permission holds or when fallbackText is empty, otherwise
        // fallbackText is shown with the caller's BufferType; while TextView's own constructor
        // runs, fallbackText is still null, so text from XML passes straight through.
        if (RolePermissions.hasPermission(permissionLevel) || TextUtils.isEmpty(fallbackText)) {
            super.setText(text, type);
        }
        else {
            super.setText(fallbackText, type);
        }
    }
}
