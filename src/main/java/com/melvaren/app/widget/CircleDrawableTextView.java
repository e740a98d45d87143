package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows at most one character of its text, centered and white unless the layout sets gravity or
 * textColor itself.
 */
public class CircleDrawableTextView extends TextView {

  public CircleDrawableTextView(Context context) {
    this(context, null);
  }

  public CircleDrawableTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CircleDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    int count = attrs != null ? attrs.getAttributeCount() : 0;
    StringBuilder builder = new StringBuilder(",");
    for (int i = 0; i < count; i++) {
      builder.append(attrs.getAttributeName(i)).append(",");
    }

    String attributeNames = builder.toString();
    // Whole-name test on the comma-delimited attribute names, so only "gravity" itself keeps
    // the layout's gravity.
    if (!attributeNames.contains(",gravity,")) {
      setGravity(Gravity.CENTER);
    }

    if (!attributeNames.contains(",textColor,")) {
      setTextColor(Color.WHITE);
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // A null text is treated as empty. Surrounding spaces are trimmed before
    // the first character is taken, so "  Tom" shows "T".
    String keywords = text != null ? text.toString().trim() : "";
    if (!TextUtils.isEmpty(keywords)) {
      super.setText(keywords.substring(0, 1), type);
    } else {
      // Blank or whitespace-only text is passed through unchanged, spaces included.
      super.setText(text, type);
    }
  }

}
