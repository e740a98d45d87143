/*
 * Fills SKU data into product list items and keeps the view supplied with manifest transactions.
 * fillSku runs a Function that reads each product's SKU values from the content provider and
 * stores a SkuBean on the item. A Consumer then passes the same list to the view, and errors go to
 * ErrorConsumer. init, and every manifestChanged local broadcast, fetch the transaction list
 * through the manifest service and show it. setView may change or clear the view, so each callback
 * checks it for null before use.
 */
package com.melvaren.app.ui.product;

import io.reactivex.Observable;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.melvaren.app.bean.ChooseProductItem;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.cursor.CursorModelParser;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import java.util.List;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ChooseProductPresenter extends AbsPresenter {

    private ChooseProductView view;

    public final void fillSku(final List<? extends ChooseProductItem> productItemList) {

        Observable.just("")
                .map(new Function<String, Unit>() {

                    @Override
                    public Unit apply(String s) {
                        // The String argument is unused. The work reads the item list captured
                        // from fillSku.
                        loadSkuBeans(s);
                        return Unit.INSTANCE;
                    }

                    private void loadSkuBeans(String s) {

                        // One base URI is built for the app's package. Each product's skuUUID is
                        // appended to it as a path segment to query that product's SKU values.
                        Uri productSkuValuesUri = ProviderContracts.SkuValues.getSkuValuesByProductUri(mContext.getPackageName());
                        ContentResolver contentResolver = mContext.getContentResolver();

                        for (ChooseProductItem item : productItemList) {
                            // Products whose SKUs are hidden and that also lack multi-unit support
                            // are skipped, and they keep their current productSkuBean.
                            if (item.product.isSKUHidden() && !item.product.isMultiUnitEnable) {
                                continue;
                            }
                            String productSkuUUID = item.product.skuUUID;
                            Uri productSkuValuesByProductUri = Uri.withAppendedPath(productSkuValuesUri, productSkuUUID);
                            Cursor cursor = contentResolver.query(productSkuValuesByProductUri, null, null, null, null);
                            // A null cursor leaves the item's productSkuBean untouched. The cursor
                            // is closed only after its rows are parsed.
                            if (cursor != null) {
                                List<SKUValue> skuValues = CursorModelParser.parseSkuValues(cursor);
                                SkuBean productSkuBean = SkuBean.newSkuBean(skuValues);
                                // Items are changed in place, so the list later given to the view
                                // is the same object, now carrying the new beans.
                                item.productSkuBean = productSkuBean;
                                cursor.close();
                            }
                        }
                    }
                })
                .compose(this.<Unit>applySchedulers())
                .subscribe(new Consumer<Unit>() {

                    @Override
                    public void accept(Unit unit) {
                        // setView(null) may have cleared the view while the SKU work ran, so it is
                        // checked first.
                        ChooseProductView view = getView();
                        if (view != null) {
                            view.showProductItems(productItemList);
                        }
                    }
                }, ErrorConsumer.INSTANCE);

    }

    public final ChooseProductView getView() {
        return view;
    }

    public final void init() {
        withManifestSrv(new ManifestBiz() {
            @Override
            public final void biz(ManifestOperateService it) {
                ChooseProductView view = getView();
                if (view != null) {
                    List<Manifest.ManifestTransaction> list = it.getSavedManifestTransactions();
                    // Throws if the service returns a null list, so the view never receives null.
                    Intrinsics.checkExpressionValueIsNotNull(list, "it.getSavedManifestTransactions()");
                    view.showManifestTransactions(list);
                }
            }
        });
    }


    @Override
    public void onLocalReceive(Intent intent) {
        super.onLocalReceive(intent);
        // A null intent or null action becomes an empty string, because a switch on a null String
        // throws NullPointerException.
        String action = intent == null ? "" : intent.getAction();
        if (action == null) {
            action = "";
        }
        switch (action) {
            case "action.manifestChanged":
                // This is the same reload as init, so the view gets the transactions again after
                // any manifest change.
                withManifestSrv(new ManifestBiz() {
                    @Override
                    public final void biz(ManifestOperateService it) {
                        ChooseProductView view = getView();
                        if (view != null) {
                            List<Manifest.ManifestTransaction> list = it.getSavedManifestTransactions();
                            Intrinsics.checkExpressionValueIsNotNull(list, "it.getSavedManifestTransactions()");
                            view.showManifestTransactions(list);
                        }
                    }
                });
                break;
        }
    }

    public final void setView(ChooseProductView chooseProductView) {
        view = chooseProductView;
    }

    @Override
    public String[] registerLocalReceivers() {
        // Only this action is registered, matching the single case handled in onLocalReceive.
        return new String[]{
                "action.manifestChanged"
        };
    }

    public ChooseProductPresenter(ChooseProductView chooseProductView) {
        super(chooseProductView);
        // A null view is rejected with a NullPointerException, but only after the base constructor
        // has already run with it.
        if (chooseProductView == null) {
            Intrinsics.throwNpe();
        }
        this.view = chooseProductView;
    }

    public interface ChooseProductView extends BaseView {

        void showManifestTransactions(List<? extends Manifest.ManifestTransaction> manifestTransactionList);

        void showProductItems(List<? extends ChooseProductItem> productItemList);
    }
}
