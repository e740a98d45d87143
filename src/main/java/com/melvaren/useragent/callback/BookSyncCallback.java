/*
 * Receives start and finish notices for a book sync.
 */
package com.melvaren.useragent.callback;

public interface BookSyncCallback {

    /**
     * 同步开始
     */
    void onSyncStarted();

    /**
     * 同步结束
     */
    void onSyncFinished();
}
