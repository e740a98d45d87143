/*
 * Search view contract: an address display, a call to clear results, a boolean searching flag, an
 * error message, and a no-result signal that is separate from the error call.
 */
package com.melvaren.app.callback.location;

import com.melvaren.app.callback.BaseView;

public interface LocationSearchView extends BaseView {

    void showAddress(String address);

    void clearResults();

    void setSearching(boolean isSearching);

    void showSearchError(String message);

    void showNoResult();
}
