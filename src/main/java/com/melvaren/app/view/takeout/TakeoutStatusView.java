/*
 * View contract with one flag each for the pending, processing and done states.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;

public interface TakeoutStatusView extends BaseView {
    void setPendingState(boolean pending);
    void setProcessingState(boolean processing);
    void setDoneState(boolean done);
}
