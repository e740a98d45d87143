package com.melvaren.app.presenter.role;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Role;

/**
 * 权限设置的Presenter类
 */
public interface IRolePresenter extends IPresenter {


    /**
     * 把所有的Role本地查询出来
     */
    void queryAllRoles();

    /**
     * 更新Role
     *
     * @param role
     */
    void updateRolePermission(Role role);

}
