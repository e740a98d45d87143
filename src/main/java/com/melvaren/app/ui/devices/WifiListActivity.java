/*
 * Lets the user pick one of the device's saved Wi-Fi networks and returns its name to the caller.
 * launch starts it for a result. onCreate runs findWidget, initWidget and setListener in that
 * order, because the later two use the ListView found by the first. Tapping a row puts the name
 * under "extra.wifi" with RESULT_OK and finishes; leaving any other way sets no result here.
 */
package com.melvaren.app.ui.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.WifiHelper;
import com.melvaren.app.ui.res.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 类：选择Wifi列表的Activity<br/>
 */
public class WifiListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView wifiListView;

    /**
     * The chosen name comes back to the caller's onActivityResult under requestCode.
     */
    public static void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, WifiListActivity.class), requestCode);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        wifiListView = ((ListView) findViewById(R.id.wifi_lv));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("选择无线网络");
        // The adapter reads the saved networks once, when it is built, so the list doesn't change
        // while the screen is open.
        wifiListView.setAdapter(new WifiNameAdapter(mContext));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's getItem, which is the cleaned name string.
        String wifi = (String) wifiListView.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.putExtra("extra.wifi", wifi);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void setListener() {
        super.setListener();
        wifiListView.setOnItemClickListener(this);
    }

    /**
     * 类：WIFI适配器<br/>
     * 功能描述：WIFI适配器<br/>
     */
    private static class WifiNameAdapter extends BaseAdapter {

        private List<String> wifiNames;
        private LayoutInflater inflater;

        /**
         * Loads the saved network names once; the list is never changed afterwards.
         */
        WifiNameAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            wifiNames = new ArrayList<>();

            List<WifiConfiguration> wifiList = WifiHelper.getSavedNetworks(context);
            for (WifiConfiguration config : wifiList) {
                // Every double-quote character is removed, not just the outer pair, so a stored
                // "\"Home\"" becomes Home.
                String name = config.SSID.replace("\"", "");
                wifiNames.add(name);
            }
        }

        @Override
        public int getCount() {
            return wifiNames.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The tag holds the name TextView itself, because a row has no other widget to cache.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView nameTv;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_wifi, parent, false);
                nameTv = ((TextView) convertView.findViewById(R.id.wifi_name_tv));
                convertView.setTag(nameTv);
            } else {
                nameTv = ((TextView) convertView.getTag());
            }
            nameTv.setText(wifiNames.get(position));
            return convertView;
        }
    }
}
