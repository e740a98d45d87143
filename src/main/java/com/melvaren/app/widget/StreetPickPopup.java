/*
 * Shows a bottom-anchored popup with a three-row wheel of street names and cancel and OK buttons.
 * setStreets hands the same list both to the wheel and to the streets field, so the wheel's
 * current position indexes straight into streets when OK is tapped. OK dismisses the popup and
 * then passes the chosen AddressBean to the listener, while cancel only dismisses.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.common.res.R;
import com.melvaren.useragent.bean.AddressBean;
import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.widget.WheelItem;
import com.wx.wheelview.widget.WheelView;

import java.util.List;

public class StreetPickPopup implements View.OnClickListener {

    private Context context;
    private View contentView;
    private PopupWindow popupWindow;

    private TextView cancelView;
    private TextView okView;
    private WheelView wheelView;

    private List<AddressBean> streets;

    private OnStreetSelectListener selectListener;

    public StreetPickPopup(Context context) {
        this.context = context;

        contentView = View.inflate(this.context, R.layout.widget_street_pick_view, null);

        // Built without the focusable flag, which the next line turns on; no background drawable
        // is set here.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        initViews();
        initWheel();
        bindListeners();
    }

    private void initViews() {
        cancelView = (TextView) contentView.findViewById(R.id.choose_street_cancel_tv);
        okView = (TextView) contentView.findViewById(R.id.choose_street_ok_tv);
        wheelView = (WheelView) contentView.findViewById(R.id.street_wheel_view);
    }

    private void initWheel() {
        wheelView.setWheelAdapter(new StreetWheelAdapter(context));
        wheelView.setSkin(WheelView.Skin.Holo);
        // Shows three rows of the wheel at a time.
        wheelView.setWheelSize(3);
    }

    private void bindListeners() {
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    /**
     * 显示PopupWindow
     */
    public void show(View parent) {
        // Placed at the bottom of the parent's window with no offset.
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置选择街道监听器
     */
    public void setOnStreetSelectListener(OnStreetSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * 设置街道列表
     */
    public void setStreets(List<AddressBean> streets) {
        // The field must be the same list the wheel shows, because onClick maps the wheel position
        // back into it.
        this.streets = streets;
        wheelView.setWheelData(this.streets);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.choose_street_cancel_tv) {
            popupWindow.dismiss();
        } else if (id == R.id.choose_street_ok_tv) {
            // The popup closes before the listener runs, and the wheel position is read after
            // dismiss.
            popupWindow.dismiss();

            if (selectListener != null) {
                // The wheel's current position picks the street from the same list it displays;
                // for a list of 5 streets with the third row centred, position 2 sends the third
                // AddressBean.
                int position = wheelView.getCurrentPosition();
                AddressBean bean = streets.get(position);
                selectListener.onStreetSelected(bean);
            }
        }
    }

    /**
     * street选择数据源适配器
     */
    private class StreetWheelAdapter extends BaseWheelAdapter<AddressBean> {

        private Context context;

        StreetWheelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View bindView(int position, View view, ViewGroup parent) {
            WheelItem item;

            // Reuses the recycled view as a WheelItem when one is given, creating one only when
            // the wheel has none.
            if (view == null) {
                item = new WheelItem(context);
            } else {
                item = (WheelItem) view;
            }

            AddressBean bean = mList.get(position);
            item.setText(bean.name);

            return item;
        }
    }

    /**
     * 街道选择监听器
     */
    public interface OnStreetSelectListener {

        void onStreetSelected(AddressBean bean);
    }
}
