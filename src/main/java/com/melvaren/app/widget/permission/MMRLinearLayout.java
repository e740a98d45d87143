/*
 * A LinearLayout that shows itself only while RolePermissions.hasPermission accepts its stored
 * level and otherwise collapses to GONE. setCheckPermission stores the level, applies it at once
 * and registers the view for role changes. Each later onRoleChanged posts a recheck to the view's
 * message queue.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

public class MMRLinearLayout extends LinearLayout implements RoleChangeListener
{
    /**
     * Level handed to RolePermissions.hasPermission; it stays 0 until setCheckPermission runs.
     */
    private int permissionLevel = 0;

    public MMRLinearLayout(Context context)
    {
        super(context);
    }

    public MMRLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MMRLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    private void updateVisibility()
    {
        if (RolePermissions.hasPermission(permissionLevel))
        {
            setVisibility(VISIBLE);
        }
        else
        {
            setVisibility(GONE);
        }
    }

    @Override
    public void onRoleChanged(Role role)
    {
        // post queues the recheck on the view's handler, so visibility changes there whatever
        // thread delivers the callback; the role argument is not read.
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
        // Visibility is applied before registering, so the view is already correct if no role
        // change ever follows.
        RolePermissions.addRoleListener(this);

    }
}
