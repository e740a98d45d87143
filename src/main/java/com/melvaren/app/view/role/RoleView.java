/*
 * View contract that receives an array of roles and a boxed flag.
 */
package com.melvaren.app.view.role;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.Role;

public interface RoleView extends BaseView {

    void setRoles(Role[] roles);

    void setFlag(Boolean flag);

}
