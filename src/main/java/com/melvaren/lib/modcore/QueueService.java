/*
 * Adds, removes and lists queue items in the database at a fixed path, each public method passing
 * that path as the first argument to its native counterpart.
 */
package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.QueueItem;

/**
 * 任务队列服务类
 */
public class QueueService {
    private String databasePath;

    public QueueService(String databasePath) {
        if (databasePath == null || databasePath.length() == 0) {
            throw new RuntimeException("Invalid databasePath");
        }
        this.databasePath = databasePath;
    }

    /**
     * 添加任务队列项
     * @param queueItem 任务队列项
     * @return 成功0，其它失败
     */
    public int enqueue(QueueItem queueItem) {
        return addQueueItem(databasePath, queueItem);
    }

    /**
     * 删除任务队列项
     * @param uuid uuid
     * @param id id
     * @return 成功0，其它失败
     */
    public int removeQueueItem(String uuid, long id) {
        // The string uuid and the numeric id are both handed to the native delete; this wrapper
        // does not choose between them or check either one.
        return deleteQueueItem(databasePath, uuid, id);
    }

    /**
     * 获取所有任务队列项
     * @return 任务队列项列表
     */
    public QueueItem[] listQueueItems() {
        return queryQueueItem(databasePath);
    }

    private native int addQueueItem(String databasePath, QueueItem queueItem);
    private native int deleteQueueItem(String databasePath, String uuid, long id);
    private native QueueItem[] queryQueueItem(String databasePath);
}
