/*
 * View contract that sets visibility from either a boxed or a primitive boolean.
 */
package com.melvaren.app.view.table;

import com.melvaren.app.callback.BaseView;

public interface VisibilityView extends BaseView {

    void setVisible(Boolean visible);

    void setVisibleValue(boolean visible);

}
