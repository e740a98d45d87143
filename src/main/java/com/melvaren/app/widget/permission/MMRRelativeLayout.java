/*
 * A RelativeLayout that is VISIBLE only while RolePermissions.hasPermission accepts its stored
 * level, and GONE otherwise. setCheckPermission sets that level, applies it immediately and
 * subscribes to role changes. onRoleChanged then reposts the same check onto the view's queue.
 */
package com.melvaren.app.widget.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

public class MMRRelativeLayout extends RelativeLayout implements RoleChangeListener
{
    /**
     * Level checked by RolePermissions.hasPermission; it is 0 until setCheckPermission is called.
     */
    private int permissionLevel = 0;

    public MMRRelativeLayout(Context context)
    {
        super(context);
    }

    public MMRRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MMRRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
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
        // The recheck is queued with post, so setVisibility runs on the view's handler rather than
        // on the notifying thread; the new role is not read, only the current permission.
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
        // Visibility is applied first, so it holds even if no role change ever arrives.
        updateVisibility();
        RolePermissions.addRoleListener(this);

    }
}
