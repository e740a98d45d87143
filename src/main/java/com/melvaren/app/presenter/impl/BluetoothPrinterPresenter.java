/*
 * Tracks three Bluetooth device lists for a printer screen and pushes them to the view. Connected
 * devices are read each time from the BluetoothDeviceManager singleton, bonded devices are held in
 * mBondedDeviceList minus any connected ones, and discovery results are held in mSearchDeviceList.
 * A BroadcastReceiver is registered in registerLocalReceivers and unregistered in onDestroyView,
 * and it feeds discovery, bonding and link-loss events into these lists. Connecting runs on a
 * worker thread: an unbonded device is first bonded, and once the bond-state broadcast reports
 * BOND_BONDED the receiver calls connect again to open the link. View updates from the worker are
 * posted through mActivity.runOnUiThread, and mView becomes null after onDestroyView.
 */
package com.melvaren.app.presenter.impl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.melvaren.app.callback.BluetoothView;
import com.melvaren.app.device.BluetoothDeviceManager;
import com.melvaren.app.dialog.BluetoothUtils;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;

import java.util.ArrayList;
import java.util.List;

public class BluetoothPrinterPresenter extends AbsPresenter implements IBluetoothPrinterPresenter {

    /**
     * Nullable because onDestroyView sets it to null; callers test it before use.
     */
    @Nullable
    private BluetoothView mView;

    /**
     * Bonded devices that are not currently connected; rebuilt in init and onActivityResult, a
     * device leaves it on a successful connect and comes back on disconnect.
     */
    private List<BluetoothDevice> mBondedDeviceList = new ArrayList<>();
    /**
     * Devices found by discovery that were neither connected, bonded nor already listed when
     * found; only the receiver adds to it, and the contains guard keeps entries unique.
     */
    private List<BluetoothDevice> mSearchDeviceList = new ArrayList<>();

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread as the
     * list changes that connect posts through runOnUiThread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Connected devices are read fresh from the manager on each event rather than
                // cached here.
                final List<BluetoothDevice> connectedList = BluetoothDeviceManager.getInstance().getConnectedDevices();
                // 过滤掉已经连接上的蓝牙设备
                // 过滤掉已经配对好的蓝牙设备
                // 过滤掉已经查找出来的蓝牙设备
                // 过滤4.0及以上的蓝牙设备
                if (
                            !connectedList.contains(bluetoothDevice)
                        &&  !mBondedDeviceList.contains(bluetoothDevice)
                        &&  !mSearchDeviceList.contains(bluetoothDevice)
                        && (Build.VERSION.SDK_INT < 18 || bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE)) {
                    // Example: with bonded {A} and connected {B}, a newly found classic device X
                    // passes all four tests, is added, and the view redraws with all three lists.
                    mSearchDeviceList.add(bluetoothDevice);
                    if (mView != null) {
                        mView.showDevices(connectedList, mBondedDeviceList, mSearchDeviceList);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)){
                // Fires when discovery ends whether or not any device was found, and reports the
                // no-device state to the view.
                if (mView != null) {
                    mView.showNoDevice();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // If the extra is missing, the default 10 equals BluetoothDevice.BOND_NONE, so the
                // event is handled as an unbond.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 10);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    if (device != null) {
                        // Second step of pairing begun by connect: now that the device is bonded,
                        // connect runs again and this time reaches the connection branch.
                        connect(device);
                    }
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    if (mView != null) {
                        // device may be null here, since only the BOND_BONDED branch checks it.
                        mView.showDisconnected(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A dropped link from a bonded or connected device is treated like a user
                // disconnect, so the device moves back into the bonded list.
                if (bluetoothDevice != null && (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED
                        || isConnected(bluetoothDevice))) {
                    disconnect(bluetoothDevice);
                }
            }
        }
    };

    public BluetoothPrinterPresenter(@NonNull BluetoothView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init() {
        // init calls the view directly on the caller's thread, unlike checkAdapter, which posts
        // its view calls.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (mView != null) {
                mView.startScan();
            }
            return;
        }

        if (BluetoothUtils.isAdapterEnabled(adapter)) {
            List<BluetoothDevice> connectedDeviceList = BluetoothDeviceManager.getInstance().getConnectedDevices();
            List<BluetoothDevice> bondedDeviceList = BluetoothUtils.getBondedDeviceList(adapter);
            // Rebuilds the bonded list from the adapter and then removes connected devices, e.g.
            // bonded {A, B} with B connected gives {A}.
            mBondedDeviceList.clear();
            mBondedDeviceList.addAll(bondedDeviceList);
            mBondedDeviceList.removeAll(connectedDeviceList);
            if (mView != null) {
                // The search list is passed as it stands; init does not clear it.
                mView.showDevices(connectedDeviceList, mBondedDeviceList, mSearchDeviceList);
            }
        } else {
            if (mView != null) {
                mView.stopScan();
            }
        }
    }

    /**
     * 检查蓝牙设备
     */
    private BluetoothAdapter checkAdapter() {
        // Used from the worker thread, so view calls are posted to the UI thread; returns the
        // adapter only when it exists and is enabled, otherwise null after notifying the view.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            if (mView != null && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.startScan();
                    }
                });
            }
            return null;
        }

        if (BluetoothUtils.isAdapterEnabled(adapter)) {
            return adapter;
        } else {
            if (mView != null && mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.stopScan();
                    }
                });
            }
            return null;
        }
    }

    @Override
    public void connect(final BluetoothDevice device) {
        // Without a view there is nowhere to report, so no thread is started.
        if (mView == null) {
            return;
        }
        // Each call starts a new thread; repeated calls for the same device are not merged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                BluetoothAdapter adapter = checkAdapter();
                if (adapter == null) {
                    return;
                }
                int bondState = device.getBondState();
                // An unbonded device is only bonded here; the connection itself follows when the
                // receiver's BOND_BONDED branch calls connect again.
                if (bondState == BluetoothDevice.BOND_NONE) {
                    boolean resultState = BluetoothUtils.bondDevice(device);
                    // 查找监听器是否删除
                    if (mView != null) {
                        // Copied into a final local so the posted Runnable can read it.
                        final boolean success = resultState;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    mView.showPaired(device);
                                } else {
                                    mView.showDisconnected(device);
                                }
                            }
                        });
                    }
                    return;
                } else if (bondState == BluetoothDevice.BOND_BONDING) {
                    // A bond already in progress is reported as paired, and the rest waits for the
                    // bond-state broadcast.
                    if (mView != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mView.showPaired(device);
                            }
                        });
                    }
                    return;
                }

                BluetoothDeviceManager manger = BluetoothDeviceManager.getInstance();
                // Runs on the worker thread, off the UI thread.
                boolean isConnected = manger.connect(device, mContext);

                if (isConnected) {
                    final List<BluetoothDevice> connectedList = manger.getConnectedDevices();
                    // On success the device leaves the bonded and search lists so it appears only
                    // under connected. These lists are changed on the UI thread.
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBondedDeviceList.remove(device);
                                mSearchDeviceList.remove(device);
                                if (mView != null) {
                                    mView.showDevices(connectedList, mBondedDeviceList, mSearchDeviceList);
                                    mView.showConnected(device);
                                }
                            }
                        });
                    }
                } else {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mView != null) {
                                    // A failed connect is reported through showConnecting and
                                    // leaves both lists unchanged.
                                    mView.showConnecting(device);
                                }
                            }
                        });
                    }
                }
            }

        }).start();
    }

    @Override
    public void connect(String address) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            if (mView != null) {
                mView.startScan();
            }
            return;
        }

        if (BluetoothUtils.isAdapterEnabled(defaultAdapter)) {
            // Only bonded, non-connected devices are searched, so the address of an already
            // connected or unknown device ends in showConnecting(null).
            for (BluetoothDevice device : mBondedDeviceList) {
                if (device.getAddress().equals(address)) {
                    connect(device);
                    return;
                }
            }
            if (mView != null) {
                mView.showConnecting(null);
            }
        } else {
            if (mView != null) {
                mView.stopScan();
            }
        }
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        BluetoothDeviceManager manager = BluetoothDeviceManager.getInstance();
        // Runs on the caller's thread, which is the main thread when the receiver calls it.
        manager.disconnect(device);
        List<BluetoothDevice> connectedList = manager.getConnectedDevices();
        // The device joins the bonded list even if it was not there before; the contains check
        // keeps it from being added twice.
        if (!mBondedDeviceList.contains(device)) {
            mBondedDeviceList.add(device);
        }
        if (mView != null) {
            mView.showDevices(connectedList, mBondedDeviceList, mSearchDeviceList);
        }
    }

    @Override
    public void disconnect(String address) {
        List<BluetoothDevice> connectedDevices = BluetoothDeviceManager.getInstance().getConnectedDevices();
        // Only the first connected device with a matching address is disconnected; no match does
        // nothing.
        for (BluetoothDevice device : connectedDevices) {
            if (device.getAddress().equals(address)) {
                disconnect(device);
                break;
            }
        }
    }

    @Override
    public boolean isConnected(BluetoothDevice device) {
        return BluetoothDeviceManager.getInstance().getConnectedDevices().contains(device);
    }

    @Override
    public boolean isSearching() {
        // checkAdapter may post startScan or stopScan to the view as a side effect when the
        // adapter is missing or off.
        BluetoothAdapter bluetoothAdapter = checkAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            return BluetoothUtils.isAdapterDiscovering(bluetoothAdapter);
        }
    }

    @Override
    public void enableBluetooth(int requestCode) {
        if (mView != null) {
            // The enable request is launched only when the view is a support Fragment or an
            // Activity; otherwise nothing happens and no result arrives.
            if (mView instanceof Fragment) {
                Fragment fragment = (Fragment) mView;
                fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            } else if (mView instanceof Activity) {
                Activity activity = (Activity) mView;
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            }
        }
    }

    @Override
    public void searchBluetoothDevices() {
        BluetoothAdapter bluetoothAdapter = checkAdapter();
        if (bluetoothAdapter != null) {
            // Found devices arrive as ACTION_FOUND broadcasts and the end as
            // ACTION_DISCOVERY_FINISHED, both handled by mReceiver.
            BluetoothUtils.startDiscovery(bluetoothAdapter);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK here is treated as Bluetooth having been switched on. mBondedDeviceList gets
        // every bonded device except connected ones, as in init. The local bondedList is
        // then trimmed to prune the search list.
        if (resultCode == Activity.RESULT_OK) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            List<BluetoothDevice> bondedList = BluetoothUtils.getBondedDeviceList(defaultAdapter);
            mBondedDeviceList.clear();
            mBondedDeviceList.addAll(bondedList);
            mBondedDeviceList.removeAll(BluetoothDeviceManager.getInstance().getConnectedDevices());
            if (mView != null) {
                List<BluetoothDevice> connectedList = BluetoothDeviceManager.getInstance().getConnectedDevices();
                // Example: bonded {A, B}, connected {B}, search {B, A, C}: bondedList becomes {A},
                // then search drops B and then A, leaving {C}.
                bondedList.removeAll(connectedList);
                mSearchDeviceList.removeAll(connectedList);
                mSearchDeviceList.removeAll(bondedList);
                mView.showDevices(connectedList, mBondedDeviceList, mSearchDeviceList);
            }
        } else {
            if (mView != null) {
                // Any other result code, including a cancel, shows the scanning state.
                mView.showScanning();
            }
        }

        // Returns true for every request code.
        return true;
    }

    @Override
    public void onDestroyView() {
        // Discovery is cancelled and the receiver removed before mView is nulled, and mView is
        // nulled before super, so posted updates that check mView skip the view.
        BluetoothUtils.cancelDiscovery(BluetoothAdapter.getDefaultAdapter());
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        this.mView = null;

        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        if (mContext != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // These are system broadcasts, so the receiver is registered directly on mContext
            // rather than through the returned action list, and onDestroyView unregisters it.
            mContext.registerReceiver(mReceiver, intentFilter);
        }
        return super.registerLocalReceivers();
    }

}
