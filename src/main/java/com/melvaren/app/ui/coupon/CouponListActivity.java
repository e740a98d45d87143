/*
 * Lists coupons, each one an Account, on top of TypeListActivity. onCreate asks the presenter for
 * the coupons, and showAccountList keeps the accounts and turns each into a TypeItem carrying its
 * name and its uuid. Delete and edit find a coupon by that uuid. onNameResult adds a coupon when
 * there was no old name, or renames the account picked in editItem.
 */
package com.melvaren.app.ui.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.melvaren.app.callback.account.AccountListView;
import com.melvaren.app.presenter.account.ICouponPresenter;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.sku.TypeListActivity;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡券页面
 */
public class CouponListActivity extends TypeListActivity implements AccountListView {
    public static void start(Context context) {
        Intent intent = new Intent(context, CouponListActivity.class);
        context.startActivity(intent);
    }

    protected ICouponPresenter presenter;

    private List<Account> accounts;
    private Account selectedAccount;

    @Override
    protected String getUnitName() {
        return "卡券";
    }

    @Override
    protected String deleteItem(TypeItem item) {
        return presenter.deleteCoupon(item.getRemark());
    }

    @Override
    protected void editItem(TypeItem item, int position) {
        // Matches the item's remark against each account's uuid; if nothing matches,
        // selectedAccount keeps its earlier value.
        for (Account account : accounts) {
            if (account.uuid.equals(item.getRemark())) {
                selectedAccount = account;
                break;
            }
        }
        super.editItem(item, position);
    }

    @Override
    public void showMessage(String message) {
        // An empty message is shown as a fixed success text.
        if (StringUtils.isNotEmpty(message)) {
            ToastUtils.showShortToast(this, message);
        } else {
            ToastUtils.showShortToast(this, "保存成功");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu or calling the superclass.
        return true;
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("卡券");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list arrives later through showAccountList.
        presenter.loadCoupon();
    }

    @Override
    protected void onNameResult(String oldName, String newName) {
        super.onNameResult(oldName, newName);
        // An empty old name means a new coupon. Otherwise the account found in editItem is renamed
        // in place and sent for update, and nothing is sent if none was found.
        if (TextUtils.isEmpty(oldName)) {
            presenter.addCoupon(newName);
        } else {
            if (selectedAccount != null) {
                selectedAccount.accountName = newName;
                presenter.updateCoupon(selectedAccount);
            }
        }
    }

    @Override
    public void showAccountList(List<Account> accountList) {
        this.accounts = accountList;

        List<TypeItem> typeList = new ArrayList<>();
        for (Account account : accountList) {
            // The uuid is stored as the remark, which deleteItem and editItem read back.
            TypeItem item = new TypeItem(account.accountName, account.uuid, false, 0);
            typeList.add(item);
        }

        this.setItems(typeList);
    }

    @Override
    protected void addItem() {
        String hint = "卡券名称，如\"美团券\"";
        EditActivity.start(this, 1, "", hint, false,
                (ArrayList) getNamesExcluding(null));
    }
}
