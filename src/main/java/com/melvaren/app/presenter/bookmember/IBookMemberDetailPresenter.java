package com.melvaren.app.presenter.bookmember;

import com.melvaren.app.presenter.IPresenter;

/**
 * Presenter for one book member's detail page; loadBookMember selects the member the update and
 * remove calls act on.
 */
public interface IBookMemberDetailPresenter extends IPresenter {

    /**
     * 加载指定UUID的公家信息
     */
    void loadBookMember(String uuid);

    /**
     * 更新本地的电话
     */
    void updatePhone(String phone);

    /**
     * 更新公家角色
     * @param role 角色名称
     */
    void updateRole(String role);

    /**
     * 更新公家月薪
     * @param salary 月薪
     */
    void updateSalary(double salary);

    /**
     * 更新公家默认的提成比例
     * @param percent 提成比例
     */
    void updateCommission(int percent);

    /**
     * 更新公家备注
     * @param remark 备注
     */
    void updateRemark(String remark);

    /**
     * 删除当前的公家数据
     */
    void removeThisBookMember();

}
