package com.melvaren.app.ui.devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.callback.printer.CategoryListView;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.List;

/**
 * 打印机设置: 名称和纸张宽度, 保存后发送 action.savePrinterInfo
 */
public class PrinterSettingActivity extends BaseActivity implements CategoryListView {

    private EditText nameEt;
    private RadioGroup paperRg;

    private PrinterInfo printerInfo;
    protected IPrinterPresenter printerPresenter;

    /**
     * 设置已有的或新建的打印机
     */
    public static void startForPrinterInfo(Context context, PrinterInfo printerInfo) {
        Intent intent = new Intent(context, PrinterSettingActivity.class);
        intent.putExtra("extra.printerInfo", printerInfo);
        context.startActivity(intent);
    }

    public static void launch(Context context, PrinterInfo printerInfo) {
        startForPrinterInfo(context, printerInfo);
    }

    /**
     * 蓝牙打印机
     */
    public static void startForBluetoothDevice(Context context, BluetoothDevice device) {
        PrinterInfo printerInfo = new PrinterInfo();
        printerInfo.mac = device.getAddress();
        printerInfo.name = device.getName();
        printerInfo.printerType = PrinterInfo.TYPE_BLUETOOTH;
        startForPrinterInfo(context, printerInfo);
    }

    /**
     * 云打印机: 扫描到的二维码为绑定号, 已绑定的打印机传入 printerInfo
     */
    public static void start(Context context, String qrCode, PrinterInfo printerInfo) {
        if (printerInfo == null) {
            printerInfo = new PrinterInfo();
            printerInfo.mac = qrCode;
            printerInfo.bindID = qrCode;
            printerInfo.name = qrCode;
            printerInfo.printerType = PrinterInfo.TYPE_CLOUD;
        }
        startForPrinterInfo(context, printerInfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.LayoutRes.activity_printer_setting);
        printerInfo = getIntent().getParcelableExtra("extra.printerInfo");
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEt = (EditText) findViewById(R2.IdRes2.printer_setting_name_et);
        paperRg = (RadioGroup) findViewById(R2.IdRes2.printer_setting_paper_rg);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("打印机设置");
        nameEt.setText(printerInfo.name);
        paperRg.check(printerInfo.paperSize == PrinterInfo.PAPER_SIZE_80
                ? R2.IdRes2.printer_setting_paper80_rb : R2.IdRes2.printer_setting_paper58_rb);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R2.Menu2.menu_edit_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R2.IdRes2.menu_item_save) {
            printerInfo.name = nameEt.getText().toString();
            printerInfo.paperSize = paperRg.getCheckedRadioButtonId() == R2.IdRes2.printer_setting_paper80_rb
                    ? PrinterInfo.PAPER_SIZE_80 : PrinterInfo.PAPER_SIZE_58;
            printerPresenter.savePrinter(printerInfo);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showError(String message) {
        // 成功时为空字符串或"保存成功"
        if (TextUtils.isEmpty(message) || "保存成功".equals(message)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.savePrinterInfo"));
            finish();
        } else {
            ToastUtils.showShortToast(mContext, message);
        }
    }

    @Override
    public void showCategories(List<Category> categories) {
    }
}
