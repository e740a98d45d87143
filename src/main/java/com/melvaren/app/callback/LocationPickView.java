/*
 * Callbacks for a location picker: completion, the chosen province, city and district with
 * coordinates, and handling an incoming Intent.
 */
package com.melvaren.app.callback;

import android.content.Intent;

/**
 * 地址选择器文件
 */

public interface LocationPickView extends BaseView {
    void showCompleted();
    void showLocation(String province, String city, String district, double latitude, double longitude);
    void handleIntent(Intent intent);
}
