package com.melvaren.app.widget.textview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 功能描述: 只显示文本首个字符<br/>
 */
public class CircleDrawableTextView extends TextView
{
    public CircleDrawableTextView(Context context)
    {
        this(context, null);
    }

    public CircleDrawableTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircleDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Defaults apply only to attributes missing from the XML; attribute names are joined into
        // one comma-delimited string, so each check matches a whole name.
        int attributeCount = attrs == null ? 0 : attrs.getAttributeCount();
        StringBuilder builder = new StringBuilder(",");

        for (int index = 0; index < attributeCount; index++)
        {
            builder.append(attrs.getAttributeName(index)).append(",");
        }

        String attributes = builder.toString();

        if (!attributes.contains(",gravity,"))
        {
            this.setGravity(Gravity.CENTER);
        }

        // contains is case-sensitive, so the check uses the exact XML attribute name "textColor".
        if (!attributes.contains(",textColor,"))
        {
            this.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // Whitespace-only text is passed through untrimmed.
        String textString = text == null ? "" : text.toString().trim();
        if (!TextUtils.isEmpty(textString))
        {
            super.setText(textString.substring(0, 1), type);
        } else
        {
            super.setText(text, type);
        }
    }
}
