/*
 * View contract that shows a member configuration together with whether the user is VIP.
 */
package com.melvaren.app.view.member;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.MMRMemberConfig;

public interface MemberConfigView extends BaseView {

    void showMemberConfig(boolean isVip, MMRMemberConfig config);

}
