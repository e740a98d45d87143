/*
 * Contract for a location picking view. Callbacks push city, address, suggestion and coordinate
 * data to it. It also exposes getAddress and getCity, which return String values back to the
 * caller, so data flows both ways.
 */
package com.melvaren.app.callback.location;

import com.melvaren.app.callback.BaseView;

public interface LocationPickerView extends BaseView {

    void showCityName(String cityName);

    void showAddress(String address);

    void clearLocation();

    void showSuggestion(String suggestion);

    /**
     * Carries the address together with latitude and longitude as doubles in a single call.
     */
    void showCoordinates(String address, double latitude, double longitude);

    void showLocating();

    void hideLocating();

    /**
     * Called when location permission was refused before.
     */
    void moveToCurrent();

    String getAddress();

    String getCity();
}
