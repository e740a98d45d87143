/*
 * Shows a settings screen that lists three fixed print option labels through a
 * DeviceSettingAdapter. onCreate sets the layout and context, then runs initViews to find the list
 * view, initData to fill settingItems and attach the adapter, and setListeners last.
 */
package com.melvaren.app.jinchuhuo.ui.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.app.jinchuhuo.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageSettingActivity extends BaseActivity {

    private Context context;

    private ListView settingListView;

    /**
     * Only appended to, in initData, so each call to initData adds the three labels again.
     */
    private List<String> settingItems = new ArrayList<>();

    public static void start(Context context) {
        context.startActivity(new Intent(context, DeviceManageSettingActivity.class));
    }

    @Override
    protected String getTitleText() {
        return "蓝牙设备设置页面";
    }

    @Override
    protected void initViews() {
        super.initViews();

        settingListView = (ListView) findViewById(R.id.device_manage_setting_lv);
    }

    @Override
    protected void initData() {
        super.initData();

        titleTextView.setText("设置");

        settingItems.add("出货开单即可打印");
        settingItems.add("进货开单即可打印");
        settingItems.add("允许在货单详情页打印");

        // context is this activity, assigned in onCreate before initData runs.
        DeviceSettingAdapter adapter = new DeviceSettingAdapter(context, settingItems);
        settingListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage_setting);
        context = DeviceManageSettingActivity.this;

        initViews();
        initData();
        setListeners();
    }

}
