/*
 * View contract for an on/off state, set from a boxed or a primitive boolean.
 */
package com.melvaren.app.view.table;

import com.melvaren.app.callback.BaseView;

public interface OnOffView extends BaseView {

    void setOn(Boolean on);

    void setOnValue(boolean on);

}
