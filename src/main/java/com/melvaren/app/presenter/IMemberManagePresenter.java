/*
 * Contract for loading book members and for changing a member's status or deleting a member by
 * mobile number.
 */
package com.melvaren.app.presenter;

public interface IMemberManagePresenter extends IPresenter {

    void loadManageData();

    void changeBookMemberStatus(String mobile, boolean status);

    void deleteBookMember(String mobile);

}
