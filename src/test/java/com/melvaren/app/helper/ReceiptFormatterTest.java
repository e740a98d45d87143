package com.melvaren.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.PrinterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A refund receipt on 58 mm paper (30 columns, a Chinese character taking two) right-aligns its
 * amounts and ends with the feed-and-cut command. A QR command declares its Chinese content by
 * the GBK bytes the printers receive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReceiptFormatterTest {

    @Test
    public void refundReceiptRightAlignsAmountsAndCuts() {
        Manifest manifest = new Manifest();
        manifest.amount = 12.5;
        manifest.finalAmount = 10;
        PrinterInfo printer = new PrinterInfo();
        printer.paperSize = 1;

        String receipt = ReceiptFormatter.buildRefundReceipt("小店", "店长", manifest, printer);

        assertTrue(receipt.contains("退单"));
        assertTrue(receipt.contains("\n订单总计: " + spaces(30 - 11 - 6) + "￥12.50\n"));
        assertTrue(receipt.contains("\n退款金额: " + spaces(30 - 11 - 6) + "￥10.00\n"));
        assertTrue(receipt.endsWith(PrinterCommands.getEmptyTextB()));
    }

    @Test
    public void qrCommandDeclaresChineseContentByItsGbkBytes() {
        String content = "https://shop.example.com/小店";
        byte[] command = ByteUtils.toGbkBytes(PrinterCommands.buildQrCommand(content));

        int at = 0;
        while (!(command[at] == 0x1D && command[at + 1] == 0x28 && command[at + 2] == 0x6B
                && command[at + 5] == 0x31 && command[at + 6] == 0x50 && command[at + 7] == 0x30)) {
            at++;
        }
        assertEquals(3 + ByteUtils.toGbkBytes(content).length,
                (command[at + 3] & 0xFF) + 256 * (command[at + 4] & 0xFF));
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }
}
