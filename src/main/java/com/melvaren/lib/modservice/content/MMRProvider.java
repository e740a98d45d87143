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
        registry.addHandler(new UserInfoProvider(context, authority));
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
        if (handler == null) {
            return null;
        }
        Uri result = handler.insert(uri, values);
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        UriHandler handler = registry.findHandler(uri);
        if (handler == null) {
            return 0;
        }
        int count = handler.delete(uri, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        UriHandler handler = registry.findHandler(uri);
        if (handler == null) {
            return 0;
        }
        int count = handler.update(uri, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * 写入后通知该Uri(及其上级Uri)上的CursorLoader重新查询; 各Handler的返回值含义不一(有的以0表示成功), 故不按返回值判断
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
