/*
 * An AppCompatTextView that outlines itself with a colored rectangle and labels an order type.
 * setType maps codes 1 to 7 to a color and a label. The text uses that same color, and onDraw
 * strokes the border around the measured bounds.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 *<p>
 * 功能描述: 根据不同订单类型，显示有边框的textview。<br/>
 * 1.会根据类型变换不同颜色边框
 * </p>
 */
public class TypeBorderTextView extends AppCompatTextView {

    /**
     * 0 is a fully transparent color int, so no border shows until setType receives a known code.
     */
    private int borderColor = 0;
    private Paint paint;

    public TypeBorderTextView(Context context) {
        super(context, null);
        initPaint();
    }

    public TypeBorderTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in pixels, so it does not scale with screen density.
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(borderColor);
        // The rectangle spans the measured width and height, so it follows the last measure pass.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);

        super.onDraw(canvas);
    }


    public void setType(int billType) {
        String billTypeTxt = "";
        // Codes outside 1 to 7 keep the previous borderColor and set an empty label.
        switch (billType) {
            case 1:
                borderColor = Color.parseColor("#DD4041");
                billTypeTxt = "进货";
                break;
            case 2:
                borderColor = Color.parseColor("#196EDC");
                billTypeTxt = "出货";
                break;

            case 3:
                borderColor = Color.parseColor("#FF6400");
                billTypeTxt = "盘点";
                break;
            case 4:
                borderColor = Color.parseColor("#08A549");
                billTypeTxt = "生产";
                break;
            case 5:
                borderColor = Color.parseColor("#E58F00");
                billTypeTxt = "拼装";
                break;
            case 6:
                borderColor = Color.parseColor("#964CF3");
                billTypeTxt = "移库";
                break;
            case 7:
                borderColor = Color.parseColor("#00A9C7");
                billTypeTxt = "拆装";
                break;
        }
         // The text color tracks the border color, including a stale one for unknown codes.
         setTextColor(borderColor);
        setText(billTypeTxt);
    }
}
