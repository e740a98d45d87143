/*
 * Flattens a list of PrinterInfo into a mixed list of String headers, each followed by its
 * printers, and shows them in a SwipePartMenuListView using two view types. rebuildItems groups
 * the printers by printerType under fixed headers, refreshSwipePositions tells the list view which
 * positions are headers so they can't be swiped, and updatePrinters runs both and then notifies.
 * The constructor and updatePrinters run rebuildItems before refreshSwipePositions because header
 * positions are read from the rebuilt list. Connect buttons and header add icons report to
 * PrinterActionListener, while setting buttons open PrinterSettingActivity directly.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.hal.PrinterManager;
import com.melvaren.app.helper.DeviceTypeChecker;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.swipemenu.SwipePartMenuListView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 类：打印机列表适配器<br/>
 * 功能描述：打印机列表适配器<br/>
 */
public class PrinterListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Receives the header positions that must not open a swipe menu.
     */
    private SwipePartMenuListView swipeListView;

    private List<Object> items;//字符串是标题,PrinterInfo是打印机
    private Context context;

    /**
     * May stay null; the connect and add handlers check for null, so those taps do nothing until a
     * listener is set.
     */
    private PrinterActionListener actionListener;


    /**
     * printerInfos must not be null, since rebuildItems iterates it.
     */
    public PrinterListAdapter(Context context, List<PrinterInfo> printerInfos, SwipePartMenuListView swipeListView) {
        items = new ArrayList<>();
        this.context = context;
        this.swipeListView = swipeListView;
        inflater = LayoutInflater.from(context);
        rebuildItems(printerInfos);
        refreshSwipePositions();
    }

    /*
    获取打印机视图项
     */
    private View getPrinterView(int position, View convertView, ViewGroup parent) {
        PrinterViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new PrinterViewHolder();

            View printerView = inflater.inflate(R.layout.item_printer_devices, parent, false);
            viewHolder.iconIv = (ImageView) printerView.findViewById(R.id.printer_connect_iv);
            viewHolder.titleTv = (TextView) printerView.findViewById(R.id.printer_title_tv);
            viewHolder.macTv = (TextView) printerView.findViewById(R.id.printer_mac_tv);
            viewHolder.connectTv = (TextView) printerView.findViewById(R.id.printer_connect_tv);
            viewHolder.settingTv = (TextView) printerView.findViewById(R.id.printer_setting_tv);
            viewHolder.dividerView = printerView.findViewById(R.id.printer_last_divider);

            printerView.setTag(viewHolder);

            convertView = printerView;
        } else {
            viewHolder = (PrinterViewHolder) convertView.getTag();
        }

        // getView sends only positions whose item is a PrinterInfo to this method, so the cast
        // matches.
        PrinterInfo printerInfo = (PrinterInfo) items.get(position);

        bindPrinterView(viewHolder, printerInfo);

        // The bottom divider shows only on the last row of the whole list, whatever its type.
        int lastPosition = getCount() - 1;
        if (position == lastPosition) {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dividerView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void bindPrinterView(PrinterViewHolder viewHolder, final PrinterInfo printerInfo) {
        viewHolder.titleTv.setText(printerInfo.name);
        String macAddress = printerInfo.mac;
        if (TextUtils.isEmpty(macAddress)) {
            viewHolder.macTv.setVisibility(View.GONE);
        } else {
            viewHolder.macTv.setVisibility(View.VISIBLE);
            viewHolder.macTv.setText(macAddress);
        }

        // The icon and button visibility are reset before the switch because a recycled row keeps
        // whatever the last bind set.
        viewHolder.iconIv.setImageResource(R.drawable.ic_break);
        viewHolder.connectTv.setVisibility(View.VISIBLE);

        // The status picks the label: 0 shows the connect label, 1 shows the connected icon and,
        // for printerType 4, the activate label (otherwise disconnect), 2 shows the bind label,
        // and 3 shows the connected icon and the unbind label.
        switch (printerInfo.status) {
            case 0:
                viewHolder.connectTv.setText("连接");
                break;
            case 1:
                viewHolder.iconIv.setImageResource(R.drawable.ic_connect);
                if (printerInfo.printerType == 4) {
                    viewHolder.connectTv.setText("激活");
                } else {
                    viewHolder.connectTv.setText("断开");
                }
                break;
            case 2:
                viewHolder.connectTv.setText("绑定");
                break;
            case 3:
                viewHolder.iconIv.setImageResource(R.drawable.ic_connect);
                viewHolder.connectTv.setText("解绑");
                break;
            default:
                // An unknown status hides the button. It is made visible again before the switch
                // each time a row is bound.
                viewHolder.connectTv.setVisibility(View.GONE);
                break;
        }

        // For printerType 3, the label set by the status is replaced: PrinterManager holding a
        // printer for this MAC gives the disconnect label, and no such printer gives the connect
        // label. The icon still follows the status.
        if (printerInfo.printerType == 3) {
            if (PrinterManager.getInstance().getPrinter(printerInfo.mac) == null) {
                viewHolder.connectTv.setText("连接");
            } else {
                viewHolder.connectTv.setText("断开");
            }
        }

        // Both listeners are replaced on every bind, so a recycled row acts on the printer it now
        // shows.
        viewHolder.settingTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrinterSettingActivity.launch(context, printerInfo);
            }
        });

        viewHolder.connectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onPrinterConnectClick(printerInfo);
                }
            }
        });
    }

    /*
    获取打印机标题视图
     */
    private View getTitleView(int position, View convertView, ViewGroup parent) {
        PrinterTitleViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new PrinterTitleViewHolder();

            View titleView = inflater.inflate(R.layout.item_printer_title, parent, false);

            viewHolder.categoryTv = (TextView) titleView.findViewById(R.id.printer_category_tv);
            viewHolder.iconIv = (ImageView) titleView.findViewById(R.id.printer_icon_iv);
            viewHolder.addIv = (ImageView) titleView.findViewById(R.id.printer_add_device_iv);
            viewHolder.dividerView = titleView.findViewById(R.id.printer_title_divider);
            viewHolder.settingTv = (TextView) titleView.findViewById(R.id.printer_setting_tv);

            titleView.setTag(viewHolder);

            convertView = titleView;
        } else {
            viewHolder = (PrinterTitleViewHolder) convertView.getTag();
        }

        // getView sends only String items here.
        String category = (String) items.get(position);
        viewHolder.categoryTv.setText(category);

        // Only the inner printer header from rebuildItems contains this text. It hides the icon
        // and add button and shows a setting button that opens the inner printer from
        // AppPreferences, not an entry of this list.
        if (category.contains("内联")) {
            viewHolder.iconIv.setVisibility(View.GONE);
            viewHolder.addIv.setVisibility(View.GONE);
            viewHolder.settingTv.setVisibility(View.VISIBLE);

            viewHolder.settingTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrinterSettingActivity.launch(context, AppPreferences.getInnerPrinter());
                }
            });
        } else {
            viewHolder.iconIv.setVisibility(View.VISIBLE);
            viewHolder.addIv.setVisibility(View.VISIBLE);
            viewHolder.settingTv.setVisibility(View.GONE);
        }

        // Attached on every header, including the inner one where the add button is hidden.
        viewHolder.addIv.setOnTouchListener(new TouchFeedbackListener());

        // Each add button reports the printerType that rebuildItems uses to group printers under
        // that header: 2, 3 or 4. The cloud header shows a scan drawable instead of an add
        // drawable.
        if ("蓝牙打印机".equals(category)) {
            viewHolder.iconIv.setImageResource(R.drawable.ic_printer_bluetooth);
            viewHolder.addIv.setImageResource(R.drawable.btn_setting_goods_add);
            viewHolder.addIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAddPrinterClick(2);
                    }
                }
            });
        } else if ("网络打印机".equals(category)) {
            viewHolder.iconIv.setImageResource(R.drawable.ic_printer_wifi);
            viewHolder.addIv.setImageResource(R.drawable.btn_setting_goods_add);
            viewHolder.addIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAddPrinterClick(3);
                    }
                }
            });
        } else if ("云打印机".equals(category)) {
            viewHolder.iconIv.setImageResource(R.drawable.ic_printer_cloud);
            viewHolder.addIv.setImageResource(R.drawable.btn_setting_goods_scan);
            viewHolder.addIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onAddPrinterClick(4);
                    }
                }
            });
        }

        // Same last-row divider rule as printer rows.
        int lastPosition = getCount() - 1;
        if (position == lastPosition) {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dividerView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /*
    把标题位置传给列表项
     */
    private void refreshSwipePositions() {
        // For example, items [inner header, Bluetooth header, printer, network header, cloud
        // header] give header positions 0, 1, 3 and 4.
        List<Integer> swipePositions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof String) {
                swipePositions.add(i);
            }
        }
        swipeListView.setCannotSwipePositionList(swipePositions);
    }

    /**
     * Clears and refills items in display order: the inner header if any, then Bluetooth, then
     * network, then cloud. The Bluetooth and cloud headers appear even with no printers under
     * them. Entries with printerType 1 only cause the inner header and get no row of their own;
     * entries of any other type outside 2 to 4 are left out.
     */
    private void rebuildItems(List<PrinterInfo> printerInfos) {
        items.clear();

        List<PrinterInfo> bluetoothList = new ArrayList<>();
        List<PrinterInfo> wifiList = new ArrayList<>();
        List<PrinterInfo> cloudList = new ArrayList<>();

        for (PrinterInfo info : printerInfos) {
            if (info.printerType == 2) {
                bluetoothList.add(info);
            } else if (info.printerType == 3) {
                wifiList.add(info);
            } else if (info.printerType == 4) {
                cloudList.add(info);
            }
        }

        boolean hasInnerPrinter = hasBuiltInPrinter(printerInfos);
        if (hasInnerPrinter) {
            items.add("内联打印机");
        }

        items.add("蓝牙打印机");
        items.addAll(bluetoothList);

        // When DeviceTypeChecker.isTypeTwo() is true, the network header and all type-3 printers
        // are left out.
        if (!DeviceTypeChecker.isTypeTwo()) {
            items.add("网络打印机");
            items.addAll(wifiList);
        }

        items.add("云打印机");
        items.addAll(cloudList);
    }

    /**
     * True as soon as any entry has printerType 1; an empty list gives false.
     */
    private boolean hasBuiltInPrinter(List<PrinterInfo> printerInfoList) {
        boolean hasInnerPrinter = false;
        for (PrinterInfo printerInfo : printerInfoList) {
            if (printerInfo.printerType == 1) {
                hasInnerPrinter = true;
                break;
            }
        }
        return hasInnerPrinter;
    }

    /*
    传入位置获取打印机对象,标题项返回null
     */
    @Nullable
    public PrinterInfo getPrinterAt(int position) {
        Object object = items.get(position);
        if (object instanceof PrinterInfo) {
            return (PrinterInfo) object;
        }
        return null;
    }

    /**
     * Builds a new list on each call, holding the printers in display order without headers.
     */
    public ArrayList<PrinterInfo> getPrinters() {
        ArrayList<PrinterInfo> printers = new ArrayList<>();

        for (Object object : items) {
            if (object instanceof PrinterInfo) {
                printers.add((PrinterInfo) object);
            }
        }

        return printers;
    }


    public void setActionListener(PrinterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Rebuilds before refreshing the swipe positions, then redraws.
     */
    public void updatePrinters(List<PrinterInfo> printerInfos) {
        rebuildItems(printerInfos);
        refreshSwipePositions();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // 0 for String headers and 1 for PrinterInfo rows, as set in getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes only from the item's class, so any non-PrinterInfo item is treated as a
        // header.
        int type = 0;

        Object object = items.get(position);
        if (object instanceof PrinterInfo) {
            type = 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int currentType = getItemViewType(position);
        switch (currentType) {
            case 0:
                convertView = getTitleView(position, convertView, parent);
                break;
            case 1:
                convertView = getPrinterView(position, convertView, parent);
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * onAddPrinterClick receives 2, 3 or 4, depending on the header whose add button was tapped.
     */
    public interface PrinterActionListener {
        void onPrinterConnectClick(PrinterInfo printerInfo);

        void onAddPrinterClick(int printType);
    }

    /**
     * The header's icon and add button are hidden for the inner printer header, which shows its
     * setting button instead.
     */
    private class PrinterTitleViewHolder {
        private TextView categoryTv;
        private ImageView iconIv;
        private ImageView addIv;
        private View dividerView;
        private TextView settingTv;
    }

    /**
     * Widgets of one printer row; the divider shows only when the row is last.
     */
    private class PrinterViewHolder {
        private ImageView iconIv;
        private TextView titleTv;
        private TextView macTv;
        private TextView connectTv;
        private TextView settingTv;
        private View dividerView;
    }
}
