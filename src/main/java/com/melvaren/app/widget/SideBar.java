/*
 * Vertical index strip drawn as a search icon followed by A–Z and "#", giving 28 slots of equal
 * height, where 0 is the icon, 1–26 the letters and 27 "#". onDraw places the icon in the first
 * slot and each letter in its own slot. dispatchTouchEvent maps the touch Y position to a slot
 * index and passes it to the OnTouchChangedListener on down and move.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvaren.app.dialog.AvatarUtils;
import com.melvaren.app.dialog.DensityUtils;
import com.melvaren.app.resource.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 侧边栏
 */
public class SideBar extends View {

    /**
     * 搜索图标、A - Z 与 #
     */
    public List<Object> slideItems;

    private Paint paint;

    private Matrix matrix;

    private OnTouchChangedListener touchListener;

    private Bitmap icon;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_maillist_search);
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G",
                "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "#"};
        slideItems = new ArrayList<>();

        slideItems.add(icon);

        Collections.addAll(slideItems, letters);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(DensityUtils.dpToPx(getContext(), 10.0F));
        paint.setColor(Color.parseColor("#4a4a4a"));

        matrix = new Matrix();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isExcuted;

        int action = ev.getAction();
        float y = ev.getY();
        // Maps Y proportionally onto the slots; e.g. height 560 and y 100 gives (int)(100 / 560 ×
        // 28) = 5, which is "E". Touches above or below the view can give indices outside 0–27,
        // and they are not clamped here.
        int index = (int) (y / getHeight() * slideItems.size());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (touchListener != null) {
                    touchListener.onTouchChanged(index);
                }
                // Down and move are consumed without calling super; every other action goes
                // through the normal dispatch.
                isExcuted = true;
                break;
            default:
                isExcuted = super.dispatchTouchEvent(ev);
                break;
        }

        return isExcuted;
    }

    public List<Object> getSlideBarItemList() {
        return slideItems;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int contentHeight = getHeight();
        int contentWidth = getWidth();

        // Integer slot height; e.g. 560 / 28 = 20.
        int pointY = contentHeight / slideItems.size();

        // 缩放图标并设置变换矩阵
        icon = AvatarUtils.scaleBitmap(icon, 0.0F, pointY / 4 * 3);

        // The scaled bitmap replaces icon, so each draw rescales the previous result to 3/4 of a
        // slot (20 / 4 × 3 = 15). It is centred horizontally and placed near the middle of slot 0.
        matrix.setTranslate(contentWidth / 2 - icon.getWidth() / 2, pointY / 2 - icon.getHeight() / 3);
        canvas.drawBitmap(icon, matrix, paint);

        // Starts at 1 because slot 0 holds the icon bitmap, not a String.
        for (int i = 1; i < slideItems.size(); i++) {
            String s = (String) slideItems.get(i);
            float pointX = contentWidth * 1.0f / 2 - paint.measureText(s) / 2;
            // Each letter is centred by its measured width, with its baseline at the bottom of its
            // slot; e.g. with 20-pixel slots "A" (i = 1) sits on y = 40.
            canvas.drawText(s, pointX, (i + 1) * pointY, paint);
        }
    }

    public void setOnTouchChangedListener(OnTouchChangedListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface OnTouchChangedListener {
        void onTouchChanged(int index);
    }
}
