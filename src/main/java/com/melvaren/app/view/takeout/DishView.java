/*
 * View contract for a dish list with separate loading, empty and refreshing state flags.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.app.callback.BaseView;
import com.melvaren.useragent.bean.takeout.DishesBean;

import java.util.List;

public interface DishView extends BaseView {
    void showDishes(List<DishesBean> dishes);
    void setDishLoading(boolean loading);
    void setDishEmpty(boolean empty);
    void setDishRefreshing(boolean refreshing);
}
