/* Stand-in for SwipeRecyclerView 1.0.x (com.yanzhenjie.recyclerview.swipe): a menu button tapped; direction is -1 for the right menu, 1 for the left. */
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuItemClickListener {

    void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction);
}
