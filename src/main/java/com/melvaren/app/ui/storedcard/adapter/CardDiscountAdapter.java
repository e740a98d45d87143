/*
 * Binds an editable list of tiered recharge discounts and writes user edits back into the same
 * CardDiscount objects. Each row is one CardDiscount, and a trailing add-more row follows them.
 * Each edit field's text watcher posts a delayed message to messageHandler, and each focus loss
 * posts an immediate one. The handler parses the text and updates the matching field through
 * applyAmountLower, applyAmountUpper or applyDiscount, notifying OnDiscountChangeListener only
 * when the stored value changes. A value of 1E7 in either amount, or 1 in discount, marks an empty
 * entry and is shown as blank text.
 */
package com.melvaren.app.ui.storedcard.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.SimpleTextWatcher;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.resource.R2;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.lib.common.listener.TouchFeedbackListener;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.CardDiscount;

import java.util.ArrayList;
import java.util.List;

public class CardDiscountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds every CardDiscount from the caller followed by one plain Object placeholder, which
     * getItemViewType maps to the add-more row; both the constructor and setDiscounts append it,
     * so the list is never empty and its last index is that row.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private OnDiscountChangeListener listener;

    /**
     * Row and column (0 min, 1 max, 2 discount) of the edit field that last gained focus, used by
     * bindDiscountItem to restore focus after a rebind; both start at 0, so row 0's min field asks
     * for focus when first bound.
     */
    private int focusRow, focusColumn;

    /**
     * Only the references are copied into items, so later edits change the caller's CardDiscount
     * objects directly.
     */
    public CardDiscountAdapter(Context context, List<CardDiscount> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items.clear();
        this.items.addAll(data);

        // 添加最后一项
        items.add(new Object());
    }

    public void setOnDiscountChangeListener(OnDiscountChangeListener listener) {
        this.listener = listener;
    }

    /**
     * With explicit positions only those rows are refreshed; a call with no positions passes an
     * empty array, so nothing is notified, and only an explicit null refreshes the range, whose
     * count of size - 1 covers every discount row but not the add-more row.
     */
    public void setDiscounts(List<CardDiscount> discounts, int... position) {
        items.clear();
        items.addAll(discounts);

        // 添加最后一项
        items.add(new Object());

        if (position != null) {
            for (int pos : position) {
                notifyItemChanged(pos);
            }
        } else {
            notifyItemRangeChanged(0, items.size() - 1);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Type 0 is a discount row and type 1 the trailing placeholder; onCreateViewHolder and
     * onBindViewHolder dispatch on these same two numbers.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof CardDiscount) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == 0) {
            bindDiscountItem((DiscountViewHolder) holder, position);
        } else if (1 == itemType) {
            bindAddButton((AddMoreViewHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder resultHolder = null;
        if (viewType == 0) {
            View view = inflater.inflate(R2.LayoutRes.item_step_recharge_view, parent, false);
            resultHolder = new DiscountViewHolder(view);
        } else if (1 == viewType) {
            View view = inflater.inflate(R2.LayoutRes.item_step_recharge_add_more_view, parent, false);
            resultHolder = new AddMoreViewHolder(view);
        }
        return resultHolder;
    }

    /**
     * Calling setText here fires the holder's text watchers, which queue a message; because the
     * apply methods compare old and new values first, rebinding an unchanged value does not reach
     * the listener.
     */
    private void bindDiscountItem(DiscountViewHolder holder, int position) {

        CardDiscount discount = (CardDiscount) items.get(position);
        // 设置等级
        holder.levelText.setText(String.valueOf(position + 1));
        // 设置充值下限
        double amountLower = discount.amountLower;
        // 1E7 means no lower amount and shows blank. A whole value drops its decimal part: 50.0
        // gives 5000 % 100 == 0 and shows 50, while 50.5 gives 5050 % 100 == 50 and shows 50.5.
        if (amountLower != 1E7) {
            if ((int) (amountLower * 100) % 100 == 0) {
                holder.minEdit.setText(String.valueOf((int) amountLower));
            } else {
                holder.minEdit.setText(String.valueOf(amountLower));
            }
        } else {
            holder.minEdit.setText("");
        }

        // 设置充值上限
        double amountUpper = discount.amountUpper;
        if (amountUpper != 1E7) {
            if ((int) (amountUpper * 100) % 100 == 0) {
                holder.maxEdit.setText(String.valueOf((int) amountUpper));
            } else {
                holder.maxEdit.setText(String.valueOf(amountUpper));
            }
        } else {
            holder.maxEdit.setText("");
        }

        // 设置折扣
        double discountTmp = discount.discount;
        // Discount is kept as a fraction, with 1 meaning none and shown blank. Values above 1 are
        // first shrunk by tens, then scaled to two digits with a trailing zero dropped: 0.85 shows
        // 85, while 0.8 gives 80 and then shows 8.
        if (discountTmp != 1.0) {
            while (discountTmp > 1) {
                discountTmp /= 10.0;
            }
            discountTmp *= 100;
            if (discountTmp % 10 == 0) {
                discountTmp /= 10.0;
            }
            holder.discountEdit.setText(String.valueOf((int) (discountTmp)));
        } else {
            holder.discountEdit.setText("");
        }

        // Restores focus to the field recorded by the focus listeners when this row is rebound.
        if (focusRow == position) {
            if (focusColumn == 0) {
                holder.minEdit.requestFocus();
            } else if (1 == focusColumn) {
                holder.maxEdit.requestFocus();
            } else if (2 == focusColumn) {
                holder.discountEdit.requestFocus();
            }
        }

    }

    /**
     * The click handler reads items when clicked, so it sees the current list rather than the list
     * at bind time.
     */
    private void bindAddButton(AddMoreViewHolder holder) {
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // size - 2 is the last discount row. A new tier is requested only when that row's
                // upper amount is neither 0 nor the 1E7 blank marker; otherwise a toast is shown.
                // With no discount rows prePos is -1 and the click does nothing.
                int prePos = items.size() - 2;
                if (prePos >= 0) {
                    Object tmp = items.get(prePos);
                    if (tmp instanceof CardDiscount) {
                        double amountUpper = ((CardDiscount) tmp).amountUpper;
                        if (amountUpper == 0 || amountUpper == 1E7) {
                            ToastUtils.showShortToast(context, "请先输入充值上限");
                            return;
                        }

                        if (listener != null) {
                            listener.onAddMoreClick();
                        }

                    }
                }

            }
        });
    }

    /**
     * Blank text stores the 1E7 marker, and other text is parsed as a double; text that fails to
     * parse leaves the model unchanged. The listener gets the row position and the same
     * CardDiscount object only when the value differs. The placeholder row is skipped.
     */
    private void applyAmountLower(int position, String editValue) {
        Object item = items.get(position);
        if (!(item instanceof CardDiscount)) {
            return;
        }

        double amountLower = ((CardDiscount) item).amountLower;
        if (TextUtils.isEmpty(editValue)) {
            if (amountLower != 1E7) {
                ((CardDiscount) item).amountLower = 1E7;
                if (listener != null) {
                    listener.onDiscountChanged(position, (CardDiscount) item);
                }
            }
        } else {
            try {
                double newAmountLower = Double.parseDouble(editValue);
                if (amountLower != newAmountLower) {
                    ((CardDiscount) item).amountLower = newAmountLower;
                    if (listener != null) {
                        listener.onDiscountChanged(position, (CardDiscount) item);
                    }
                }

            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * Mirrors applyAmountLower for the upper amount, with the same 1E7 blank marker and change
     * check.
     */
    private void applyAmountUpper(int position, String editValue) {
        Object item = items.get(position);
        if (!(item instanceof CardDiscount)) {
            return;
        }

        double amountUpper = ((CardDiscount) item).amountUpper;
        if (TextUtils.isEmpty(editValue)) {
            if (amountUpper != 1E7) {
                ((CardDiscount) item).amountUpper = 1E7;
                if (listener != null) {
                    listener.onDiscountChanged(position, (CardDiscount) item);
                }
            }
        } else {
            try {
                double newAmountUpper = Double.parseDouble(editValue);
                if (amountUpper != newAmountUpper) {
                    ((CardDiscount) item).amountUpper = newAmountUpper;
                    if (listener != null) {
                        listener.onDiscountChanged(position, (CardDiscount) item);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * Turns the typed figure back into a fraction by dividing by ten until it is below 1, the
     * reverse of bindDiscountItem: 85 becomes 0.85 and 8 becomes 0.8. The result is passed through
     * NumberUtils.format with 2 and parsed again before the comparison. Blank text stores 1.
     */
    private void applyDiscount(int position, String editValue) {
        Object item = items.get(position);
        if (!(item instanceof CardDiscount)) {
            return;
        }

        if (TextUtils.isEmpty(editValue)) {
            if (((CardDiscount) item).discount != 1) {
                ((CardDiscount) item).discount = 1;
                if (listener != null) {
                    listener.onDiscountChanged(position, (CardDiscount) item);

                }
            }
        } else {
            try {
                double discount = Double.parseDouble(editValue);
                while (discount >= 1) {
                    discount /= 10;
                }
                discount = Double.parseDouble(NumberUtils.format(discount, 2));

                if (((CardDiscount) item).discount != discount) {
                    ((CardDiscount) item).discount = discount;
                    if (listener != null) {
                        listener.onDiscountChanged(position, (CardDiscount) item);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * Attached once per holder and kept through recycling, so it reads the row from
     * holder.getLayoutPosition() when the text changes rather than at bind time.
     */
    class DiscountTextWatcher extends SimpleTextWatcher {

        DiscountViewHolder holder;
        int column;

        public DiscountTextWatcher(DiscountViewHolder holder, int column) {
            this.holder = holder;
            this.column = column;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString().trim();

            // Removing pending what-0 messages before posting a new one 800 ms out means a burst
            // of typing applies only the last text, once input pauses. Because what is the only
            // key, a pending edit from any other field or row is removed as well.
            messageHandler.removeMessages(0);
            Message message = Message.obtain(messageHandler, 0);
            message.arg1 = holder.getLayoutPosition();
            message.arg2 = column;
            message.obj = text;
            messageHandler.sendMessageDelayed(message, 800);
        }
    }

    /**
     * The column codes 0, 1 and 2 given to the watchers and to sendUpdate are the same codes
     * messageHandler dispatches on.
     */
    class DiscountViewHolder extends RecyclerView.ViewHolder {

        TextView levelText;
        EditText minEdit, maxEdit, discountEdit;
        DiscountTextWatcher minWatcher, maxWatcher, discountWatcher;

        public DiscountViewHolder(View itemView) {
            super(itemView);

            levelText = (TextView) itemView.findViewById(R2.IdRes2.recharge_level_tv);
            minEdit = (EditText) itemView.findViewById(R2.IdRes2.min_recharge_et);
            maxEdit = (EditText) itemView.findViewById(R2.IdRes2.max_recharge_et);
            discountEdit = (EditText) itemView.findViewById(R2.IdRes2.recharge_discount_et);

            minWatcher = new DiscountTextWatcher(DiscountViewHolder.this, 0);
            maxWatcher = new DiscountTextWatcher(DiscountViewHolder.this, 1);
            discountWatcher = new DiscountTextWatcher(DiscountViewHolder.this, 2);

            minEdit.addTextChangedListener(minWatcher);
            maxEdit.addTextChangedListener(maxWatcher);
            discountEdit.addTextChangedListener(discountWatcher);

            // Losing focus applies the field at once; gaining focus records its position so a
            // rebind can restore it.
            minEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String text = minEdit.getText().toString().trim();
                        sendUpdate(0, text);
                    } else {
                        focusRow = getLayoutPosition();
                        focusColumn = 0;
                    }
                }
            });

            maxEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String text = maxEdit.getText().toString().trim();
                        sendUpdate(1, text);
                    } else {
                        focusRow = getLayoutPosition();
                        focusColumn = 1;
                    }
                }
            });

            discountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String text = discountEdit.getText().toString().trim();
                        sendUpdate(2, text);
                    } else {
                        focusRow = getLayoutPosition();
                        focusColumn = 2;
                    }
                }
            });

        }

        /**
         * Cancels any pending delayed what-0 edit and posts a what-1 message for immediate
         * handling, so leaving a field applies its final text without the 800 ms wait.
         */
        private void sendUpdate(int column, String text) {
            messageHandler.removeMessages(0);
            Message message = Message.obtain(messageHandler, 1);
            message.arg1 = getLayoutPosition();
            message.arg2 = column;
            message.obj = text;
            messageHandler.sendMessage(message);
        }

    }

    /**
     * Only touch feedback is set here; the click listener is attached in bindAddButton on each
     * bind.
     */
    class AddMoreViewHolder extends RecyclerView.ViewHolder {

        CircleDrawableTextView addButton;

        public AddMoreViewHolder(View itemView) {
            super(itemView);

            addButton = (CircleDrawableTextView) itemView.findViewById(R2.IdRes2.ladder_recharge_add_tv);

            TouchFeedbackListener touchFeedbackListener = new TouchFeedbackListener();
            addButton.setOnTouchListener(touchFeedbackListener);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the adapter. What 0 (typing) and what 1 (focus loss) are handled the same way. The
     * range check drops positions of -1 or past the end, as from a holder no longer laid out.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int position = msg.arg1;
            int column = msg.arg2;
            String editValue = (String) msg.obj;
            if (position < 0 || position >= items.size()) {
                return;
            }

            if (msg.what == 0 || 1 == msg.what) {
                if (column == 0) {
                    applyAmountLower(position, editValue);
                } else if (1 == column) {
                    applyAmountUpper(position, editValue);
                } else if (2 == column) {
                    applyDiscount(position, editValue);
                }
            }

        }
    };

    /**
     * onDiscountChanged is called after the CardDiscount object has already been updated in place.
     */
    public interface OnDiscountChangeListener {

        void onAddMoreClick();

        void onDiscountChanged(int position, CardDiscount discount);
    }

}
