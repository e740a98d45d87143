/*
 * Queues category insert, update and delete requests onto this IntentService's worker thread,
 * where each one is sent to CategoryApi using the current session's token and book id. The static
 * helpers build intents whose action strings and extra keys must match the ones the handlers read
 * back. onHandleIntent dispatches on the action. Each handler then re-broadcasts the same intent
 * locally with a boolean "result" extra. The result stays false when the network is down or no
 * session exists, so listeners still get a broadcast in those cases.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.takeout.CategoryApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:外卖类别服务实现
 *
 */

public class TakeoutCategoryService extends IntentService {

    public TakeoutCategoryService() {
        super("TakeoutCategoryService");
    }

    /**
     * The element id travels under "key.index" and the new name under "key.categoryNewName";
     * handleInsert reads both keys back.
     */
    public static void insertCategory(Context context, String eleId, String cateName) {
        Intent i = new Intent(context, TakeoutCategoryService.class);
        i.setAction("action.insert");
        i.putExtra("key.index", eleId);
        i.putExtra("key.categoryNewName", cateName);
        context.startService(i);
    }

    /**
     * The old name, new name and element id are read back by handleUpdate and passed to
     * CategoryApi in that same order.
     */
    public static void updateCategory(Context context, String oldName, String newName, String
            eleId) {
        Intent i = new Intent(context, TakeoutCategoryService.class);
        i.setAction("action.update");
        i.putExtra("key.categoryOldName", oldName);
        i.putExtra("key.categoryNewName", newName);
        i.putExtra("key.index", eleId);
        context.startService(i);
    }

    public static void deleteCategories(Context context, List<String> categoryList) {
        Intent i = new Intent(context, TakeoutCategoryService.class);
        i.setAction("action.delete");
        // putStringArrayListExtra needs an ArrayList, so any List the caller passes is copied into
        // one here.
        i.putStringArrayListExtra("key.categoryNameList", new ArrayList<>(categoryList));
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Matching ignores case. An unknown or null action falls through every branch, so nothing
        // is sent to the API and no broadcast goes out.
        if ("action.insert".equalsIgnoreCase(action)) {
            handleInsert(intent);
        } else if ("action.update".equalsIgnoreCase(action)) {
            handleUpdate(intent);
        } else if ("action.delete".equalsIgnoreCase(action)) {
            handleDelete(intent);
        }
    }

    /**
     * 新增类别 广播的意图中包含 "result"
     *
     * @param intent 意图
     */
    private void handleInsert(Intent intent) {
        boolean result = false;
        String newName = intent.getStringExtra("key.categoryNewName");
        String eleId = intent.getStringExtra("key.index");
        // Without a connection the API is never called, and the broadcast below still carries
        // result false.
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent agent = userManager.getCurrentSession();
            if (agent != null) {
                String token = agent.getUserInfo().getToken();
                String bookId = agent.getCurrentBookId();

                CategoryApi api = new CategoryApi();
                result = api.addCategory(token, bookId, eleId, newName);
            }
        }

        // The incoming intent is reused, so receivers can register for the original action and
        // read the request extras alongside "result". LocalBroadcastManager delivers only to
        // receivers inside this process.
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * 更新类别 广播的意图中包含 "result"
     *
     * @param intent 意图
     */
    private void handleUpdate(Intent intent) {
        boolean result = false;
        String oldName = intent.getStringExtra("key.categoryOldName");
        String newName = intent.getStringExtra("key.categoryNewName");
        String eleId = intent.getStringExtra("key.index");
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent agent = userManager.getCurrentSession();
            if (agent != null) {
                String token = agent.getUserInfo().getToken();
                String bookId = agent.getCurrentBookId();

                CategoryApi api = new CategoryApi();
                result = api.updateCategory(token, bookId, oldName, newName, eleId);
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 删除类别 广播的意图中包含 "result"
     *
     * @param intent 意图
     */
    private void handleDelete(Intent intent) {
        boolean result = false;
        ArrayList<String> list = intent.getStringArrayListExtra("key.categoryNameList");
        if (NetworkUtils.isNetworkAvailable(this)) {
            UserManager userManager = UserManager.getInstance(this);
            AccountBookAgent agent = userManager.getCurrentSession();
            if (agent != null) {
                String token = agent.getUserInfo().getToken();
                String bookId = agent.getCurrentBookId();

                CategoryApi api = new CategoryApi();
                // The list is passed on exactly as read; it is null if the intent was sent without
                // "key.categoryNameList".
                result = api.deleteCategories(token, bookId, list);
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
