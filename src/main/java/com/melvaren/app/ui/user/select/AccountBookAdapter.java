/*
 * RecyclerView adapter that lists account books for selection, with enabled books first and
 * disabled ones after a divider row. The constructor flattens the input into one mixed list of
 * AccountBooksInfo entries and an empty-string marker. getItemViewType maps each entry to 0
 * (enabled), 1 (divider) or 2 (disabled), and onCreateViewHolder and onBindViewHolder switch on
 * those same codes, so all three must stay in step. Row clicks go to an OnItemClickCallback with
 * the row's position, which the caller can turn back into an entry through getItemAt.
 */
package com.melvaren.app.ui.user.select;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.generated.resources.AppResources;
import com.melvaren.app.widget.recycler.OnItemClickCallback;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookInfo;

import java.util.ArrayList;
import java.util.List;

public class AccountBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private OnItemClickCallback itemClickListener;
    /**
     * Holds AccountBooksInfo objects plus at most one String that marks the divider; the order is
     * fixed when the adapter is constructed.
     */
    private List<Object> items = new ArrayList<>();

    /**
     * Splits by status while keeping the relative order within each group. Example: [enabled A,
     * disabled B, enabled C] becomes [A, C, "", B]. If no book is disabled, no divider is added.
     */
    public AccountBookAdapter(Context context, List<AccountBooksInfo> accountBooksInfoList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        List<AccountBooksInfo> disItems = new ArrayList<>();
        for (AccountBooksInfo info : accountBooksInfoList) {
            if (info.getStatus() == AccountBooksInfo.STATUS_DISABLE) {
                disItems.add(info);
            } else {
                items.add(info);
            }
        }
        if (!disItems.isEmpty()) {
            // 增加分隔符，方便将门店根据状态分组
            items.add("");
            // Only the marker's type matters, because getItemViewType treats any String as the
            // divider, so its empty text is never shown.
            items.addAll(disItems);
        }
    }

    /**
     * Divider rows carry no data, so binding one only makes its view visible.
     */
    private void showDivider(DividerViewHolder holder) {
        holder.itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Both visibilities are set on every bind because a recycled holder may last have shown a
     * disabled book.
     */
    private void bindEnabledStore(StoreViewHolder holder, int position) {
        bindStoreInfo(holder, position);

        holder.forbidTv.setVisibility(View.GONE);
        holder.arrowIv.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as an enabled row, but the forbid label replaces the arrow.
     */
    private void bindDisabledStore(StoreViewHolder holder, int position) {
        bindStoreInfo(holder, position);

        holder.forbidTv.setVisibility(View.VISIBLE);
        holder.arrowIv.setVisibility(View.GONE);
    }

    /**
     * The cast is valid only for view types 0 and 2. The name falls back to the accountBooksId
     * when the book name is null or empty. The address row is hidden when there is no address, and
     * otherwise shown with the address label prefix.
     */
    private void bindStoreInfo(StoreViewHolder holder, int position) {
        AccountBooksInfo accountBooksInfo = (AccountBooksInfo) items.get(position);
        BookInfo bookInfo = accountBooksInfo.getBookInfo();
        String bookName = bookInfo.getBookName();
        if (TextUtils.isEmpty(bookName)) {
            bookName = accountBooksInfo.getAccountBooksId();
        }
        holder.nameTv.setVisibility(View.VISIBLE);
        holder.nameTv.setText(bookName);

        String bookAddress = bookInfo.getBookAddress();

        if (TextUtils.isEmpty(bookAddress)) {
            holder.addressTv.setVisibility(View.GONE);
        } else {
            holder.addressTv.setVisibility(View.VISIBLE);
            holder.addressTv.setText("地址:" + bookAddress);
        }
    }

    /**
     * Returns null for a position at or past the end of the list instead of throwing.
     */
    public Object getItemAt(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickCallback listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The status is checked again here rather than inferred from the position, so type 2
        // always matches the grouping done in the constructor.
        Object object = items.get(position);
        if (object instanceof String) {
            return 1;
        } else if (object instanceof AccountBooksInfo) {
            AccountBooksInfo accountBooksInfo = (AccountBooksInfo) object;
            return accountBooksInfo.getStatus() == AccountBooksInfo.STATUS_DISABLE ? 2 : 0;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                bindEnabledStore((StoreViewHolder) holder, position);
                break;
            case 1:
                showDivider((DividerViewHolder) holder);
                break;
            case 2:
                bindDisabledStore((StoreViewHolder) holder, position);
                break;
        }

        // The listener is replaced on every bind and reads getLayoutPosition() when clicked, so it
        // reports where the row sits at click time rather than the position captured at bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(AccountBookAdapter.this, holder.itemView, holder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case 0:
            case 2:
                // Enabled and disabled books share one layout; they differ only in what
                // bindEnabledStore and bindDisabledStore toggle.
                view = inflater.inflate(AppResources.LayoutRes.item_clerk_choose_store, null);
                viewHolder = new StoreViewHolder(view);
                break;
            case 1:
                // The divider is a plain full-width view in the background colour, 8dp high after
                // conversion to pixels.
                view = new View(context);
                view.setBackgroundColor(context.getResources().getColor(AppResources.color.background));
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(context, 8.0F)));
                viewHolder = new DividerViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Caches the name, address, arrow and forbid views of the store row layout so binding does not
     * search the view tree again.
     */
    public class StoreViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTv;
        private TextView addressTv;
        private ImageView arrowIv;
        private TextView forbidTv;

        public StoreViewHolder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(AppResources.IdRes2.item_choose_store_name_tv);
            addressTv = (TextView) itemView.findViewById(AppResources.IdRes2.item_choose_store_manager_address_tv);
            arrowIv = (ImageView) itemView.findViewById(AppResources.IdRes2.choose_store_arrow_iv);
            forbidTv = (TextView) itemView.findViewById(AppResources.IdRes2.choose_store_forbid_tv);
        }
    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
