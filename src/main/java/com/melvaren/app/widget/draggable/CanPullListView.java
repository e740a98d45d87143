/*
 * A list whose canPull reports true when it is empty, or when the first item is visible with its
 * top edge not above the list's top.
 */
package com.melvaren.app.widget.draggable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CanPullListView extends ListView implements CanPullView {
	
	public CanPullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public boolean canPull() {
		// An adapter with no items always counts as pullable.
		if(getCount() == 0) {
			return true;
		} else if( (getChildAt(0) != null) && (getFirstVisiblePosition() == 0) && (getChildAt(0).getTop() >= 0) ) {
			return true;
		} else {
			return false;
		}
	}
}
