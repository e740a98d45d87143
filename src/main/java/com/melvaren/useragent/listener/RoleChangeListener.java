/*
 * Notifies a listener on the UI thread once a role has been set.
 */
package com.melvaren.useragent.listener;

import android.support.annotation.UiThread;

import com.melvaren.lib.modcore.model.Role;

/**
 * 角色设置完成监听
 */
public interface RoleChangeListener {

    @UiThread
    void onRoleChanged(Role role);

}
