package com.melvaren.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose adapter marks the view types of its section headers (dates, initials, groups)
 * through {@link PinnedSection}.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by the adapters of this list.
     */
    public interface PinnedSection {
        /**
         * @return true when items of this view type are section headers
         */
        boolean isItemViewTypePinned(int viewType);
    }

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
