/*
 * Shows member-card transaction records in a RecyclerView, one row per CardManifest with a date, a
 * type label and a colored amount. The constructor copies the given list and resolves the two
 * colors once. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder,
 * which fill a ManifestViewHolder from the record at that position. Row clicks go to an optional
 * OnManifestClickListener set through setListener.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.ui.res.ColorRes;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CardManifest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/***
 * 会员卡管理Adapter
 * <p>
 * 描述
 * - 展示会员卡消费记录
 */
public class CardManifestAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<CardManifest> manifests;

    private LayoutInflater inflater;

    /**
     * Created once in the constructor and reused for every row; the pattern gives year/month/day
     * and a 24-hour hour:minute, using the China locale.
     */
    private SimpleDateFormat dateFormat;

    private OnManifestClickListener listener;

    /**
     * Both colors are resolved once in the constructor, so binding a row does no resource lookup.
     */
    private final int fontMainColor;
    private int primaryColor;


    public CardManifestAdapter(Context context, List<CardManifest> manifests) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);

        primaryColor = context.getResources().getColor(ColorRes.color.primary);
        fontMainColor = context.getResources().getColor(ColorRes.color.font_main);

        // The caller's records are copied into a new ArrayList, so later additions or removals on
        // the caller's list are not seen by getItemCount or bindHolder.
        this.manifests = new ArrayList<>();
        this.manifests.addAll(manifests);
    }

    public ManifestViewHolder createHolder(ViewGroup parent, final int viewType) {
        View view = inflater.inflate(ColorRes.layout.item_stored_card_manifest, parent, false);
        return new ManifestViewHolder(view);
    }

    public void bindHolder(final ManifestViewHolder holder, int position) {

        CardManifest manifest = manifests.get(position);

        int manifestTimestamp = manifest.manifestTimestamp;
        // Date takes milliseconds, so the stored value is multiplied by 1000L; the long literal
        // widens before multiplying, so 1,700,000,000 becomes 1,700,000,000,000 without int
        // overflow.
        String date = dateFormat.format(new Date(manifestTimestamp * 1000L));
        holder.dateText.setText(date);

        double amount = manifest.amount;
        holder.amountText.setAmount(amount);

        // The type code picks the label and the amount color: 18 and 3 use the primary color, and
        // 19 and 1 use the main font color. Any other code gets a generic label and is colored by
        // the sign of the amount.
        int state = manifest.manifestType;
        if (18 == state) {
            holder.typeText.setText("充值");
            holder.amountText.setTextColor(primaryColor);
        } else if (19 == state) {
            holder.typeText.setText("退卡");
            holder.amountText.setTextColor(fontMainColor);
        } else if (1 == state) {
            holder.typeText.setText("消费");
            holder.amountText.setTextColor(fontMainColor);
        } else if (3 == state) {
            String uniqueID =  manifest.manifestID;
            // For type 3 the label depends on the record ID: an ID starting with "C" gets one
            // label and any other ID gets the other.
            if (uniqueID.startsWith("C")) {
                holder.typeText.setText("退货");
            } else {
                holder.typeText.setText("退单");
            }
            holder.amountText.setTextColor(primaryColor);
        } else {
            holder.typeText.setText("交易");
            // A negative amount such as -5.0 takes the main font color; zero and positive amounts
            // take the primary color.
            if (amount < 0) {
                holder.amountText.setTextColor(fontMainColor);
            } else {
                holder.amountText.setTextColor(primaryColor);
            }
        }

        // A listener is set again on every bind because rows are recycled. It reads the position
        // at click time instead of capturing the bound one, so it follows the row if items shift.
        // A null listener makes clicks do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = holder.getLayoutPosition();
                    CardManifest manifest = manifests.get(position);
                    listener.onManifestClick(manifest, position);
                }
            }
        });
    }

    public void setListener(OnManifestClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return manifests.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ManifestViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Looks up the three row views once, when the row layout is inflated, so bindHolder only sets
     * text and colors.
     */
    class ManifestViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView typeText;
        private MoneyTextView amountText;

        public ManifestViewHolder(View itemView) {
            super(itemView);

            typeText = (TextView) itemView.findViewById(ColorRes.id.item_stored_card_manifest_type);
            dateText = (TextView) itemView.findViewById(ColorRes.id.item_stored_card_manifest_date_tv);
            amountText = (MoneyTextView) itemView.findViewById(ColorRes.id.item_stored_card_manifest_amount_tv);
        }
    }


    /**
     * 条目点击事件接口
     */
    public interface OnManifestClickListener {

        void onManifestClick(CardManifest cardManifest, int position);
    }
}
