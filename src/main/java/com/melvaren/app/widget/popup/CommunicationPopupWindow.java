/*
 * Popup that shows a list of texts with optional icons, either as a horizontal strip with an arrow
 * or as a vertical list. The constructor inflates the layout, finds its views, builds the
 * PopupWindow and its list, then measures the content, so getContentWidth has a value before the
 * popup is first shown. A row click goes through PopupListAdapter to onClick, where
 * OnItemSelectListener decides whether to dismiss. Dismissal from any cause reaches
 * OnDismissCallback. The vertical list's height is set once, capped at half of the space below the
 * bars.
 */
package com.melvaren.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.res.widget.ColorRes;
import com.melvaren.app.widget.popup.adapter.PopupListAdapter;
import com.melvaren.lib.common.io.ScreenUtils;

import java.util.List;

/**
 * Description:通信PopupWindow
 */
public class CommunicationPopupWindow implements PopupListAdapter.OnItemClickListener {

    private View contentView;
    private RelativeLayout backgroundLayout;
    private RecyclerView recyclerView;
    private ImageView arrowUp;
    private ImageView arrowDown;

    private Context context;
    private List<Drawable> drawables;
    private List<String> texts;

    private int measuredWidth;
    private int contentWidth;
    /**
     * One-shot flag: the vertical list's height is set on the first layout that reports a non-zero
     * row height, and never again.
     */
    private boolean needAdjustHeight;
    // 是否横向
    private boolean horizontal = false;

    private PopupWindow popupWindow;
    private OnItemSelectListener itemSelectListener;
    private OnDismissCallback dismissCallback;

    /**
     * drawables may be null, because the adapter copies only a non-null list; texts sets the row
     * count.
     */
    public CommunicationPopupWindow(@NonNull Context context, List<Drawable> drawables, @NonNull List<String> texts, boolean isHorizontal) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(ColorRes.Layout.dialog_communication, null);
        horizontal = isHorizontal;

        this.drawables = drawables;
        this.texts = texts;

        // initViews must run first, because initPopup sets up the RecyclerView and arrows it
        // finds.
        initViews();
        initPopup();
    }

    private void initViews() {
        recyclerView = (RecyclerView) this.contentView.findViewById(ColorRes.Id.pop_window_rv);
        backgroundLayout = (RelativeLayout) this.contentView.findViewById(ColorRes.Id.background_rl);
        arrowUp = (ImageView) this.contentView.findViewById(ColorRes.Id.pop_window_arrow_up);
        arrowDown = (ImageView) this.contentView.findViewById(ColorRes.Id.pop_window_arrow_down);
    }

    /**
     * 初始化PopupWindow，并为RecyclerView设置适配器
     */
    private void initPopup() {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        // With focus and a background drawable set, touches outside the popup and the back key
        // dismiss it, including on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissCallback != null) {
                    dismissCallback.onDismiss();
                }
            }
        });

        initRecyclerView();

        measureContent();
    }

    /**
     * 测量内容视图的宽度
     */
    private void measureContent() {
        // Measuring with UNSPECIFIED specs gives the content's natural size before it is attached,
        // and measuredWidth keeps that as a fallback. A measuring failure is only printed.
        if (contentView != null) {
            try {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(params);

                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            measuredWidth = contentView.getMeasuredWidth();


            // 布局完成后记录实际宽度
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    contentWidth = contentView.getWidth();
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    private void initRecyclerView() {
        PopupListAdapter adapter;
        int margin = DensityUtils.dipToPx(context, 10);
        // Horizontal mode uses vertical dividers inset 10 dp, a transparent outer background and a
        // white rounded list. The down arrow shows until showAt switches to the up arrow.
        if (horizontal) {
            VerticalDividerItemDecoration itemDecoration = new VerticalDividerItemDecoration.Builder(context)
                    .drawable(ColorRes.Drawable.shape_gray_divider_vertical)
                    .margin(margin, margin)
                    .build();
            recyclerView.addItemDecoration(itemDecoration);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PopupListAdapter(context, drawables, texts, true);

            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);

            backgroundLayout.setBackgroundResource(ColorRes.Color.transparent);
            recyclerView.setBackgroundResource(ColorRes.Drawable.bg_round_white);
        } else {
            com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration itemDecoration = new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(context)
                    .drawable(ColorRes.Drawable.shape_white_divider_horiziontal)
                    .margin(margin, margin)
                    .build();
            recyclerView.addItemDecoration(itemDecoration);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PopupListAdapter(context, drawables, texts, false);

            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);

            needAdjustHeight = true;

            final PopupListAdapter popAdapter = adapter;
            // The listener stays attached, but needAdjustHeight keeps the resize to a single run.
            // For example, a 1920 px screen with a 60 px status bar, 112 px action bar and no
            // navigation bar leaves 1748 px, capped to 874 px. Ten 120 px rows (1200 px) are then
            // clipped to 874 px. Dividers are not counted.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    int contentHeight = popAdapter.getContentHeight();
                    if (needAdjustHeight && contentHeight > 0) {
                        // 竖直方向PopupWindow需要调整RecyclerView高度
                        needAdjustHeight = false;

                        int actionBarHeight = context.getResources().getDimensionPixelOffset(ColorRes.Dimen.action_bar_height);
                        int top = ScreenUtils.getStatusBarHeight(context);
                        int bottom = ScreenUtils.getScreenHeight(context) - actionBarHeight - top
                                - ScreenUtils.getNavigationBarHeight(context);
                        int maxHeight = bottom / 2;

                        int allContentHeight = contentHeight * popAdapter.getItemCount();
                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                        params.height = Math.min(allContentHeight, maxHeight);
                        recyclerView.setLayoutParams(params);

                    }
                }
            });
        }

        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the laid-out width once it is known; until then, or if it was 0, returns the width
     * measured at construction.
     */
    public int getContentWidth() {
        if (contentWidth == 0) {
            contentWidth = measuredWidth;
        }
        return contentWidth;
    }

    public void setBackground(int resId) {
        backgroundLayout.setBackgroundResource(resId);
    }

    /**
     * In horizontal mode, the up arrow is moved so its center lines up with the anchor's center,
     * using the anchor's left edge within its parent.
     */
    public void showAt(View anchor, int xOff, int yOff) {
        if (horizontal) {
            arrowDown.setVisibility(View.GONE);
            arrowUp.setVisibility(View.VISIBLE);

            arrowUp.setTranslationX(anchor.getLeft() + anchor.getWidth() / 2 - arrowUp.getWidth() / 2);
        }
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    @Override
    public void onClick(int position, String text) {
        // With no listener, every click dismisses; otherwise the listener's return value decides.
        if (itemSelectListener == null || itemSelectListener.onClick(position, text)) {
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public interface OnItemSelectListener {
        /**
         * 列表项点击回调
         *
         * @return 返回true会关闭pop窗口; 返回false则不关闭
         */
        boolean onClick(int position, String text);
    }

    public interface OnDismissCallback {
        void onDismiss();
    }
}
