package com.melvaren.lib.modservice.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvaren.lib.modservice.provider.ProviderContracts;

/**
 * content://&lt;applicationId&gt;.provider.MMR 的数据提供者: 按Uri交给注册的UriHandler处理
 */
public class MMRProvider extends ContentProvider {

    private HandlerRegistry registry;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        String authority = ProviderContracts.getAuthority(context.getPackageName());
        registry = new HandlerRegistry();
        registry.addHandler(new AccountProvider(context, authority));
        registry.addHandler(new BookInfoProvider(context, authority));
        registry.addHandler(new BookMemberProvider(context, authority));
        registry.addHandler(new CalculateProvider(context, authority));
        registry.addHandler(new CardDiscountProvider(context, authority));
        registry.addHandler(new InventoryProvider(context, authority));
        registry.addHandler(new ManifestProvider(context, authority));
        registry.addHandler(new PrinterProvider(context, authority));
        registry.addHandler(new ProductProvider(context, authority));
        registry.addHandler(new QueueProvider(context, authority));
        registry.addHandler(new RoleProvider(context, authority));
        registry.addHandler(new SkuTypeProvider(context, authority));
        registry.addHandler(new SkuValueProvider(context, authority));
        registry.addHandler(new TableUsageProvider(context, authority));
        registry.addHandler(new UnitProvider(context, authority));
        registry.addHandler(new WarehouseProvider(context, authority));
        registry.addHandler(new UserInfoProvider2(context, authority));
        registry.addHandler(new CategoryHandler(context, authority));
        registry.addHandler(new ContactsHandler(context, authority));
        registry.addHandler(new CounterPartyHandler(context, authority));
        registry.addHandler(new DiningTableHandler(context, authority));
        registry.addHandler(new InventoryAnalysisHandler(context, authority));
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        UriHandler handler = registry.findHandler(uri);
        return handler == null ? null : handler.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        UriHandler handler = registry.findHandler(uri);
        return handler == null ? null : handler.getType(uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        UriHandler handler = registry.findHandler(uri);
        return handler == null ? null : handler.insert(uri, values);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        UriHandler handler = registry.findHandler(uri);
        return handler == null ? 0 : handler.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        UriHandler handler = registry.findHandler(uri);
        return handler == null ? 0 : handler.update(uri, values, selection, selectionArgs);
    }
}
