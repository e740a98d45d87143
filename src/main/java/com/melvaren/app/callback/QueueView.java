/*
 * Callbacks for a queue screen: book info, the queue list, and the results of queue actions.
 * showQueueResult also passes a TableUsage beside the item; showQueueUpdate passes only the item
 * and message.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.QueueItem;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.List;

/**
 * 队列接口调用。
 */

public interface QueueView extends BaseView {

    void showBookInfo(BookInfo bookInfo);

    void showQueue(List<QueueItem> queue);

    void showQueueResult(boolean result, QueueItem item, TableUsage usage, String message);

    void showQueueUpdate(boolean result, QueueItem item, String message);
}
