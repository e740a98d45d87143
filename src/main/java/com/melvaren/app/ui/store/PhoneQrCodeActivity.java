/*
 * Variant of QrCodeActivity whose invite action opens the phone contact list; startPhoneQrCode
 * puts the store name and entrance type into intent extras under two string keys.
 */
package com.melvaren.app.ui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvaren.app.ui.contacts.PhoneContactListActivity;
import com.melvaren.app.ui.qrcode.QrCodeActivity;

public class PhoneQrCodeActivity extends QrCodeActivity {

    /**
     * 开启此界面
     *
     * @param context      上下文
     * @param newStoreName 店铺名
     * @param enterType    进入类型
     */
    public static void startPhoneQrCode(Context context, String newStoreName, int enterType) {
        Bundle extra = new Bundle();
        extra.putString("key_value_store_name", newStoreName);
        extra.putInt("key_value_entrance_type", enterType);
        Intent intent = new Intent(context, PhoneQrCodeActivity.class);
        intent.putExtras(extra);
        context.startActivity(intent);
    }

    /**
     * 打开手机通讯录列表
     */
    @Override
    protected void onInviteClick() {
        // Replaces the base invite action with the phone contact list.
        PhoneContactListActivity.launch(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the base setup.
        super.onCreate(savedInstanceState);
    }
}
