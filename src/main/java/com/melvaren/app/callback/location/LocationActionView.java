/*
 * Four no-argument callbacks in two pairs: enable or disable locate, and show or hide locating.
 */
package com.melvaren.app.callback.location;

import com.melvaren.app.callback.BaseView;

public interface LocationActionView extends BaseView {

    void enableLocate();

    void disableLocate();

    void showLocating();

    void hideLocating();
}
