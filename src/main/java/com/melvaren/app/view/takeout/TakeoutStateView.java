/*
 * View contract with independent busy, refreshing, empty and error flags for a takeout screen.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;

public interface TakeoutStateView extends BaseView {

    void setBusy(boolean busy);

    void setRefreshing(boolean refreshing);

    void setEmpty(boolean empty);

    void setError(boolean error);

}
