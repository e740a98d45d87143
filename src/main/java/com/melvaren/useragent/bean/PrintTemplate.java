/*
 * Holds one print template (ids, copy count, names, a grouping flag and an array of detail
 * entries) and carries it across an Android Parcel. writeToParcel writes id, bookId, copyCount,
 * isDivided as a byte, typeName, name and then the details array. The Parcel constructor reads
 * them back in exactly that order, so both must change together. The nested PrintDetail does the
 * same for its own five fields.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>描述：打印模版</p>
 * <p>
 * 0:打印接待属性的细节<br/>
 * 1:打印厨房属性的细节<br/>
 * 2:打印外卖属性的细节<br/>
 * 3:打印零售属性的细节<br/>
 * 4:打印标签属性的细节
 * </p>
 */
public class PrintTemplate implements Parcelable {
    /**
     * Business type codes: -1 is "other" and 0 to 4 follow the list in the class description; no
     * field here stores one.
     */
    public static final int BUSINESS_OTHER = -1; // 业务类型：其他
    public static final int BUSINESS_RECEPTION = 0;
    public static final int BUSINESS_KITCHEN = 1;
    public static final int BUSINESS_TAKEOUT = 2;
    public static final int BUSINESS_RETAIL = 3;
    public static final int BUSINESS_LABEL = 4;
    public int id;
    public int bookId;
    public int copyCount;
    public String typeName;
    public String name;
    public PrintDetail[] details;
    public boolean isDivided; // 记录打印模板的菜品明细是否要根据分类做分组

    /**
     * Defaults give id -1, one copy, empty strings and a zero-length details array rather than
     * null; isDivided stays false.
     */
    public PrintTemplate() {
        id = -1;
        bookId = 0;
        copyCount = 1;
        typeName = "";
        name = "";
        details = new PrintDetail[0];
    }

    public static final Creator<PrintTemplate> CREATOR = new Creator<PrintTemplate>() {
        @Override
        public PrintTemplate createFromParcel(Parcel in) {
            return new PrintTemplate(in);
        }

        @Override
        public PrintTemplate[] newArray(int size) {
            return new PrintTemplate[size];
        }
    };

    /**
     * Reads must match the write order in writeToParcel, or every later field is misread. A null
     * array or string that was written comes back as null.
     */
    PrintTemplate(Parcel in) {
        id = in.readInt();
        bookId = in.readInt();
        copyCount = in.readInt();
        // The flag travels as one byte, and any nonzero byte reads as true.
        isDivided = in.readByte() != 0;
        typeName = in.readString();
        name = in.readString();
        details = in.createTypedArray(PrintDetail.CREATOR);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(bookId);
        dest.writeInt(copyCount);
        dest.writeByte((byte) (isDivided ? 1 : 0));
        dest.writeString(typeName);
        dest.writeString(name);
        // Each non-null detail is written through its own writeToParcel with these flags.
        dest.writeTypedArray(details,flags);
    }
    /**
     * One entry of a template. The empty constructor leaves both ints 0 and all three strings
     * null.
     */
    public static class PrintDetail implements Parcelable {
        public int formatType;
        public int position;
        public String dataKey;
        public String dataKeyName;
        public String defaultValue;
        public PrintDetail() {
        }
        /**
         * Field order here must mirror writeToParcel below.
         */
        PrintDetail(Parcel in) {
            formatType = in.readInt();
            position = in.readInt();
            dataKey = in.readString();
            dataKeyName = in.readString();
            defaultValue = in.readString();
        }
        public static final Creator<PrintDetail> CREATOR = new Creator<PrintDetail>() {
            @Override
            public PrintDetail createFromParcel(Parcel in) {
                return new PrintDetail(in);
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
            dest.writeInt(formatType);
            dest.writeInt(position);
            dest.writeString(dataKey);
            dest.writeString(dataKeyName);
            dest.writeString(defaultValue);
        }
    }
}
