/*
 * Sends dish operations (price query, putting dishes on and taking them off a platform, deletion)
 * to DishService and maps the result broadcasts to DishView calls. Deletion takes one of two
 * paths. A dish bound to neither platform 1 nor platform 2 is deleted from the local content
 * provider on a background AsyncTask; any other dish is deleted through DishService. Both paths
 * report to setDishRefreshing: the local path from onPostExecute, the remote one from the
 * action.delete broadcast. View calls are null-guarded because onDestroyView clears mView.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.presenter.AbsPresenter;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.view.takeout.DishView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modservice.provider.ProviderContracts;
import com.melvaren.lib.modservice.service.takeout.DishService;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 外卖菜品列表操作
 */

public class DishPresenter extends AbsPresenter implements IDishPresenter {

    private DishView mView;

    public DishPresenter(@NonNull DishView view) {
        super(view);
        this.mView = view;
    }

    /**
     * The local delete in flight; onPostExecute resets it to null so that the next delete can
     * start.
     */
    private DeleteCuisineTask mDeleteCuisineTask;

    @Override
    public void queryDishPrice(List<String> uuidList, int state) {
        //查询外卖平台菜品价格
        DishService.queryDishPrice(mContext, state, uuidList);
    }

    @Override
    public void takeOn(int which, ArrayList<Cuisine> cuisines, List<SkuItem> skuItems) {
        //上架菜品
        DishService.takeOn(mContext, which, cuisines, skuItems);
    }

    @Override
    public void takeOff(ArrayList<Cuisine> offList, int takeoutPlatform) {
        //下架操作
        DishService.takeOff(mContext, offList, takeoutPlatform);
    }

    @Override
    public void deleteCuisine(Cuisine cuisine) {
        // A dish counts as unbound only when both binding ids, 1 and 2, are empty; a non-empty id
        // on either sends the delete to the platform service instead.
        if (TextUtils.isEmpty(cuisine.takeout.getBindID(1))
                && TextUtils.isEmpty(cuisine.takeout.getBindID(2))) {
            //没有绑定外卖平台时直接删除本地菜品
            if (mDeleteCuisineTask == null || mDeleteCuisineTask.getStatus() != AsyncTask.Status.RUNNING) {
                // A request made while a previous local delete is still RUNNING is dropped, not
                // queued; a task that has already finished is simply replaced.
                mDeleteCuisineTask = new DeleteCuisineTask(cuisine);
                mDeleteCuisineTask.execute();
            }
        } else {
            //绑定了外卖平台时做删除外卖平台菜品操作
            List<Cuisine> cuisineList = new ArrayList<>();
            // The service takes a list, so the single dish is wrapped in a one-element list.
            cuisineList.add(cuisine);
            DishService.deleteDishes(mContext, cuisineList);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.shelve",           //商品上架状态
                "action.putOff",        //商品下架状态
                "action.queryDishPrice",         //商品价格
                "action.delete"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();

        if ("action.shelve".equalsIgnoreCase(action)) {
            // If the bundle has no extra.result key, the value reads as false.
            boolean result = intent.getExtras().getBoolean("extra.result");
            if (mView != null) {
                mView.setDishEmpty(result);
            }
        } else if ("action.putOff".equalsIgnoreCase(action)) {
            boolean result = intent.getExtras().getBoolean("extra.result");
            if (mView != null) {
                mView.setDishLoading(result);
            }
        } else if ("action.queryDishPrice".equalsIgnoreCase(action)) {
            // The price result arrives as a parcelable list under extra.dishBean and goes to
            // showDishes as received.
            ArrayList list = intent.getExtras().getParcelableArrayList("extra.dishBean");
            if (mView != null) {
                mView.showDishes(list);
            }
        } else if ("action.delete".equalsIgnoreCase(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            if (mView != null) {
                mView.setDishRefreshing(result);
            }
        } else {
            // Only actions not handled above reach the base handler.
            super.onLocalReceive(intent);
        }
    }

    private class DeleteCuisineTask extends AsyncTask<Void, Void, Boolean> {

        private Cuisine cuisine;

        DeleteCuisineTask(Cuisine cuisine) {
            this.cuisine = cuisine;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The row URI is the provider's cuisine-by-id URI for this app's package, with the
            // dish uuid appended as the last path segment.
            Uri cuisineUri = Uri.withAppendedPath(
                    ProviderContracts.Products.getCuisineByIdUri(mContext.getPackageName()), cuisine.uuid);
            // Success means exactly one row was deleted; zero rows, for example an unknown uuid,
            // report false.
            return 1 == mContext.getContentResolver().delete(cuisineUri, null, null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The view may be gone by the time the background work ends, hence the null check.
            if (mView != null) {
                mView.setDishRefreshing(result);
            }
            // Clearing the field lets deleteCuisine start a new task on its next call.
            mDeleteCuisineTask = null;
        }

    }
}
