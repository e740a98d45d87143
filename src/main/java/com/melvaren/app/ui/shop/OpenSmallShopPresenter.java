/*
 * Collects and checks the data needed to open a small shop, submits it through providers and
 * reports back to an OpenSmallShopView. Addresses are chosen level by level: getAddressInfo loads
 * the children of a parent id and hands them to the view with the caller's level, and the view
 * stores each pick through the four setters. openSmallShop checks the form at once and returns the
 * first error text, or an empty string. Only in that empty case does it start the asynchronous
 * chain that reads book info, opens the shop and refreshes it. The three providers are built
 * lazily from mContext on first use.
 */
package com.melvaren.app.ui.shop;

import io.reactivex.ObservableSource;

import android.content.Context;
import android.text.TextUtils;

import com.melvaren.app.callback.BaseView;
import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.provider.AddressProvider;
import com.melvaren.lib.modservice.provider.BookInfoProvider;
import com.melvaren.lib.modservice.provider.SmallShopProvider;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.result.SmallShopResult;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

public final class OpenSmallShopPresenter extends AbsPresenter {

    /**
     * Property references for the three lazily built providers, indexed 0, 1 and 2 in the order of
     * the getters that read them.
     */
    static final KProperty[] $$delegatedProperties = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(OpenSmallShopPresenter.class), "smallShopProvider",
                    "getSmallShopProvider()Lcom/melvaren/lib/modservice/provider/SmallShopProvider;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(OpenSmallShopPresenter.class), "addressProvider",
                    "getAddressProvider()Lcom/melvaren/lib/modservice/provider/AddressProvider;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(OpenSmallShopPresenter.class), "bookInfoProvider",
                    "getBookInfoProvider()Lcom/melvaren/lib/modservice/provider/BookInfoProvider;"))};

    private final OpenSmallShopView view;
    /**
     * Holds the address-list and shop-opening subscriptions; the background refresh started in
     * openSmallShop is not added to it.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * The four address levels the user picked; openSmallShop refuses to submit until all four are
     * non-null, and copies each one's id and name into the request.
     */
    private AddressBean province, city, district, street;

    public final AddressBean getProvince() {
        return province;
    }

    public final AddressBean getCity() {
        return city;
    }

    public final AddressBean getDistrict() {
        return district;
    }

    public final AddressBean getStreet() {
        return street;
    }

    public final void setProvince(AddressBean province) {
        this.province = province;
    }

    public final void setCity(AddressBean city) {
        this.city = city;
    }

    public final void setDistrict(AddressBean district) {
        this.district = district;
    }

    public final void setStreet(AddressBean street) {
        this.street = street;
    }

    public OpenSmallShopPresenter(OpenSmallShopView view) {
        super(view);
        this.view = view;
    }

    /**
     * Built on first access from mContext, which must already be non-null by then or the check
     * throws; the same provider is reused for every later call.
     */
    private final Lazy smallShopProviderDelegate = LazyKt.lazy(
            new Function0<SmallShopProvider>() {
                public final SmallShopProvider invoke() {
                    Context context = mContext;
                    Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
                    return new SmallShopProvider(context);
                }
            });

    private final SmallShopProvider getSmallShopProvider() {
        Lazy lazy = smallShopProviderDelegate;
        KProperty kProperty = $$delegatedProperties[0];
        return (SmallShopProvider) lazy.getValue();
    }

    private final Lazy addressProviderDelegate = LazyKt.lazy(
            new Function0<AddressProvider>() {
                public final AddressProvider invoke() {
                    Context context = mContext;
                    Intrinsics.checkExpressionValueIsNotNull(context, "mContext");
                    return new AddressProvider(context);
                }
            });

    private final AddressProvider getAddressProvider() {
        Lazy lazy = addressProviderDelegate;
        KProperty kProperty = $$delegatedProperties[1];
        return (AddressProvider) lazy.getValue();
    }

    /**
     * Unlike the other two delegates, this one passes mContext on without a null check.
     */
    private final Lazy bookInfoProviderDelegate = LazyKt.lazy(
            new Function0<BookInfoProvider>() {
                public final BookInfoProvider invoke() {
                    return new BookInfoProvider(mContext);
                }
            });

    private final BookInfoProvider getBookInfoProvider() {
        Lazy lazy = bookInfoProviderDelegate;
        KProperty kProperty = $$delegatedProperties[2];
        return (BookInfoProvider) lazy.getValue();
    }

    /**
     * Loads the addresses under parentId and passes them to the view tagged with level, so the
     * view can tell which picker the list fills; failures show the throwable's message or a
     * generic load-failure text.
     */
    public final void getAddressInfo(final int level, String parentId) {
        Intrinsics.checkParameterIsNotNull(parentId, "parentId");
        disposable.add(getAddressProvider().getAddressList(parentId)
                .subscribe((Consumer) new Consumer<List<? extends AddressBean>>() {
                    public final void accept(List<? extends AddressBean> list) {
                        OpenSmallShopView view = OpenSmallShopPresenter.this.getView();
                        Intrinsics.checkExpressionValueIsNotNull(list, "it");
                        view.showAddresses(level, list);
                    }
                }, (Consumer<Throwable>) new Consumer<Throwable>() {
                    public final void accept(Throwable throwable) {
                        OpenSmallShopView view = OpenSmallShopPresenter.this.getView();
                        String msgOrError = OpenSmallShopPresenter.this.msgOrError(throwable, "获取数据失败");
                        Intrinsics.checkExpressionValueIsNotNull(msgOrError, "msgOrError(it, \"获取数据失败\")");
                        view.showError(msgOrError);
                    }
                })
        );
    }

    public final OpenSmallShopView getView() {
        return view;
    }

    /**
     * Checks the form in a fixed order and returns the message for the first failed check, so the
     * caller sees one error at a time. An empty return means every check passed and the request
     * was started, not that the shop is open; the view learns that later through onShopOpened or
     * showError.
     */
    public final String openSmallShop(String shopName, String time, String detailAddress, String manager,
                                      String phone) {
        String errorMessage;
        Intrinsics.checkParameterIsNotNull(shopName, "shopName");
        Intrinsics.checkParameterIsNotNull(time, "time");
        Intrinsics.checkParameterIsNotNull(detailAddress, "detailAddress");
        Intrinsics.checkParameterIsNotNull(manager, "manager");
        Intrinsics.checkParameterIsNotNull(phone, "phone");
        if (TextUtils.isEmpty(shopName)) {
            errorMessage = "请填写店铺名称";
        } else {
            boolean timeValid;
            // business hours are given as "start至end"
            List timeParts = StringsKt.split(time, new String[]{"至"}, false, 0);
            // The range must split into exactly two non-empty parts: "09:00至18:00" gives ["09:00",
            // "18:00"] and passes, while "09:00至" gives ["09:00", ""] and "09:00" gives one part,
            // and both fail.
            if (timeParts.size() != 2 || TextUtils.isEmpty((CharSequence) timeParts.get(0)) || TextUtils.isEmpty((CharSequence) timeParts.get(1)))
                timeValid = false;
            else
                timeValid = true;
            if (!timeValid) {
                errorMessage = "请选择营业时间";
            } else if (this.province == null || this.city == null || this.district == null || this.street == null) {
                errorMessage = "请设置地址信息";
            } else if (TextUtils.isEmpty(detailAddress)) {
                errorMessage = "请填写详细地址";
            } else if (TextUtils.isEmpty(manager)) {
                errorMessage = "请填写负责人";
            } else if (TextUtils.isEmpty(phone)) {
                errorMessage = "请填写手机号";
            } else {
                // The two time parts become separate start and end fields; shopMode is left for
                // the chain below to fill.
                final OpenSmallShopParamBean openSmallShopParamBean = new OpenSmallShopParamBean(shopName,
                        (String) timeParts.get(0), (String) timeParts.get(1), this.province.id,
                        this.province.name, this.city.id, this.city.name, this.district.id, this.district.name,
                        this.street.id, this.street.name, detailAddress, manager, phone
                );
                // Book info is fetched first because its shopMode must be copied into the request
                // before openSmallShop is called; an error in either step reaches the throwable
                // handler below.
                disposable.add(getBookInfoProvider().getBookInfo().flatMap(new Function<BookInfo, ObservableSource<SmallShopResult>>() {
                            public final ObservableSource<SmallShopResult> apply(BookInfo bookInfo) {
                                openSmallShopParamBean.shopMode = bookInfo.shopMode;
                                return getSmallShopProvider().openSmallShop(openSmallShopParamBean);
                            }
                        }).subscribe((Consumer) new Consumer<SmallShopResult>() {
                            public final void accept(SmallShopResult smallShopResult) {
                                // A response can arrive without an error yet report failure, in
                                // which case its own errorMsg is shown instead of the generic
                                // text.
                                if (smallShopResult.success) {
                                    getView().onShopOpened();
                                    // After success the shop data is refreshed in the background;
                                    // its result and any error are dropped, and this subscription
                                    // is not kept in the composite.
                                    getSmallShopProvider().refreshSmallShop().subscribe((Consumer) new Consumer<Object>() {
                                        public final void accept(Object result) {
                                        }
                                    }, (Consumer) new Consumer<Throwable>() {
                                        public final void accept(Throwable throwable) {
                                            // A failed background refresh is ignored.
                                        }
                                    });
                                } else {
                                    OpenSmallShopView view = getView();
                                    String errorMsg = smallShopResult.errorMsg;
                                    Intrinsics.checkExpressionValueIsNotNull(errorMsg, "it.errorMsg");
                                    view.showError(errorMsg);
                                }
                            }
                        }, (Consumer) new Consumer<Throwable>() {
                            public final void accept(Throwable throwable) {
                                view.showError(msgOrError(throwable, "开通小卖铺失败"));
                            }
                        })
                );
                // Empty text tells the caller that every check passed.
                errorMessage = "";
            }
        }
        return errorMessage;
    }


    /**
     * Callbacks the presenter drives: showAddresses answers getAddressInfo, and onShopOpened or
     * showError ends an openSmallShop request.
     */
    public interface OpenSmallShopView extends BaseView {
        void onShopOpened();

        void showAddresses(int level, List<? extends AddressBean> list);

        void showError(String message);
    }

}
