/*
 * Holds one permission group's title and whether the group is expanded or open.
 */
package com.melvaren.app.bean;

/**
 * 描述：员工权限设置的分组实体
 */

public class RolePermissionBean {

    public String mPermissionTitle;

    public boolean mOpen;

    public RolePermissionBean(String permissionTitle, boolean open) {
        mPermissionTitle = permissionTitle;
        mOpen = open;
    }
}
