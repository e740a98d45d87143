/*
 * A bare View that is VISIBLE only while RolePermissions.hasPermission accepts its stored level,
 * and GONE otherwise. setCheckPermission sets that level, applies it and registers for role
 * changes, which trigger a posted recheck.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

public class MMRView extends View implements RoleChangeListener
{
    /**
     * Permission level checked for visibility; it is 0 until setCheckPermission sets it.
     */
    private int permissionLevel = 0;

    public MMRView(Context context)
    {
        super(context);
    }

    public MMRView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MMRView(Context context, AttributeSet attrs, int defStyleAttr)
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
        // post defers the check to the view's handler; the role argument is ignored in favour of
        // the current permission.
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
        // Applied before registering, so the view is correct straight away.
        updateVisibility();
        RolePermissions.addRoleListener(this);

    }
}
