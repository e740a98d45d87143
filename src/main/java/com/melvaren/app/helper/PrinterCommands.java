/*
 * Builds ESC/POS byte sequences for receipt printers, covering paper cut, QR code, barcode,
 * character size, alignment, bold, and raster images. Most builders wrap the bytes in a String
 * using the platform default charset, while bitmapToEscPos returns raw bytes.
 * countTrailingTerminator recognises either cut sequence at the end of a print buffer and reports
 * its length.
 */
package com.melvaren.app.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvaren.app.dialog.ByteUtils;

import java.io.ByteArrayOutputStream;

/**
 * 打印指令集
 */
public class PrinterCommands {

    public static String getEmptyTextA() {
        // GS V 0: 切纸
        byte[] emptyText = {0x1D, 0x56, 0x00};
        return new String(emptyText);
    }

    public static String getEmptyTextB() {
        // GS V 66 0: 走纸后切纸
        byte[] emptyText = {0x1D, 0x56, 0x42, 0x00};
        return new String(emptyText);
    }

    /**
     * 打印二维码
     *
     * @param text 二维码内容
     */
    public static String buildQrCommand(String text) {
        // The store-data length counts the three bytes 0x31 0x50 0x30 plus the payload and is sent
        // low byte first. For example, 300 payload bytes give len 303, pL 47 and pH 1.
        int len = 3 + ByteUtils.toGbkBytes(text).length;
        byte pL = (byte) (len % 256);
        byte pH = (byte) (len / 256);
        // GS ( k: 模型2, 模块大小8, 纠错等级L, 存储数据, 打印
        byte[] command = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};
        byte[] part1 = ByteUtils.concat(command, new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x08});
        return new String(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(part1, new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30}), new byte[]{0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30}), text.getBytes()), new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}));
    }

    public static String getTypeCommand(int type) {
        // GS ! n: 字符大小
        byte[] command = {0x1D, 0x21, 0x00};
        // GS ! n puts the width factor in the high nibble and the height factor in the low nibble.
        // Type 2 gives 0x11, double width and height. Type 1 gives 0x01, double height only. Any
        // other value keeps normal size.
        if (type == 2) {
            command[2] = 0x11;
        } else if (type == 1) {
            command[2] = 0x01;
        }
        return new String(command);
    }

    public static String getStatusCommand(int status) {
        // ESC a n: 对齐方式
        byte[] command = {0x1B, 0x61, 0x00};
        // ESC a n: 1 centres and 2 right-aligns; any other value keeps 0, which is left alignment.
        if (status == 1) {
            command[2] = 0x01;
        } else if (status == 2) {
            command[2] = 0x02;
        }
        return new String(command);
    }

    public static String getFlagCommand(boolean flag) {
        // ESC E n: 加粗
        byte[] command = {0x1B, 0x45, 0x00};
        if (flag) {
            command[2] = 0x01;
        }
        return new String(command);
    }

    /**
     * 计算结尾需要抹掉的标志文本位数
     *
     * @param buffer 打印缓冲
     */
    public static int countTrailingTerminator(byte[] buffer) {
        int length = 0;
        //检查长度是否足够
        if (buffer.length < 3) {
            return length;
        }
        //检测指定位数是否在指定范围中
        String offsetA = new String(buffer, buffer.length - 3, 3);
        if (offsetA.equals(getEmptyTextA())) {
            //结尾为标志文本A
            length = 3;
        } else if (buffer.length < 4) {
            //长度不够
            length = 0;
        } else {
            //结尾为标志文本B
            byte[] textBytes = getEmptyTextB().getBytes();
            // Only the first three bytes of sequence B are compared, so the final parameter byte
            // may be anything. A buffer ending in 1D 56 42 05 still returns 4.
            if (buffer[buffer.length - 4] == textBytes[0]
                    && buffer[buffer.length - 3] == textBytes[1]
                    && buffer[buffer.length - 2] == textBytes[2]) {
                length = 4;
            }
        }
        return length;
    }

    /**
     * 打印条码
     *
     * @param text 条码内容
     */
    public static String buildBarcodeCommand(String text) {
        String codeText = "";
        if (text.length() < 18) {
            codeText = "" + text;
        } else {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                char temp = text.charAt(i);
                // A digit run ends at a non-digit or at the last character. Runs of 10 or more
                // digits are packed two digits per character; for example, 1234567890 followed by
                // X becomes the chars 12, 34, 56, 78, 90.
                if (temp < '0' || temp > '9' || i == text.length() - 1) {
                    if (i - start >= 10) {
                        if (start == 0) {
                            codeText = "";
                        }
                        codeText = codeText + "";
                        boolean isFirst = true;
                        int digitPair = 0;
                        for (int j = start; j < i; j++) {
                            if (isFirst) {
                                digitPair = (text.charAt(j) - 48) * 10;
                                isFirst = false;
                            } else {
                                digitPair = digitPair + (text.charAt(j) - 48);
                                codeText = codeText + (char) digitPair;
                                isFirst = true;
                            }
                        }
                        codeText = codeText + "";
                        // In a run of odd length the last digit is left unpaired, so start steps
                        // back by one and that digit is copied as plain text together with the
                        // ending character.
                        start = isFirst ? i : i - 1;
                    }
                    for (int j = start; j <= i; j++) {
                        codeText = codeText + text.charAt(j);
                    }
                    start = i + 1;
                }
            }
        }
        byte[] command = {};
        byte[] part1 = ByteUtils.concat(command, new byte[]{});
        // GS k with m set to 0x49, followed by a single length byte equal to the character count
        // of codeText.
        byte[] part2 = ByteUtils.concat(ByteUtils.concat(part1, new byte[]{}), new byte[]{0x1D, 0x6B, 0x49, (byte) codeText.length()});
        return new String(ByteUtils.concat(ByteUtils.concat(part2, codeText.getBytes()), new byte[]{}));
    }


    /**
     * 图片转换成Pos指令代码
     *
     * @param finalBitmap finalBitmap
     */
    public static byte[] bitmapToEscPos(Bitmap finalBitmap) {
        int w = finalBitmap.getWidth();
        int h = finalBitmap.getHeight();

        double proportion = 1.0;
        // Images 350 dots wide or wider are scaled down to 350. For example, 700x200 becomes
        // 350x100, and each output dot samples source pixel (2x, 2y).
        if (w >= 350) {
            proportion = 350.0 / w;
        }

        w = (int) (w * proportion);
        h = (int) (h * proportion);

        byte[] data = new byte[w * h];
        int index = 0;
        for (int nh = 0; nh < h; nh++) {
            for (int nw = 0; nw < w; nw++) {
                int pixelOrg = finalBitmap.getPixel((int) (nw / proportion), (int) (nh / proportion));
                // Luminance uses 0.3/0.59/0.11 weights; a grey value below 200 becomes a black dot
                // (1), and lighter pixels stay blank.
                int grey = (int) (0.3 * Color.red(pixelOrg) + 0.59 * Color.green(pixelOrg) + 0.11 * Color.blue(pixelOrg));
                if (grey < 200) {
                    data[index] = 1;
                } else {
                    data[index] = 0;
                }
                index++;
            }
        }


        // The width is split into low and high bytes for ESC *; 350 gives 94 and 1.
        byte widthLo = (byte) (w % 256);
        byte widthHi = (byte) (w / 256);


        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x1B);//初始化POS机
        output.write(0x40);
        //初始化行距
        output.write(0x1B);
        // Zero line spacing lets consecutive 24-dot bands touch without white gaps between them.
        output.write(0x33);
        output.write(0x00);
        //设置居中
        output.write(0x1B);
        output.write(0x61);
        output.write(1);
        for (int band = 0; band < h; band += 24) {
            output.write(0x1B);
            output.write(0x2A);
            // Mode 33 is 24-dot double density. Each column takes three bytes, and each byte holds
            // 8 vertical dots with the topmost dot in bit 7.
            output.write(33);
            output.write(widthLo);
            output.write(widthHi);

            for (int col = 0; col < w; col++) {
                for (int i = 0; i < 3; i++) {
                    byte k = 0;
                    for (int j = 0; j < 8; j++) {
                        int offset = band + i * 8 + j; // 竖向偏移量
                        int pixelIndex = offset * w + col; // 获得该像素在pixels[]中的索引值
                        byte pixelBit;
                        // Rows below the image fall beyond data and print white. With h at 100,
                        // the last band covers rows 96 to 119, so rows 100 to 119 are blank.
                        if (pixelIndex < data.length) {
                            pixelBit = data[pixelIndex];
                        } else {
                            pixelBit = 0;
                        }

                        k = (byte) (k | (pixelBit << 7 - j));
                    }
                    output.write(k);
                }
            }
            output.write(0x0A);//换行
        }
        // Line spacing is reset to 30 units and alignment to left so that the text that follows
        // prints normally.
        output.write(0x1B);//初始化行距
        output.write(0x33);
        output.write(0x1e);
        //设置居左
        output.write(0x1B);
        output.write(0x61);
        output.write(0);
        return output.toByteArray();
    }

}
