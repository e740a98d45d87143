/*
 * Holds one entry in a call-number queue: its number, party size, table ID, queue time and call
 * count, parceled in that order. Equality and hashing use only queueNumber, so two items with the
 * same number count as the same entry in sets and maps whatever their other fields hold.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description:排队叫号队列的队列单实体
 */

public class QueueItem implements Parcelable {

    /**
     * 排队号码
     */
    public String queueNumber = "";

    /**
     * 顾客人数
     */
    public int customerNumber;

    /**
     * 桌台ID
     */
    public long tableId;

    /**
     * 排队时间
     */
    public int queueTime;

    /**
     * 叫号次数
     */
    public int callCount = 0;

    public QueueItem() {
    }

    protected QueueItem( Parcel in ) {
        queueNumber = in.readString();
        customerNumber = in.readInt();
        tableId = in.readLong();
        queueTime = in.readInt();
        callCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(queueNumber);
        dest.writeInt(customerNumber);
        dest.writeLong(tableId);
        dest.writeInt(queueTime);
        dest.writeInt(callCount);
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel( Parcel in ) {
            return new QueueItem(in);
        }

        @Override
        public QueueItem[] newArray( int size ) {
            return new QueueItem[size];
        }
    };

    /**
     * Returns true only when the other object has exactly this class and its queue number matches;
     * a subclass instance never equals a plain QueueItem.
     */
    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        QueueItem queueItem = (QueueItem) o;

        return queueNumber.equals(queueItem.queueNumber);

    }

    @Override
    public int hashCode() {
        // Hashes only queueNumber, matching equals; a null number hashes to 0.
        return queueNumber != null ? queueNumber.hashCode() : 0;
    }
}
