/*
 * Models a print template with its id, book id, copy count, type name, name, divided flag and an
 * array of detail cells, and carries all of it as a Parcelable. The nested PrintDetail entries are
 * written inside the template's parcel through writeTypedArray and are rebuilt through
 * PrintDetail.CREATOR. getAllTemplateTypes pairs the business constants with display labels.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印模板Bean
 */
public class PrintTemplate implements Parcelable {

    /**
     * 业务角色
     */
    public static final int BUSINESS_OTHER = -1;
    /**
     * Business codes run from -1 to 5, and every value except BUSINESS_OTHER appears once in
     * getAllTemplateTypes.
     */
    public static final int BUSINESS_ORDER = 0;
    public static final int BUSINESS_KITCHEN = 1;
    public static final int BUSINESS_TAKEOUT = 2;
    public static final int BUSINESS_RECEIPT = 3;
    public static final int BUSINESS_LABEL = 4;
    public static final int BUSINESS_PRE_ORDER = 5;

    /**
     * 模板ID
     * 类型：不可变
     */
    public int id = -1;

    /**
     * 账本ID
     * 类型：不可变
     *
     */
    public int bookId = 0;

    /**
     * 打印份数
     * 类型：可变
     */
    public int copyCount = 1;

    /**
     * 模板类型名
     * 0，下单小票；1，厨打小票；2，外卖小票；3，收银小票；4，标签
     * 类型：可变
     */
    public String typeName = "";

    /**
     * 模板名称
     * 类型:可变
     */
    public String name = "";

    /**
     * 模板打印明细表
     * 类型:可变
     */
    public PrintDetail[] details = new PrintDetail[0];

    /**
     * 是否分单打印
     */
    public boolean isDivided = false;

    /**
     * Builds a fresh list on every call, so callers may change it freely. Entries come in code
     * order 0 to 5, and BUSINESS_OTHER (-1) has no entry.
     */
    public static List<CommonBean<Integer>> getAllTemplateTypes() {
        List<CommonBean<Integer>> commonBeanList = new ArrayList<>();
        commonBeanList.add(new CommonBean<>(BUSINESS_ORDER, "下单小票"));
        commonBeanList.add(new CommonBean<>(BUSINESS_KITCHEN, "厨打小票"));
        commonBeanList.add(new CommonBean<>(BUSINESS_TAKEOUT, "外卖"));
        commonBeanList.add(new CommonBean<>(BUSINESS_RECEIPT, "收银小票"));
        commonBeanList.add(new CommonBean<>(BUSINESS_LABEL, "标签"));
        commonBeanList.add(new CommonBean<>(BUSINESS_PRE_ORDER, "预结单"));
        return commonBeanList;
    }

    public PrintTemplate() {

    }


    public static final Creator<PrintTemplate> CREATOR = new Creator<PrintTemplate>() {
        @Override
        public PrintTemplate createFromParcel(Parcel source) {
            return new PrintTemplate(source);
        }

        @Override
        public PrintTemplate[] newArray(int size) {
            return new PrintTemplate[size];
        }
    };

    /**
     * The field order here is id, bookId, copyCount, isDivided, typeName, name, details, which is
     * not the declaration order. writeToParcel follows the same sequence, and the two must change
     * together.
     */
    PrintTemplate(Parcel in) {
        this.id = in.readInt();
        this.bookId = in.readInt();
        this.copyCount = in.readInt();
        this.isDivided = in.readByte() != 0;
        this.typeName = in.readString();
        this.name = in.readString();
        // createTypedArray reads the element count that writeTypedArray wrote and builds each
        // detail through PrintDetail.CREATOR, so a template written with zero details comes back
        // with an empty array.
        this.details = in.createTypedArray(PrintDetail.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.bookId);
        dest.writeInt(this.copyCount);
        // isDivided is packed as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.isDivided ? (byte) 1 : (byte) 0);
        dest.writeString(this.typeName);
        dest.writeString(this.name);
        // flags are passed on to each detail's writeToParcel.
        dest.writeTypedArray(this.details, flags);
    }

    /**
     * 模板打印明细
     */
    public static class PrintDetail implements Parcelable{
        /**
         * 明细打印单元排序位置
         * 类型：可变
         */
        public int position;

        /**
         * 明细打印单元格式类型
         * 类型：可变
         */
        public int formatType;

        /**
         * 明细打印单元的数据键
         * 类型：可变
         */
        public String dataKey;

        /**
         * 明细打印单元的数据名称
         * 类型：可变
         */
        public String dataKeyName;

        /**
         * 明细打印单元的默认值
         * 类型：可变
         */
        public String defaultValue;

        public PrintDetail() {
        }

        /**
         * Takes formatType before position, the reverse of their declaration order, matching the
         * parcel order used below.
         */
        public PrintDetail(int formatType, int position, String dataKey, String dataKeyName, String defaultValue) {
            this.formatType = formatType;
            this.position = position;
            this.dataKey = dataKey;
            this.dataKeyName = dataKeyName;
            this.defaultValue = defaultValue;
        }

        /**
         * Reads formatType, position, then three strings; any change must be mirrored in
         * writeToParcel, because a misaligned read shifts every later value.
         */
        PrintDetail(Parcel in) {
            this.formatType = in.readInt();
            this.position = in.readInt();
            this.dataKey = in.readString();
            this.dataKeyName = in.readString();
            this.defaultValue = in.readString();
        }

        public static final Creator<PrintDetail> CREATOR = new Creator<PrintDetail>() {
            @Override
            public PrintDetail createFromParcel(Parcel source) {
                return new PrintDetail(source);
            }

            @Override
            public PrintDetail[] newArray(int size) {
                return new PrintDetail[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.formatType);
            dest.writeInt(this.position);
            dest.writeString(this.dataKey);
            dest.writeString(this.dataKeyName);
            dest.writeString(this.defaultValue);
        }

    }

}
