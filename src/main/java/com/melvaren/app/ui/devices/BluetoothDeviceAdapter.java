/*
 * Feeds a ListView with one flat run of rows: a header for connected devices, one row per
 * connected device, a header for available devices, one row per available device, and a final
 * search row. getCount, getItemViewType and getView each work out the row kind from the two list
 * sizes with the same arithmetic, so a change to the row layout has to be made in all three. The
 * owner fills the lists through the two setters and registers listeners. getView then wires taps
 * to those listeners: an available device asks to connect, a connected device reports a selection,
 * the disconnect icon asks to disconnect, and the search row asks for a search. Neither setter
 * notifies the list, so the caller has to call notifyDataSetChanged after changing the devices.
 */
package com.melvaren.app.ui.devices;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.ui.res.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    /**
     * Used only to inflate the row layouts in getView.
     */
    private Context context;

    /**
     * May stay null; every click handler checks for null first, so taps do nothing until a
     * listener is set.
     */
    private DeviceActionListener deviceActionListener;
    private SearchListener searchListener;

    /**
     * Both device lists stay null until their setter is first called; the counting code treats
     * null as an empty group.
     */
    private List<BluetoothDevice> connectedDevices;
    private List<BluetoothDevice> availableDevices;
    /**
     * Receives taps on connected device rows, as opposed to the connect and disconnect actions of
     * deviceActionListener.
     */
    private DeviceSelectListener deviceClickListener;

    public BluetoothDeviceAdapter(Context context) {
        this.context = context;
    }

    public void setDeviceActionListener(DeviceActionListener actionListener) {
        this.deviceActionListener = actionListener;
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    public void setDeviceClickListener(DeviceSelectListener listener) {
        this.deviceClickListener = listener;
    }

    /**
     * Copies the given devices into a list the adapter owns, reusing the same list instance after
     * the first call; devices must not be null, because addAll throws on a null argument.
     */
    public void setConnectedDevices(List<BluetoothDevice> devices) {
        if (connectedDevices != null) {
            connectedDevices.clear();
        } else {
            connectedDevices = new ArrayList<>();
        }
        connectedDevices.addAll(devices);
    }

    /**
     * Same copy-into-owned-list rule as setConnectedDevices, for the available group.
     */
    public void setAvailableDevices(List<BluetoothDevice> devices) {
        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }

        availableDevices.addAll(devices);
    }

    /**
     * Adds the three fixed rows to both group sizes; for example, 2 connected and 3 available give
     * 1 + 2 + 1 + 3 + 1 = 8 rows.
     */
    @Override
    public int getCount() {
        int count = 1;// 代表"已连接设备"组中的标题项
        if (connectedDevices != null) {
            count += connectedDevices.size();// 代表"已连接设备"组中的内容项
        }

        count += 1;// 代表"可连接设备"组中的标题项

        if (availableDevices != null) {
            count += availableDevices.size();// 代表"可连接设备"中的内容项
        }

        count += 1;// 代表"可连接设备"中的刷新项

        return count;

    }

    /**
     * Returns null for every row, so a caller can't get the device through getItem or
     * getItemAtPosition.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Must cover the values getItemViewType returns: 0 for a header, 1 for a device row, 2 for the
     * search row.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * With 2 connected and 3 available: position 0 gives 0, 1 to 2 give 1, 3 gives 0 (the second
     * header), 4 to 6 give 1 and 7 gives 2; any position past the end stays -1.
     */
    @Override
    public int getItemViewType(int position) {
        int connectedDeviceCount = 0;
        if (connectedDevices != null) {
            connectedDeviceCount = connectedDevices.size();
        }

        int availableDeviceCount = 0;
        if (availableDevices != null) {
            availableDeviceCount = availableDevices.size();
        }

        int type = -1;
        if (position == 0) {
            type = 0;// 代表"已连接设备"组中的标题项
        } else if (position > 0 && position <= connectedDeviceCount) {
            type = 1;// 代表"已连接设备"组中的内容项
        } else if (position == connectedDeviceCount + 1) {
            type = 0;// 代表"可连接设备"组中的标题项
        } else if (position > connectedDeviceCount + 1 && position <= connectedDeviceCount + 1 + availableDeviceCount) {
            type = 1;// 代表"可连接设备"组中的内容项
        } else if (position == connectedDeviceCount + 1 + availableDeviceCount + 1) {
            type = 2;// 代表"可连接设备"组中的刷新项
        }
        return type;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        // A new layout is inflated only when convertView is null. Because the view types are
        // declared, ListView hands back only a view of the same type, so the holder taken from its
        // tag has the widgets this type needs.
        View backView = convertView;
        DeviceViewHolder holder;
        if (backView == null) {
            holder = new DeviceViewHolder();
            switch (getItemViewType(position)) {
                case 0:
                    backView = View.inflate(context, R.layout.item_device_title, null);
                    holder.titleTv = (TextView) backView.findViewById(R.id.device_title_tv);
                    holder.noDeviceLayout = (LinearLayout) backView.findViewById(R.id.device_title_no_device_ll);
                    break;
                case 1:
                    backView = View.inflate(context, R.layout.item_devices_connect, null);
                    holder.deviceIcon = (ImageView) backView.findViewById(R.id.device_iv);
                    holder.deviceNameTv = (TextView) backView.findViewById(R.id.devices_connect_name_tv);
                    holder.disconnectIcon = (ImageView) backView.findViewById(R.id.device_disconnect_iv);
                    break;
                case 2:
                    backView = View.inflate(context, R.layout.item_device_search, null);
                    holder.searchTv = (TextView) backView.findViewById(R.id.device_search_tv);
                    break;
                default:
                    break;
            }
            // backView is still null here only for type -1, which has no layout.
            if (backView != null) {
                backView.setTag(holder);
            }
        } else {
            holder = ((DeviceViewHolder) backView.getTag());
        }

        switch (getItemViewType(position)) {
            case 0:
                // Position 0 is always the connected header, so any other type-0 position is the
                // available header. The empty-state layout is used only under the connected header
                // and only when no device is connected.
                if (position == 0) {
                    holder.titleTv.setText("已连接设备");
                    if (connectedDevices.size() == 0) {
                        holder.noDeviceLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.noDeviceLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleTv.setText("可连接设备");
                }
                break;
            case 1:
                int connectedDeviceCount = 0;
                if (connectedDevices != null) {
                    connectedDeviceCount = connectedDevices.size();
                }

                int availableDeviceCount = 0;
                if (availableDevices != null) {
                    availableDeviceCount = availableDevices.size();
                }

                // Connected rows skip one header, so they use position - 1. Available rows skip
                // both headers and every connected row; with 2 connected, position 4 maps to index
                // 4 - (2 + 2) = 0.
                BluetoothDevice device = null;
                if (position > 0 && position <= connectedDeviceCount) {// 代表"已连接设备"组中的内容项
                    if (connectedDevices != null) {
                        device = connectedDevices.get(position - 1);
                    }
                } else if (position > connectedDeviceCount + 1 && position <= connectedDeviceCount + 1 + availableDeviceCount) {// 代表"可连接设备"组中的内容项
                    if (availableDevices != null) {
                        device = availableDevices.get(position - (connectedDeviceCount + 2));
                    }
                }
                if (device != null) {
                    // Devices whose major class is uncategorized get the printer drawable, and all
                    // others get the generic one.
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
                        holder.deviceIcon.setImageResource(R.drawable.device_manage_printer);
                    } else {
                        holder.deviceIcon.setImageResource(R.drawable.device_manager_other);
                    }
                }

                // The text colour is reset on every bind because a connect tap greys it, and a
                // recycled row would otherwise keep the grey.
                holder.deviceNameTv.setTextColor(Color.rgb(51, 51, 51));
                if (device != null) {
                    String deviceName = device.getName();
                    String deviceMAC = device.getAddress();
                    // The device name is preferred, with the MAC address as fallback; if both are
                    // empty, the text is left as it was.
                    if (TextUtils.isEmpty(deviceName)) {
                        if (!TextUtils.isEmpty(deviceMAC)) {
                            holder.deviceNameTv.setText(deviceMAC);
                        }
                    } else {
                        holder.deviceNameTv.setText(deviceName);
                    }
                }


                // Only connected rows show the disconnect icon.
                if (position > 0 && position <= connectedDeviceCount) {// 代表"已连接设备"组中的内容项
                    holder.disconnectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.disconnectIcon.setVisibility(View.GONE);
                }

                // The icon listener is attached for available rows too, but the icon is GONE
                // there, so it takes no taps.
                if (device != null) {
                    final BluetoothDevice disconnectDevice = device;
                    holder.disconnectIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deviceActionListener != null) {
                                deviceActionListener.onDisconnectClick(disconnectDevice);
                            }
                        }
                    });
                }

                // A tap on an available row first changes the row in place to show the name, a
                // line break and a connecting note in lighter grey (164 instead of 51), then asks
                // the listener to connect. Nothing happens while no listener is set. The note
                // stays until the row is bound again.
                if (position > connectedDeviceCount + 1 && position <= connectedDeviceCount + 1 + availableDeviceCount) {// 代表"可连接设备"组中的内容项
                    if (backView != null) {
                        final DeviceViewHolder itemHolder = holder;
                        final BluetoothDevice connectDevice = device;
                        backView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deviceActionListener != null) {
                                    String deviceName = itemHolder.deviceNameTv.getText().toString();
                                    itemHolder.deviceNameTv.setTextColor(Color.rgb(164, 164, 164));
                                    String deviceStatus = deviceName + "\n正在连接...";
                                    itemHolder.deviceNameTv.setText(deviceStatus);
                                    deviceActionListener.onConnectClick(connectDevice);
                                }
                            }
                        });
                    }
                } else if (position > 0 && position < connectedDeviceCount + 1) {// 代表"已连接设备"组中的内容项
                    if (backView != null) {
                        final BluetoothDevice selectedDevice = device;
                        backView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deviceClickListener != null) {
                                    deviceClickListener.onDeviceSelected(selectedDevice);
                                }
                            }
                        });
                    }
                } else {
                    if (backView != null) {
                        backView.setOnClickListener(null);
                    }
                }
                break;
            case 2:
                // Only the search text takes the tap, not the whole row.
                holder.searchTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (searchListener != null) {
                            searchListener.onSearchClick();
                        }
                    }
                });
                break;
            default:
                break;
        }
        return backView;
    }

    /**
     * Caches the widgets of one row. Only the fields for the row's view type are filled; the rest
     * stay null.
     */
    private static class DeviceViewHolder {
        TextView titleTv;
        LinearLayout noDeviceLayout;
        ImageView deviceIcon;
        TextView deviceNameTv;
        ImageView disconnectIcon;
        TextView searchTv;

    }


    /**
     * Callbacks for the connect and disconnect actions, each given the device of the row that was
     * tapped.
     */
    interface DeviceActionListener {

        void onDisconnectClick(BluetoothDevice device);

        void onConnectClick(BluetoothDevice device);
    }

    /**
     * Called when the search text in the last row is tapped.
     */
    interface SearchListener {
        void onSearchClick();
    }

    /**
     * Called when a connected device row is tapped.
     */
    interface DeviceSelectListener {
        void onDeviceSelected(BluetoothDevice device);
    }

}
