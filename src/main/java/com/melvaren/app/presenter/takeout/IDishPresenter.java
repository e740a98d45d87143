/*
 * Presenter contract for takeout dishes keyed by an int takeoutId: take cuisines on with their SKU
 * items, take them off, query prices for cuisine ids, and delete one cuisine. takeoutId comes
 * first in takeOn but last in takeOff.
 */
package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:外卖商品相关操作接口
 */

public interface IDishPresenter extends IPresenter {

    void takeOn(int takeoutId, ArrayList<Cuisine> cuisineList, List<SkuItem> skuItemList);

    void takeOff(ArrayList<Cuisine> cuisineList, int takeoutId);

    void queryDishPrice(List<String> cuisineId, int takeoutId);

    void deleteCuisine(Cuisine cuisine);
}
