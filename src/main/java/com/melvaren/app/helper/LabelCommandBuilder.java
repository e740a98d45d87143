package com.melvaren.app.helper;

import com.melvaren.app.dialog.ByteUtils;
import com.melvaren.app.dialog.PrintEncoder;

import java.util.Vector;

/**
 * 标签打印机(TSPL)指令构造, 每条指令一行, GBK编码.
 */
public class LabelCommandBuilder {

    public enum PrintDirection {
        FORWARD(0), BACKWARD(1);
        final int value;
        PrintDirection(int value) { this.value = value; }
    }

    public enum FontStyle {
        NORMAL(0), MIRROR(1);
        final int value;
        FontStyle(int value) { this.value = value; }
    }

    public enum CharsetType {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;
        CharsetType(String value) { this.value = value; }
    }

    public enum Rotation {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;
        Rotation(int value) { this.value = value; }
    }

    public enum FontMultiplier {
        MUL_1(1), MUL_2(2);
        final int value;
        FontMultiplier(int value) { this.value = value; }
    }

    public enum Symbology {
        CODE128("128");
        final String value;
        Symbology(String value) { this.value = value; }
    }

    /**
     * 条码下方是否打印可读文字
     */
    public enum BarcodeType {
        DISABLE(0), EANBEL(1);
        final int value;
        BarcodeType(int value) { this.value = value; }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(String line) {
        for (byte b : ByteUtils.toGbkBytes(line + "\r\n")) {
            command.add(b);
        }
    }

    public void setSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void setGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void setDirection(PrintDirection direction, FontStyle style) {
        add("DIRECTION " + direction.value + "," + style.value);
    }

    public void setReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void setPrintSwitch(PrintEncoder.PrintSwitch printSwitch) {
        add("SET TEAR " + printSwitch.name());
    }

    public void clearBuffer() {
        add("CLS");
    }

    public void addText(int x, int y, CharsetType charset, Rotation rotation, FontMultiplier xMultiplier,
                        FontMultiplier yMultiplier, String text) {
        add("TEXT " + x + "," + y + ",\"" + charset.value + "\"," + rotation.value + "," + xMultiplier.value + ","
                + yMultiplier.value + ",\"" + text + "\"");
    }

    public void addBarcode(int x, int y, Symbology symbology, int height, BarcodeType readable, Rotation rotation,
                           String content) {
        add("BARCODE " + x + "," + y + ",\"" + symbology.value + "\"," + height + "," + readable.value + ","
                + rotation.value + ",2,2,\"" + content + "\"");
    }

    public void printLabel(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    /**
     * 打印结束提示音
     */
    public void addFinishCommand(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
