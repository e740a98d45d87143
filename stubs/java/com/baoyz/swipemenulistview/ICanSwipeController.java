/* Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): an adapter that says which rows may swipe. */
package com.baoyz.swipemenulistview;

public interface ICanSwipeController {

    boolean canSwipe(int position);
}
