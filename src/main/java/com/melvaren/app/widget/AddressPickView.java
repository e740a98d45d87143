/*
 * Shows a bottom popup with three wheels (province, city, county) that callers fill through
 * setWheelData using the level codes 1000, 2000 and 3000. When a wheel's selection changes, the
 * listener receives that item's id with the next level code up (province 2000, city 3000, county
 * 4000); the province and city codes match the ones setWheelData uses for the city and county
 * wheels. Tapping OK saves the three wheel positions, which showAt restores on the next show, and
 * hands the three selected beans to onAddressSelected.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.res.common.ColorRes;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.useragent.bean.AddressBean;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelItem;
import com.wx.wheelview.widget.WheelView;

import java.util.List;
import java.util.Locale;

/**
 * 选择城市的PopupWindow
 */

public class AddressPickView implements View.OnClickListener {

    private Context context;

    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView countyWheel;
    private View contentView;
    private PopupWindow popupWindow;

    private TextView cancelTv;
    private TextView okTv;

    private List<AddressBean> provinces;
    private List<AddressBean> cities;
    private List<AddressBean> counties;

    private int provinceIndex;
    private int cityIndex;
    private int countyIndex;

    private OnAddressSelectListener listener;

    /**
     * findViews must run before initWheels and bindListeners, because both of those work on the
     * view fields it assigns.
     */
    public AddressPickView(Context context) {
        this.context = context;
        this.contentView = View.inflate(context, ColorRes.layout.widget_area_pick_view, null);
        this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        findViews();
        initWheels();
        bindListeners();
    }

    private void findViews() {
        cancelTv = (TextView) contentView.findViewById(ColorRes.id.choose_address_cancel_tv);
        okTv = (TextView) contentView.findViewById(ColorRes.id.choose_address_ok_tv);
        provinceWheel = (WheelView) contentView.findViewById(ColorRes.id.province_wheel_view);
        cityWheel = (WheelView) contentView.findViewById(ColorRes.id.city_wheel_view);
        countyWheel = (WheelView) contentView.findViewById(ColorRes.id.county_wheel_view);
    }

    private void initWheels() {
        provinceWheel.setWheelAdapter(new AddressWheelAdapter(context));
        provinceWheel.setSkin(WheelView.Skin.Holo);
        provinceWheel.setWheelSize(3);
        cityWheel.setWheelAdapter(new AddressWheelAdapter(context));
        cityWheel.setSkin(WheelView.Skin.Holo);
        cityWheel.setWheelSize(3);
        countyWheel.setWheelAdapter(new AddressWheelAdapter(context));
        countyWheel.setSkin(WheelView.Skin.Holo);
        countyWheel.setWheelSize(3);
    }

    private void bindListeners() {
        cancelTv.setOnClickListener(this);
        okTv.setOnClickListener(this);

        //绑定wheelview的滚动监听
        provinceWheel.setOnWheelItemSelectedListener((position, o) -> {
            if (listener != null) {
                listener.onAreaIdSelected(2000, provinces.get(position).id);
            }
        });

        cityWheel.setOnWheelItemSelectedListener((position, o) -> {
            if (listener != null) {
                listener.onAreaIdSelected(3000, cities.get(position).id);
            }
        });

        countyWheel.setOnWheelItemSelectedListener((position, o) -> {
            if (listener != null) {
                listener.onAreaIdSelected(4000, counties.get(position).id);
            }
        });
    }

    /**
     * The level picks which wheel and which list are replaced, for example setWheelData(2000,
     * cities) refills only the city wheel; any other level is ignored.
     */
    public void setWheelData(int level, List<AddressBean> items) {
        if (level == 1000) {
            provinces = items;
            provinceWheel.setWheelData(items);
        } else if (level == 2000) {
            cities = items;
            cityWheel.setWheelData(items);
        } else if (level == 3000) {
            counties = items;
            countyWheel.setWheelData(items);
        }
    }

    /**
     * Restores the positions saved by the last OK tap; before the first OK these are all 0, so
     * every wheel starts on its first item.
     */
    public void showAt(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0 , 0);
        provinceWheel.setSelection(this.provinceIndex);
        cityWheel.setSelection(this.cityIndex);
        countyWheel.setSelection(this.countyIndex);
    }

    public void setOnAddressSelectedListener(OnAddressSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == ColorRes.id.choose_address_cancel_tv) {
            // Cancel only dismisses, so the saved indices from the previous OK stay in place.
            popupWindow.dismiss();
        } else if (vId == ColorRes.id.choose_address_ok_tv) {
            popupWindow.dismiss();
            // The positions are saved before the check below, so a failed pick still overwrites
            // the indices that showAt will restore.
            this.provinceIndex = provinceWheel.getCurrentPosition();
            this.cityIndex = cityWheel.getCurrentPosition();
            this.countyIndex = countyWheel.getCurrentPosition();

            // A negative position means a wheel reported no current item; the values go to
            // ErrorReporter and no callback is made.
            if (this.provinceIndex < 0 || this.cityIndex < 0 || this.countyIndex < 0) {
                String errorInfo = String.format(Locale.getDefault(), "城市选择失败: %d, %d, %d", this.provinceIndex, this.cityIndex, this.countyIndex);
                ErrorReporter.reportMessage(errorInfo);
                return;
            }

            // The callback fires only after all three lists have been set through setWheelData.
            if (listener != null && provinces != null && cities != null && counties != null) {
                AddressBean province = provinces.get(provinceIndex);
                AddressBean city = cities.get(cityIndex);
                AddressBean county = counties.get(countyIndex);
                listener.onAddressSelected(province, city, county);
            }
        }
    }

    /**
     * Each wheel gets its own instance, so the three wheels hold separate item lists.
     */
    private class AddressWheelAdapter extends BaseWheelAdapter<AddressBean> {
        private Context context;

        AddressWheelAdapter(Context context) {
            this.context = context;
        }

        /**
         * Reuses the recycled view when given one; the list field mList is supplied by the adapter
         * base class.
         */
        @Override
        public View bindView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = new WheelItem(context);
            }
            WheelItem wheelItem = (WheelItem) view;
            wheelItem.setText(mList.get(position).name);
            return view;
        }
    }
    public interface OnAddressSelectListener {
        void onAreaIdSelected(int level, String areaId);
        void onAddressSelected(AddressBean province, AddressBean city, AddressBean county);
    }
}
