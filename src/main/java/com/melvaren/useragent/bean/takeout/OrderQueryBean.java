/*
 * Carries a takeout order query result across a Parcel: a list of order manifests plus a map from
 * each Manifest to its fees. The list is written as typed Parcelables, while the map goes through
 * Java serialization.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 外卖订单查询值对象
 */

public class OrderQueryBean implements Parcelable {

    public ArrayList<OrderManifest> orderManifests;
    public HashMap<Manifest, List<Fee>> feeMap;

    public OrderQueryBean() {
    }

    /**
     * Reads in the same order writeToParcel writes. The map and its keys and values must be
     * serializable, or writeSerializable fails.
     */
    protected OrderQueryBean(Parcel in) {
        this.orderManifests = in.createTypedArrayList(OrderManifest.CREATOR);
        // Unchecked cast. Whatever type was serialized is returned, so a wrong type only fails
        // later on use.
        this.feeMap = (HashMap<Manifest, List<Fee>>) in.readSerializable();
    }

    public static final Creator<OrderQueryBean> CREATOR = new Creator<OrderQueryBean>() {
        @Override
        public OrderQueryBean createFromParcel(Parcel in) {
            return new OrderQueryBean(in);
        }

        @Override
        public OrderQueryBean[] newArray(int size) {
            return new OrderQueryBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(orderManifests);
        dest.writeSerializable(feeMap);
    }

}
