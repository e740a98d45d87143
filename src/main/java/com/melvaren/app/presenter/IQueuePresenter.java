/*
 * Declares queue handling: adding and querying queue items, loading booking info, and two
 * deleteQueueItem overloads, the second also taking a TableUsage. getEmptyTable takes tables and
 * their usages and returns DiningTable lists grouped under string keys.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.HashMap;
import java.util.List;

/**
 * 商户排队功能相关的业务处理
 */
public interface IQueuePresenter extends IPresenter {

    /**
     * 添加排队信息
     */
    void addQueueItem(QueueItem queueItem);

    /**
     * 处理某一个排队项：点餐/取消
     */
    void deleteQueueItem(QueueItem queueItem);

    /**
     * 处理排队项 填单
     */
    void deleteQueueItem(QueueItem queueItem, TableUsage tableUsage);

    void queryQueueItem();

    void loadBookInfo();

    /**
     * 获取空台信息
     */
    HashMap<String, List<DiningTable>> getEmptyTable(List<DiningTable> dlist, List<TableUsage> usageList);
}
