/*
 * Combines SyncAgent push and pull calls into retry loops and chooses the piece state for pulls.
 * syncData pushes and then pulls, pushUntilSynced only pushes, and pullThenPush pulls and then
 * pushes when the pull requires it; every agent call gets its own client.copy(). A -510 push
 * result triggers a pull with piece state 1, followed by another push. The static pendingTaskId,
 * set through setPendingTaskId, is shared by all instances and decides the piece state in
 * resolvePieceState.
 */
package com.melvaren.sync;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.common.logging.LogHub;
import com.melvaren.lib.modcore.ServiceManager;

public class SyncAgentStrategy {
    /**
     * -1 means no pending task; any value of 0 or more makes resolvePieceState ask the partition
     * service about it.
     */
    private static int pendingTaskId = -1;

    /**
     * Returns 2 when preservePartition on the pending task returns 0, and 3 otherwise; with no
     * pending task it returns 3 without acquiring a manager. For example, a pendingTaskId of 5
     * with a result of 0 gives 2.
     */
    private int resolvePieceState(SyncAgent agent) {
        int pieceState;
        if (pendingTaskId >= 0) {
            SyncAgent.SyncServiceProvider sp = agent.getServiceProvider();
            try {
                ServiceManager m = sp.acquireManager();
                int res = m.getPartitionService().preservePartition(pendingTaskId);
                if (res == 0) {
                    pieceState = 2;
                } else {
                    pieceState = 3;
                }
            } finally {
                sp.releaseManager();
            }
        } else {
            pieceState = 3;
        }
        return pieceState;
    }

    public static void setPendingTaskId(int pendingTaskId) {
        SyncAgentStrategy.pendingTaskId = pendingTaskId;
    }

    /**
     * 先推送再拉取,与同步服务器同步数据库
     * @param agent 同步代理
     * @return push失败时返回push的结果,否则返回pull的结果
     *      pull：
     *       1   已成功更新本地数据
     *       2   无需更新
     *       4   本地更新返回 4
     *       10  校验不匹配，需要重新同步
     *       -2  缓存文件清理失败或生成上行库失败
     *       -3  网络异常
     *       -4  未预期的返回值或者是数据访问异常
     *       -5  授权失效
     *       -6  未加入门店
     *       -7  服务器返回 20005
     *       -100 本地数据拒绝更新，先推送
     *       -110 更新冲突
     *       -120 本地版本太低
     *       -140 下行库校验身份失败，拒绝更新
     *      push:
     *       -2  缓存文件清理失败
     *       -3  网络异常
     *       -4  数据访问错误
     *       -5  授权失效
     *       -6  未加入门店
     *       -7  服务器返回 20005
     */
    public int syncData(SyncAgent agent, HttpClient client) {
        int result;
        boolean needContinue;
        // Counts main-path pulls, so a pull result of 10 or 4 repeats the push/pull round only
        // after the first pull.
        int flag = 0;

        do {
            AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/push", true);
            //attempt push
            result = agent.push(client.copy(), true);
            AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/push");
            LogHub.log("SyncAgentStrategy", "pushToSyncServer result: " + result);
            // Negative push results end the sync at once, except -510, which is handled by pulling
            // with piece state 1 and then pushing again.
            if (result < 0 && result != -510) {
                return result;
            }

            if (-510 == result) {
                //pull first
                AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/pull", true);
                final int pr = agent.pull(client.copy(), 1);
                AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/pull");
                // If that corrective pull fails, the caller gets -510 rather than the pull's own
                // code.
                if (pr < 0) {
                    return result;
                }
            }

            if (-510 == result || -500 == result) {
                needContinue = true;
                continue;
            }
            //now prepare pull
            AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/pull", true);
            final HttpClient clientWrapper = client.copy();
            // A push result of 2 (nothing generated) puts the pull client into resume mode.
            if (result == 2) {
                clientWrapper.setResume(true);
            }
            LogHub.log("MMRHttp", "useLastPieceInfo = " + clientWrapper.getResume());
            result = agent.pull(clientWrapper, resolvePieceState(agent));
            flag++;
            AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/pull");

            // Zero and negative pull results are returned unchanged.
            if (result <= 0) {
                return result;
            }

            // For example, if the first pull returns 10, flag is 1, so push and pull run again; if
            // the second pull also returns 10, flag is 2 and 10 is returned.
            if (result != 10 && result != 4) {
                needContinue = false;
            } else {
                // 只在第一次拉取后重试
                if (flag == 1) {
                    needContinue = true;
                } else {
                    needContinue = false;
                }
            }

        } while (needContinue);

        LogHub.log("SyncAgentStrategy", "pullFromSyncServer result: " + result);

        return result;
    }

    /**
     * 推送到同步服务器,直到无需重新推送
     */
    public int pushUntilSynced(SyncAgent agent, HttpClient client) {
        int result;

        // Repeats push while it returns -510, pulling with piece state 1 between attempts; every
        // other result is returned.
        do {
            AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/push", true);
            //attempt push
            result = agent.push(client.copy(), true);
            AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/push");
            LogHub.log("SyncAgentStrategy", "pushToSyncServer result: " + result);
            if (result < 0 && result != -510) {
                return result;
            }

            if (-510 == result) {
                //pull first
                AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/pull", true);
                final int pr = agent.pull(client.copy(), 1);
                AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/pull");
                if (pr < 0) {
                    return result;
                }
            }

        } while (-510 == result || -500 == result);

        return result;

    }

    /**
     * 先拉取再推送,与同步服务器同步数据库
     */
    public int pullThenPush(SyncAgent agent, HttpClient client) {
        int result;
        int flag = 0;

        do {
            //now for pull
            AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/pull", true);
            // Pulls with a fixed piece state of 2 instead of using resolvePieceState.
            result = agent.pull(client.copy(), 2);
            AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/pull");
            flag++;
            // -100 (local data must be pushed first) is the only non-positive pull result that
            // does not stop the method.
            if (result <= 0 && result != -100) {
                return result;
            }


            // After a 10 or -100, the inner loop pushes until the result is no longer -510. result
            // then holds the push outcome (1, 2 or 3), so the outer condition is false and that
            // value is returned; the outer loop repeats, once, only when the first pull returns 4.
            if (result == 10 || result == -100) {
                //attempt push
                do {
                    AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/push", true);
                    result = agent.push(client.copy(), true);
                    AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/push");
                    LogHub.log("SyncAgentStrategy", "pushToSyncServer result: " + result);
                    if (result < 0 && result != -510) {
                        return result;
                    }

                    if (-510 == result) {
                        //pull first
                        AnalyticsHub.recordEvent("/T/SyncAgentStrategy/syncData/pull", true);
                        final int pr = agent.pull(client.copy(), 1);
                        AnalyticsHub.endTimedEvent("/T/SyncAgentStrategy/syncData/pull");
                        if (pr < 0) {
                            return result;
                        }
                    }

                } while (-510 == result || -500 == result);
            }

        } while ((result == 10 || result == 4) && flag == 1);

        LogHub.log("SyncAgentStrategy", "pullFromSyncServer result: " + result);

        return result;

    }


}
