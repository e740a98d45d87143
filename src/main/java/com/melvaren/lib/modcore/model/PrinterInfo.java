/*
 * Describes a receipt printer. It records how the printer is reached (type, MAC, IP and port), its
 * paper size and connection status, and the templates and category UUIDs bound to it. equals and
 * hashCode both use only mac, so printers that are equal always hash alike. clone gives a copy
 * with its own two arrays. The Parcel constructor reads the eleven fields in the exact order
 * writeToParcel writes them.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 小票打印机信息
 */
public class PrinterInfo implements Parcelable, Cloneable {
    // 打印机类型
    public static final int TYPE_UNKNOWN = 0;   // 未知类型，方便代码阅读
    /**
     * Printer types are codes 1 to 5. A new instance gets TYPE_UNKNOWN (0).
     */
    public static final int TYPE_INNER = 1;
    public static final int TYPE_BLUETOOTH = 2;

    public static final int TYPE_NETWORK = 3;

    public static final int TYPE_CLOUD = 4;

    public static final int TYPE_USB = 5;

    //STATUS_DISCONNECTED,STATUS_CONNECTED用来标识打印机的连接状态
    public static final int STATUS_DISCONNECTED = 0;    //打印机断开链接
    public static final int STATUS_CONNECTED = 1;       //打印机已连接
    public static final int STATUS_ACTIVED = 2;         //打印机处于已经被选中的状态
    public static final int STATUS_BINDED = 3;          //打印机处于已经绑定设备的状态

    // 三种纸的尺寸(单位毫米)
    public static final int PAPER_SIZE_58 = 1;
    /**
     * These are codes 1 to 3, not millimetre values. The size each code stands for is given in its
     * name.
     */
    public static final int PAPER_SIZE_80 = 2;
    public static final int PAPER_SIZE_40_30 = 3;

    public static final Parcelable.Creator<PrinterInfo> CREATOR = new Creator<PrinterInfo>() {
        @Override
        public PrinterInfo createFromParcel(Parcel in) {
            return new PrinterInfo(in);
        }

        @Override
        public PrinterInfo[] newArray(int size) {
            return new PrinterInfo[size];
        }
    };

    public String model;            // 打印机型号
    public String name;
    public String mac;              // 打印机的Mac地址,可用来区别打印机
    public String bindID;
    public String ip;               // 打印机ip
    public int port;                // 打印机端口号
    /**
     * Both this initializer and the no-argument constructor set the 58 mm code. The Parcel
     * constructor overwrites it with the parcelled value.
     */
    public int paperSize = PrinterInfo.PAPER_SIZE_58;
    // 打印机类型
    public int printerType;
    // 每个打印机绑定模板的集合，一台打印机可绑定多个模板，因此是个集合
    public int[] templates;
    public String[] categoryUUIDs;
    public int status;

    public PrinterInfo() {
        this.model = "";
        this.name = "";
        this.mac = "";
        this.bindID = "";
        this.ip = "";
        // New instances get port 9100 and an empty ip.
        this.port = 9100;
        this.paperSize = PrinterInfo.PAPER_SIZE_58;
        this.printerType = PrinterInfo.TYPE_UNKNOWN;
        this.templates = new int[]{};
        this.categoryUUIDs = new String[]{};
        this.status = STATUS_DISCONNECTED;
    }

    protected PrinterInfo(Parcel in) {
        this.model = in.readString();
        this.name = in.readString();
        this.mac = in.readString();
        this.bindID = in.readString();
        this.ip = in.readString();
        this.port = in.readInt();
        this.paperSize = in.readInt();
        this.printerType = in.readInt();
        this.templates = in.createIntArray();
        this.categoryUUIDs = in.createStringArray();
        this.status = in.readInt();
    }

    @Override
    public PrinterInfo clone() {
        PrinterInfo info = new PrinterInfo();
        try {
            info = (PrinterInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            info.model = this.model;
            info.name = this.name;
            info.mac = this.mac;
            info.bindID = this.bindID;
            info.ip = this.ip;
            info.port = this.port;
            info.paperSize = this.paperSize;
            info.printerType = this.printerType;
            info.status = this.status;
        }
        // super.clone copies fields shallowly, so both arrays are cloned here on either path.
        // Without this, the copy and the original would share one templates array and one
        // categoryUUIDs array.
        info.templates = this.templates.clone();
        info.categoryUUIDs = this.categoryUUIDs.clone();
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.model);
        dest.writeString(this.name);
        dest.writeString(this.mac);
        dest.writeString(this.bindID);
        dest.writeString(this.ip);
        dest.writeInt(this.port);
        dest.writeInt(this.paperSize);
        dest.writeInt(this.printerType);
        dest.writeIntArray(this.templates);
        dest.writeStringArray(this.categoryUUIDs);
        dest.writeInt(this.status);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PrinterInfo) {
            // Only the MAC decides equality, so two entries for the same MAC with different names,
            // IPs or statuses are equal.
            return this.mac.equals(((PrinterInfo) o).mac);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes mac alone to stay consistent with equals. A null mac hashes to 0.
        return this.mac != null ? this.mac.hashCode() : 0;
    }
}
