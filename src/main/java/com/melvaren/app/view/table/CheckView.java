/*
 * View contract for checked and selected state; one checked setter also takes a press flag.
 */
package com.melvaren.app.view.table;

import com.melvaren.app.callback.BaseView;

public interface CheckView extends BaseView {

    void setChecked(Boolean checked);

    void setCheckedWithFlag(Boolean checked, boolean isPress);

    void setSelected(Boolean selected);

}
