/*
 * Drives a client's side of book synchronization with a relay server, using temporary database
 * files. The constructor builds upload and download cache folders under a given directory and
 * reads the relay URLs, book URI, node and database type from the provider's sync parameters; it
 * throws if either step fails. push and pull each clear an old cache file, have the
 * SyncDataOpService write an outgoing file, send it through BookSyncClient, then hand the server's
 * reply or downloaded file back to the service and map the outcome to an integer code. The static
 * connect and migrate set up a book without an agent instance, and control and release claim or
 * free the book on the server. Each network call stores its RequestConfig in one static field,
 * which getResponse returns.
 */
package com.melvaren.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.modcore.DatabaseService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.SyncDataOpService;

import java.io.File;
import java.util.Date;

/**
 * 同步代理
 */
public class SyncAgent {
    /**
     * Absolute paths of the upload and download caches, set by prepareDirs to directory/upload and
     * directory/download, and reset to empty strings if either folder cannot be created.
     */
    private String uploadDir;
    private String downloadDir;
    /**
     * Relay endpoints, book identity and control server, all read from sync parameters by
     * loadConfig; the pull and push methods use the relay URLs, while control and release use
     * serverUrl.
     */
    private String relayPushUrl;
    private String relayPullUrl;
    private String serverUrl;
    private String bookUri;
    private String bookNode;
    /**
     * Database type code taken from the manager and sent as dataType on every instance pull and
     * push request.
     */
    private int dataType = 0;
    /**
     * Assigned only after the directories and configuration are ready, so a constructed agent has
     * a non-null provider unless setServiceProvider later replaces it.
     */
    private SyncServiceProvider serviceProvider;
    /**
     * 上次请求响应
     */
    private static RequestConfig response;

    /**
     * 同步服务提供者接口定义
     */
    public interface SyncServiceProvider {
        /**
         * acquireDatabaseManager is used only when pull and push generate their upload file, and
         * acquireManager is used for everything else; callers in these files release each acquired
         * manager with the matching release method in a finally block.
         */
        ServiceManager acquireManager();

        void releaseManager();

        ServiceManager acquireDatabaseManager();

        void releaseDatabaseManager();
    }

    /**
     * The checks run in order: a missing provider or directory fails before any folder is created,
     * and a configuration failure throws after the folders exist but before the provider is
     * stored. Every failure is a RuntimeException, so a caller never receives a partly initialised
     * agent.
     */
    public SyncAgent(SyncServiceProvider provider, String directory) {
        if (provider == null || StringUtils.isEmpty(directory)) {
            throw new RuntimeException("sync agent 初始化失败");
        }

        if (!prepareDirs(directory)) {
            throw new RuntimeException("无法建立同步缓存目录");
        }

        if (!loadConfig(provider)) {
            throw new RuntimeException("读取同步配置信息失败");
        }

        serviceProvider = provider;
    }

    /**
     * 读取同步配置信息并检查是否完整
     * @param provider  服务提供者
     * @return  true    可以同步
     *          false   不可以同步
     */
    private boolean loadConfig(SyncServiceProvider provider) {
        // The manager is released in the finally block even if a parameter read throws, and
        // validation runs only after the release, so no manager is held while the values are
        // checked.
        ServiceManager manager = provider.acquireManager();
        try {
            this.dataType = manager.getDatabaseType();
            SyncDataOpService opService = manager.getSyncDataOpService();
            this.relayPullUrl = opService.readSyncParam("book.server.relay.pull");
            this.relayPushUrl = opService.readSyncParam("book.server.relay.push");
            this.bookUri = opService.readSyncParam("book.uri");
            this.bookNode = opService.readSyncParam("book.node");
            this.serverUrl = opService.readSyncParam("book.server");
        } finally {
            provider.releaseManager();
        }

        // All five values must be non-empty; if any is missing, the relay URLs, book URI and node
        // are nulled and the constructor throws.
        if (StringUtils.isEmpty(this.relayPullUrl)
                || StringUtils.isEmpty(this.relayPushUrl)
                || StringUtils.isEmpty(this.bookUri)
                || StringUtils.isEmpty(this.bookNode)
                || StringUtils.isEmpty(this.serverUrl)) {
            this.relayPullUrl = null;
            this.relayPushUrl = null;
            this.bookUri = null;
            this.bookNode = null;
            return false;
        } else {
            return true;
        }
    }

    /**
     * 准备同步缓存目录,用于存储上传和下载的数据库缓存文件
     * @param directory 主目录
     * @return  true    已成功准备
     *          false   不可同步
     */
    private boolean prepareDirs(String directory) {
        // 目录参数合法
        if (!StringUtils.isEmpty(directory)) {
            // For the directory /data/sync on a Unix-like system, this yields /data/sync/upload
            // and /data/sync/download.
            this.uploadDir = directory + java.io.File.separatorChar + "upload";
            this.downloadDir = directory + java.io.File.separatorChar + "download";

            File upload = new File(uploadDir);
            File download = new File(downloadDir);
            // Each folder counts as ready if it already exists or mkdirs creates it; because of
            // the &&, the download folder is not touched when the upload folder fails.
            boolean ready = (upload.exists() || upload.mkdirs())
                    && (download.exists() || download.mkdirs());
            // 目录不可用时清空路径
            if (!ready) {
                // Clearing both paths means a failed setup leaves no partly valid directory fields
                // behind.
                this.uploadDir = "";
                this.downloadDir = "";
            }
            return ready;

        } else {
            return false;
        }
    }


    /**
     * 与同步服务器连接: 上传账本文件, 并把账本下载到 tempFile
     * @param url       host的url
     * @param bookPackageFilePath   上传的账本文件
     * @param bookId    账本id
     * @param tempFile  下载的保存路径
     * @param client    网络连接
     * @param codeType  数据库类型代码
     * @param disableTxn  禁用流水
     * @return  同步连接的错误代码
     *          1   成功
     *          -5  授权失效
     *          -3  网络异常
     */
    public static int connect(String url, String bookPackageFilePath, String bookId,
                              String tempFile, HttpClient client, int codeType, boolean disableTxn) {
        // The static methods have no instance, so the database type is derived from codeType
        // through ServiceManager.getDBType instead of from the dataType field.
        int result;
        BookSyncClient bookClient = new BookSyncClient(ServiceManager.getCoreVersion());

        client.putInt("dataType", ServiceManager.getDBType(codeType));
        // With disableTxn, the request carries an exclude array that names the two transaction
        // tables, so the initial book is pulled without them.
        if (disableTxn) {
            JSONArray array = new JSONArray();
            array.add("t_transaction");
            array.add("t_pre_transaction");
            client.putArray("exclude", array);
        }

        AnalyticsHub.recordEvent("/P/SyncAgent/connect", true);
        // dataType and exclude are put on client before the copy is made; only the copy is
        // switched to resume mode, and only the copy is passed to pullInitBook.
        HttpClient cloned = client.copy();
        cloned.setResume(true);

        response = bookClient.pullInitBook(url, bookPackageFilePath, bookId,
                tempFile, cloned);
        AnalyticsHub.endTimedEvent("/P/SyncAgent/connect", 10000L);

        // Code 20102 is checked before the status, so an authorization failure maps to -5
        // regardless of status; any other non-"success" status gives -3.
        int changeCode = response.getCode();
        if (changeCode == 20102) {
            AnalyticsHub.logError("/F/SyncAgent/connect", "授权失效", null);
            result = -5;
        } else if (!response.getStatus().equals("success")) {
            AnalyticsHub.logError("/F/SyncAgent/connect", response.getCode() + " " + response.getMessage(), null);
            result = -3;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * 将本地的旧数据库复制到上传目录并传入同步服务器
     * @param oldDB     旧数据库(作为源)
     * @param uploadDir 复制目标目录
     * @param copyDB    用于比较大小的数据库
     * @return  1   成功
     *          -2  本地数据异常
     *          -3  与同步服务器初始化失败
     *          -4  数据大小异常
     */
    public static int migrate(String url, String oldDB, String bookId, String uploadDir,
                              String copyDB, HttpClient client, int codeType) {
        int result;
        try {
            // A missing source database gives -2 without any network call.
            File file = new File(oldDB);
            if (!file.exists()) {
                result = -2;//err db
            } else {
                // The copy keeps the source's file name: an oldDB of /a/book.db with an uploadDir
                // of /u gives /u/book.db, using the platform separator.
                String target = uploadDir + java.io.File.separator + file.getName();
                FileOps.copyFile(oldDB, target);

                BookSyncClient bookClient = new BookSyncClient(ServiceManager.getCoreVersion());

                client.putInt("dataType", ServiceManager.getDBType(codeType));
                response = bookClient.pullNodeCheck(url, target, bookId, copyDB, client);
                if (!response.getStatus().equals("success")) {
                    AnalyticsHub.logError("/F/SyncAgent/migrate", "与同步服务器初始化失败", null);
                    result = -3;//err network
                } else {
                    File targetFile = new File(target);
                    File copyDBFile = new File(copyDB);
                    // After a successful node check, the uploaded copy must be strictly smaller
                    // than copyDB. For example, a 4096-byte target against a 4096-byte copyDB
                    // gives -4, while the same target against an 8192-byte copyDB gives 1.
                    if (targetFile.length() >= copyDBFile.length()) {
                        AnalyticsHub.logError("/F/SyncAgent/migrate", "数据大小异常", null);
                        result = -4;//data err
                    } else {
                        result = 1;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception thrown inside the try, such as a failed copy, is logged with its cause
            // and reported as -2.
            AnalyticsHub.logError("/F/SyncAgent/migrate", "本地数据异常", e);
            result = -2;//local db err
        }

        return result;
    }

    /**
     * 获取最近一次的response
     * @return  response
     */
    public static RequestConfig getResponse() {
        // Returns the last RequestConfig stored by any agent instance or static call; the field is
        // static and shared, so with concurrent syncs it may belong to a different call.
        return response;
    }

    /**
     * 拉取最新改动的数据更新本地
     * @param client    连接
     * @param pieceState    分片状态
     * @return  1   已成功更新本地数据
     *          2   无需更新
     *          4   本地更新返回 4
     *          10  校验不匹配，需要重新同步
     *          -2  缓存文件清理失败或生成上行库失败
     *          -3  网络异常
     *          -4  未预期的返回值或者是数据访问异常
     *          -5  授权失效
     *          -6  未加入门店
     *          -7  服务器返回 20005
     *          -100 本地数据拒绝更新，先推送
     *          -110 更新冲突
     *          -120 本地版本太低
     *          -140 下行库校验身份失败，拒绝更新
     */
    public int pull(HttpClient client, int pieceState) {
        int result;
        // The upload cache file name is fixed, so each pull replaces the previous file; a leftover
        // that cannot be deleted stops the pull with -2 before any manager is acquired.
        String pullDB = uploadDir + File.separatorChar + "pullupload.sulb";

        java.io.File pullDBF = new  java.io.File(pullDB);
        //缓存文件不存在或已删除
        if (!pullDBF.exists() || pullDBF.delete()) {
            ServiceManager manager = null;
            try {
                manager = serviceProvider.acquireDatabaseManager();
                AnalyticsHub.recordEvent("/P/SyncAgent/pull/generatePullDB", true);
                // Any startPullData result other than 1 returns -2, and the finally still closes
                // the timed event and releases the database manager.
                int pullFlag = manager.getSyncDataOpService().startPullData(pullDB, pieceState);
                if (pullFlag != 1) {
                    return -2;
                }
            } finally {
                AnalyticsHub.endTimedEvent("/P/SyncAgent/pull/generatePullDB");
                serviceProvider.releaseDatabaseManager();
            }

            // The download target is cleared the same way; if it cannot be deleted, the method
            // returns -2 after the upload file has already been generated.
            String pullDownDB = downloadDir + File.separatorChar + "pulldownload.sdlb";
            java.io.File pullDownDBF = new  java.io.File(pullDownDB);
            //下载文件不存在或已删除
            if (!pullDownDBF.exists() || pullDownDBF.delete()) {
                BookSyncClient bookClient = new BookSyncClient(ServiceManager.getCoreVersion());

                client.putInt("dataType", dataType);

                AnalyticsHub.recordEvent("/P/SyncAgent/pull/pullBook", true);
                // bookUri and bookNode identify this book and node on the relay, and the caller's
                // pieceState is passed through unchanged.
                response = bookClient.pullBook(relayPullUrl, pullDB, pullDownDB,
                        bookUri, bookNode, client, pieceState);
                AnalyticsHub.endTimedEvent("/P/SyncAgent/pull/pullBook", 7000L);

                // Server codes are checked in order: 10000 means nothing new (2), 20102 is a token
                // failure (-5), 20005 gives -7 and 20103 means not a shop member (-6). Only code
                // 220 with a status other than "failure" goes on to apply the download; code 220
                // with status failure, or a code such as 500, gives -3.
                int changeCode = response.getCode();

                if (changeCode == 10000) {
                    result = 2;
                } else if (changeCode == 20102) {
                    AnalyticsHub.logError("/F/SyncAgent/pull", "授权失效", null);
                    result = -5;//token fail
                } else if(changeCode == 20005){
                    result = -7;
                } else if (changeCode == 20103) {
                    //not your shop
                    result = -6;
                } else if (changeCode != 220 || response.getStatus().equals("failure")) {
                    AnalyticsHub.logError("/F/SyncAgent/pull", "网络异常", null);
                    result = -3;//network err
                } else {
                    try {
                        // This second manager is the regular one, not the database manager used to
                        // generate the upload file, and it is released after finishPull whatever
                        // that call returns.
                        manager = serviceProvider.acquireManager();
                        AnalyticsHub.recordEvent("/P/SyncAgent/pull/updateAfterPull", true);
                        final int pullResult = manager.getSyncDataOpService()
                                .finishPull(pullDownDB);

                        // finishPull codes are remapped as follows: 1 stays 1, 3 becomes 2 (no
                        // update), 2 becomes 10, 4 stays 4, and -2, -3, -4, -5 become -100, -110,
                        // -120, -140. A -1 or any unlisted value becomes -4.
                        switch (pullResult) {
                            case 1:
                                result = 1;
                                break;
                            case 2:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "警告:校验不匹配，需要重新同步", null);
                                result = 10;
                                break;
                            case 3:
                                result = 2;
                                break;
                            case 4:
                                result = 4;
                                break;
                            case -2:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "本地数据拒绝更新，先推送", null);
                                result = -100;
                                break;
                            case -3:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "失败:更新冲突", null);
                                result = -110;
                                break;
                            case -4:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "失败:本地版本太低", null);
                                result = -120;
                                break;
                            case -5:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "警告:不匹配，下行库校验身份失败，拒绝更新", null);
                                result = -140;
                                break;
                            case -1:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "数据访问异常", null);
                                result = -4;
                                break;
                            default:
                                AnalyticsHub.logError("/F/SyncAgent/pull", "未预期返回值", null);
                                result = -4;
                        }
                    } finally {
                        AnalyticsHub.endTimedEvent("/P/SyncAgent/pull/updateAfterPull");
                        serviceProvider.releaseManager();
                    }
                }
            } else {
                result = -2;//download clean err
            }
        } else {
            result = -2;//upload clean err
        }

        return result;
    }

    /**
     * 将自己改动的数据推送给服务器
     *
     * @param client    连接
     * @param useLastPieceInfo  是否使用上次的分片信息
     * @return  1   服务器处理完成
     *          2   生成推送数据返回 2
     *          3   本地时间偏差太大
     *          -2  缓存文件清理失败
     *          -3  网络异常
     *          -4  数据访问错误
     *          -5  授权失效
     *          -6  未加入门店
     *          -7  服务器返回 20005
     *          -500 数据更新拒绝，需要重新push
     *          -510 push校验异常，需要全量拉取
     */
    public int push(HttpClient client, boolean useLastPieceInfo) {
        int result;
        // As in pull, a leftover push file that cannot be deleted ends the call with -2, and
        // nothing is generated.
        String pushDB = uploadDir + File.separatorChar + "pushupload.suhb";
        File pushFile = new File(pushDB);
        if (pushFile.exists() && !pushFile.delete()) {
            result = -2;//clean err
        } else {
            int dbVersion;
            try {
                AnalyticsHub.recordEvent("/P/SyncAgent/push/generatePushDB", true);
                ServiceManager manager = serviceProvider.acquireDatabaseManager();
                // A startPushData result of 2 returns 2 and -1 returns -4, both before any request
                // is sent, and the finally still releases the database manager; every other result
                // continues.
                final int pushFlag = manager.getSyncDataOpService().startPushData(pushDB);
                if (2 == pushFlag) {
                    result = 2;
                    return result;
                } else if (-1 == pushFlag) {
                    //data err
                    AnalyticsHub.logError("/F/SyncAgent/push", "数据访问错误", null);
                    result = -4;
                    return result;
                }

                // The database version is read while the manager is still held and becomes the
                // BookSyncClient version, whereas pull uses ServiceManager.getCoreVersion.
                dbVersion = manager.getDatabaseService().getDatabaseVersion();

            } finally {
                serviceProvider.releaseDatabaseManager();
                AnalyticsHub.endTimedEvent("/P/SyncAgent/push/generatePushDB");
            }

            BookSyncClient bookClient = new BookSyncClient(dbVersion);

            client.putInt("dataType", dataType);

            AnalyticsHub.recordEvent("/P/SyncAgent/push/pushBook", true);
            // The caller's useLastPieceInfo is passed straight to pushBook.
            response = bookClient.pushBook(relayPushUrl, pushDB,
                    bookUri, bookNode, client, useLastPieceInfo);
            AnalyticsHub.endTimedEvent("/P/SyncAgent/push/pushBook", 7000L);

            String json;
            // Failure codes map as in pull: 20102 gives -5, 20103 gives -6, 20005 gives -7 and any
            // other failure gives -3. Only a "success" status reaches the JSON body.
            if (!response.getStatus().equals("success")) {
                int changeCode = response.getCode();
                if (changeCode == 20102) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "授权失效", null);
                    return -5;//token fail
                } else if (changeCode == 20103) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "账本验证失败,不是此店的一员", null);
                    return -6;
                } else if(changeCode == 20005){
                    return -7;
                } else {
                    AnalyticsHub.logError("/F/SyncAgent/push", "网络异常", null);
                    return -3;//network err
                }
            } else {
                json = response.getData();
            }

            JSONObject resultJson = JSONObject.parseObject(json);
            // getIntValue yields 0 when needCheck is absent, so only an explicit 1 ends the push
            // with -510, and the strategy callers answer that with a pull.
            int needCheck = resultJson.getIntValue("needCheck");
            //check is err
            if (1 == needCheck) {
                AnalyticsHub.logError("/F/SyncAgent/push", "push校验异常，需要全量拉取更新", null);
                return -510;
            }

            try {
                AnalyticsHub.recordEvent("/P/SyncAgent/push/updateAfterPush", true);
                String updateTime = resultJson.getString("time");
                SyncDataOpService op = serviceProvider.acquireManager().getSyncDataOpService();

                // A missing or non-numeric "time" makes Long.parseLong throw
                // NumberFormatException. That is logged and treated as a server time of 0, so
                // finishPush still runs.
                long serverTime;
                try {
                    serverTime = Long.parseLong(updateTime);
                } catch (NumberFormatException e) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "服务异常", e);
                    serverTime = 0;
                }
                // The 15-second window is measured in milliseconds. A server time of 1,000,020,000
                // and a local time of 1,000,000,000 differ by 20,000, so adjustTime receives both
                // times and the push later returns 3; a difference of 10,000 calls adjustTime(0,
                // 0) and returns 1. A server time of 0 skips adjustTime entirely.
                long localTime = new Date().getTime();
                long interval = 0;
                if (serverTime != 0) {
                    interval = Math.abs(serverTime - localTime);
                    if (interval <= 15 * 1000) {
                        op.adjustTime(0,0);
                    } else {
                        op.adjustTime(serverTime, localTime);
                    }
                }

                // finishPush runs even when the clock was off; a result of 2 maps to -500 and -1
                // maps to -4, and both take precedence over the clock warning code 3.
                final int pushResult = op.finishPush(pushDB);
                if (2 == pushResult) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "数据更新拒绝需要重新push", null);
                    return -500;
                } else if (-1 == pushResult) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "数据更新访问错误", null);
                    return -4;
                }

                if (interval > 15 * 1000) {
                    AnalyticsHub.logError("/F/SyncAgent/push", "本地时间偏差太大", null);
                    return 3;
                } else {
                    return 1;
                }
            } catch (NumberFormatException e) {
                AnalyticsHub.logError("/F/SyncAgent/push", "服务异常", e);
                return 1;
            } finally {
                // The regular manager acquired inside this try is released here on every exit,
                // including the -500 and -4 returns.
                serviceProvider.releaseManager();
                AnalyticsHub.endTimedEvent("/P/SyncAgent/push/updateAfterPush");
            }
        }

        return result;
    }

    //================= get put ==================//

    void setServiceProvider(SyncServiceProvider serviceProvider) {
        // Replaces the provider used by every later call on this agent; unlike the constructor
        // argument, it is not checked for null.
        this.serviceProvider = serviceProvider;
    }

    /**
     * Package-private, so SyncAgentStrategy can reach the provider and query the partition service
     * before a pull.
     */
    SyncServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    //=================== control ===================//

    /**
     * 接手某本账本
     * @param client    连接
     * @return  true    更改成功
     *          false   请求失败
     */
    public boolean control(HttpClient client) {
        // The book URI and node are sent as bid and key, with cmd set to control. The result is
        // true only for status "success", and the response is stored for getResponse.
        client.putString("bid", bookUri);
        client.putString("cmd", "control");
        client.putString("key", bookNode);
        response = client.post(serverUrl + "/service/bookControl");
        return "success".equals(response.getStatus());
    }

    /**
     * 检查账本锁定状态
     * @return true 未锁定
     */
    public boolean isUnlocked(){
        ServiceManager manager = serviceProvider.acquireManager();
        try {
            int lockMode = 0;
            // A checkMigrate result of 0 means unlocked; any other value, positive or negative,
            // counts as locked.
            lockMode = manager.getSyncDataOpService().checkMigrate();
            if (lockMode == 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            serviceProvider.releaseManager();
        }
    }

    /**
     * 释放账本
     * @param client    连接
     * @return  true    释放成功
     *          false   请求失败
     */
    public boolean release(HttpClient client) {
        // Sends the same request as control, but with cmd set to release.
        client.putString("bid", bookUri);
        client.putString("cmd", "release");
        client.putString("key", bookNode);
        response = client.post(serverUrl + "/service/bookControl");
        return "success".equals(response.getStatus());
    }

    //================= column pull and push==================== //

    /**
     * 将自己表改动的列数据推送给服务器
     * @param client    连接
     * @return  1   成功完成
     *          2   无可推送内容
     *          -2  缓存文件清理失败
     *          -3  列推送网络异常
     *          -4  数据访问错误
     *          -5  授权失效
     *          -6  未加入门店
     *          -7  服务器返回 20005
     */
    public int pushColumns(HttpClient client) {
        int result;
        // Uses its own cache file name, so a column push never deletes the file of a row push.
        String pushDB = uploadDir + File.separatorChar + "pushcolumnupload.suhb";
        File pushFile = new File(pushDB);
        if (pushFile.exists() && !pushFile.delete()) {
            result = -2;//clean err
        } else {
            int dbVersion;
            AnalyticsHub.recordEvent("/P/SyncAgent/pushcolumn/step1", true);
            try {
                DatabaseService service = serviceProvider.acquireManager().getDatabaseService();
                // Here 3, not 2, means nothing to push and returns 2, while -1 returns -4. The
                // manager is the regular one and is released in the finally.
                final int pushFlag = service.preparePushColumns(pushDB);
                AnalyticsHub.endTimedEvent("/P/SyncAgent/pushcolumn/step1");

                if (3 == pushFlag) {
                    result = 2;
                    return result;
                } else if (-1 == pushFlag) {
                    //data err
                    AnalyticsHub.logError("/F/SyncAgent/pushcolumn", "数据访问错误", null);
                    result = -4;
                    return result;
                }

                dbVersion = service.getDatabaseVersion();
            } finally {
                serviceProvider.releaseManager();
            }

            BookSyncClient bookClient = new BookSyncClient(dbVersion);

            client.putInt("dataType", dataType);

            response = bookClient.pushBookColumnDiff(relayPushUrl, pushDB, bookUri, bookNode, client);
            // A "success" status returns 1 with no local follow-up step, unlike push; failure
            // codes map exactly as in push.
            if (!response.getStatus().equals("success")) {
                if (response.getCode() == 20102) {
                    AnalyticsHub.logError("/F/SyncAgent/pushcolumn", "授权失效", null);
                    return -5;//token fail
                } else if (response.getCode() == 20103) {
                    AnalyticsHub.logError("/F/SyncAgent/pushcolumn", "账本验证失败,不是此店的一员", null);
                    return -6;
                } else if (response.getCode() == 20005) {
                    return -7;
                } else {
                    AnalyticsHub.logError("/F/SyncAgent/pushcolumn", "列推送网络异常", null);
                    return -3;//network err
                }
            }

            return 1;
        }

        return result;
    }

    /**
     * 接收服务器传回的列数据
     * 更新自己的表改动的数据
     * @param client    连接
     * @return  2   无需更新
     *          1   已成功更新本地数据
     *          10  校验不匹配，需要重新同步
     *          -2  缓存文件清理失败
     *          -3  网络异常
     *          -4  未预期的返回值或者是数据访问异常
     *          -5  授权失效
     *          -6  未加入门店
     *          -7  服务器返回 20005
     *          -100 本地数据拒绝更新，先推送
     *          -110 更新冲突
     *          -120 本地版本太低
     *          -140 下行库校验身份失败，拒绝更新
     */
    public int pullColumns(HttpClient client) {
        int result;
        // Column pull uses its own .sulb and .sdlb file names in the two cache folders.
        String pullDB = uploadDir + File.separatorChar + "pullcolumn.sulb";

        java.io.File pullDBF = new  java.io.File(pullDB);
        //缓存文件不存在或已删除
        if (!pullDBF.exists() || pullDBF.delete()) {
            int pullFlag;
            try {
                ServiceManager manager = serviceProvider.acquireManager();
                AnalyticsHub.recordEvent("/P/SyncAgent/pullcolumn/step1", true);
                pullFlag = manager.getSyncDataOpService().startPullColumn(pullDB);
                AnalyticsHub.endTimedEvent("/P/SyncAgent/pullcolumn/step1");

                // Only a result of 3 (nothing changed) stops early with 2; every other
                // startPullColumn result goes on to the request.
                if (pullFlag == 3) {
                    result = 2;
                    return result;
                }
            } finally {
                serviceProvider.releaseManager();
            }

            String pullDownDB = downloadDir + File.separatorChar + "pullcolumn.sdlb";

            java.io.File pullDownDBF = new  java.io.File(pullDownDB);
            //下载文件不存在或已删除
            if (!pullDownDBF.exists() || pullDownDBF.delete()) {
                BookSyncClient bookClient = new BookSyncClient(ServiceManager.getCoreVersion());

                client.putInt("dataType", dataType);

                response = bookClient.pullBookColumnDiff(relayPullUrl, pullDB, pullDownDB,
                        bookUri, bookNode, client);
                // Server codes are handled exactly as in pull, including the 220 and non-"failure"
                // requirement.
                int changeCode = response.getCode();

                if (changeCode == 10000) {
                    result = 2;
                } else if (changeCode == 20102) {
                    AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "授权失效", null);
                    result = -5;//token fail
                } else if (changeCode == 20005) {
                    result = -7;
                } else if (changeCode == 20103) {
                    //not your shop
                    result = -6;
                } else if (changeCode != 220 || response.getStatus().equals("failure")) {
                    AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "网络异常", null);
                    result = -3;//network err
                } else {
                    try {
                        ServiceManager manager = serviceProvider.acquireManager();
                        AnalyticsHub.recordEvent("/P/SyncAgent/pullcolumn/step2", true);
                        final int pullResult = manager.getSyncDataOpService().finishPullColumn(pullDownDB);
                        AnalyticsHub.endTimedEvent("/P/SyncAgent/pullcolumn/step2");

                        // Uses the same mapping as pull, except that finishPullColumn has no case
                        // 4, so a 4 falls to default and gives -4.
                        switch (pullResult) {
                            case 1:
                                result = 1;
                                break;
                            case 2:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "警告:校验不匹配，需要重新同步", null);
                                result = 10;
                                break;
                            case 3:
                                result = 2;
                                break;
                            case -2:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "本地数据拒绝更新，先推送", null);
                                result = -100;
                                break;
                            case -3:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "失败:更新冲突", null);
                                result = -110;
                                break;
                            case -4:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "失败:本地版本太低", null);
                                result = -120;
                                break;
                            case -5:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "警告:不匹配，下行库校验身份失败，拒绝更新", null);
                                result = -140;
                                break;
                            case -1:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "数据访问异常", null);
                                result = -4;
                                break;
                            default:
                                AnalyticsHub.logError("/F/SyncAgent/pullcolumn", "未预期返回值", null);
                                result = -4;
                        }
                    } finally {
                        serviceProvider.releaseManager();
                    }
                }
            } else {
                result = -2;//download clean err
            }
        } else {
            result = -2;//upload clean err
        }

        return result;
    }
}
