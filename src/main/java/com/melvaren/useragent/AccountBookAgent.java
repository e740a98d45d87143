/*
 * Manages a signed-in user's account books. It chooses and holds the current book and opens one
 * ServiceManager per book id, caching it. It runs the join, connect, migrate, sync, exit and
 * delete flows against the server through the request classes and SyncAgent. Local book rows come
 * from dataOperator, and their status (connected, connecting, disabled or migrating) decides which
 * books are opened, connected or removed; book files sit under paths built by pathHelper. One
 * static read/write lock guards the steps that touch a book database, and SyncAgent takes the same
 * lock through ManagerLockCallback. Most public methods return int codes, with 1 for success and
 * negative values for errors, and errorMessage keeps the last server message for callers.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestConfig;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.common.io.FileOps;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.common.logging.AnalyticsHub;
import com.melvaren.lib.common.logging.ErrorReporter;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.UserDataOpService;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.sync.BackupManager;
import com.melvaren.sync.SyncAgent;
import com.melvaren.sync.SyncAgentStrategy;
import com.melvaren.useragent.callback.JoinCallback;
import com.melvaren.useragent.path.BookPathHelper;
import com.melvaren.useragent.util.QrCodeParser;
import com.melvaren.useragent.bean.MMRMember;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.bean.MMRSrvWindow;
import com.melvaren.useragent.request.AuthorizeRequest;
import com.melvaren.useragent.request.BookRequest;
import com.melvaren.useragent.request.ControlRequest;
import com.melvaren.useragent.request.ServerWindowApi;
import com.melvaren.useragent.request.UserRequest;
import com.melvaren.useragent.storage.DatabaseSetup;
import com.melvaren.useragent.storage.UserDirectories;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 账本代理
 */
public class AccountBookAgent {

    /**
     * Static, so every AccountBookAgent instance shares this one lock. It is reentrant: a thread
     * that holds the write lock may take it again, for example exitBook calling syncBook and
     * removeBook, or migrateLocalAccountBooks calling openServiceManager. A thread holding only
     * the read lock must never take the write lock, because ReentrantReadWriteLock does not
     * upgrade a read hold and that thread would block forever.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Local store for user and book rows. Its int-returning calls are treated as success only when
     * they return 0.
     */
    private UserDataOpService dataOperator;

    /**
     * Profile and token of the signed-in user. Many public methods dereference it without a null
     * check. Its token is emptied by logout and by any sync that gets code -5, and later syncs
     * then refuse to run.
     */
    private UserInfo userInfo = null;

    /**
     * Cache of open managers, keyed by Integer.parseInt of the book id. Book ids must therefore be
     * decimal integer strings; any other id throws NumberFormatException. getServiceManager adds
     * entries, and closeServiceManager and closeAllManagers close and drop them.
     */
    private SparseArray<ServiceManager> serviceManagers = new SparseArray<>();

    /**
     * The selected book. It is replaced by an empty AccountBooksInfo whenever no book can be
     * chosen or the current one is closed, and getCurrentServiceManager treats an empty id as "no
     * current book".
     */
    private AccountBooksInfo currentBooksInfo = new AccountBooksInfo();

    private BookPathHelper pathHelper;

    /**
     * Set from the request error whenever a server call fails. It is not cleared on success, so it
     * can still hold the message of an earlier failure.
     */
    private String errorMessage = "";

    private boolean memberValid;

    /**
     * The constructor picks the current book at once, so all three arguments must be usable at
     * construction time. This may open and cache book databases while the object is built, and the
     * boolean result of restoreCurrentBook is discarded.
     */
    public AccountBookAgent(UserDataOpService dataOperator, UserInfo userInfo, BookPathHelper pathHelper) {
        this.dataOperator = dataOperator;
        this.userInfo = userInfo;
        this.pathHelper = pathHelper;
        restoreCurrentBook();
    }

    /**
     * 恢复当前账本：优先选择当前用户拥有管理角色的账本，其次是最近使用的账本，最后取第一个已连接的账本
     */
    private boolean restoreCurrentBook() {
        // Only connected rows are candidates. With none, the result tells whether nothing is left
        // to connect: an empty list gives true, [disabled, disabled] gives true, and [connecting,
        // disabled] gives false, because a row exists that is neither connected nor disabled.
        AccountBooksInfo[] storedAccountBooksInfo = dataOperator.getAccountBooksByStatus(AccountBooksInfo
                .STATUS_CONNECTED);
        if ((storedAccountBooksInfo == null || storedAccountBooksInfo.length == 0)) {
            AccountBooksInfo[] allAccountBooksInfo = dataOperator.getAllAccountBooksInfo();
            if (allAccountBooksInfo == null || allAccountBooksInfo.length == 0) {
                return true;
            }
            for (AccountBooksInfo item : allAccountBooksInfo) {
                if (item.getStatus() != AccountBooksInfo.STATUS_DISABLE) {
                    return false;
                }
            }
            return true;
        }

        // First pass: take the first connected book in which the user's role passes
        // RolePermissions.isPrivilegedRole. Each getServiceManager call here opens and caches that
        // book's manager as a side effect, even for books that are not chosen.
        String chosenBookId = null;
        String userId = userInfo.getUserId();
        for (AccountBooksInfo item : storedAccountBooksInfo) {
            ServiceManager serviceManager = getServiceManager(item.getAccountBooksId());
            if (serviceManager == null) {
                continue;
            }
            Role role = serviceManager.getPermissionService().findRoleByUserId(userId);
            if (role == null) {
                continue;
            }
            if (RolePermissions.isPrivilegedRole(role.roleUUID)) {
                chosenBookId = item.getAccountBooksId();
                break;
            }
        }
        // Fallback: ask UserDirectories for the most recently active id among the connected ones.
        // openServiceManager records that activity through markUserActive in the same user
        // directory.
        if (TextUtils.isEmpty(chosenBookId)) {
            int len = storedAccountBooksInfo.length;
            String[] bookIdArray = new String[len];
            for (int i = 0; i < len; ++i) {
                bookIdArray[i] = storedAccountBooksInfo[i].getAccountBooksId();
            }
            chosenBookId = UserDirectories.getLatestUserId(pathHelper.getUserDirectory(userInfo.getUserId())
                    .getAbsolutePath(), bookIdArray);
        }
        // Last resort: the first connected row, in the order dataOperator returned them.
        if (TextUtils.isEmpty(chosenBookId)) {
            chosenBookId = storedAccountBooksInfo[0].getAccountBooksId();
        }

        // Find the row object for the chosen id and point ServerConfig at its internal host. If no
        // row matches, currentBooksInfo keeps its previous value.
        for (AccountBooksInfo item : storedAccountBooksInfo) {
            if (item.accountBooksId.equals(chosenBookId)) {
                currentBooksInfo = item;
                ServerConfig.setBookInterHost(currentBooksInfo.getInterHost());
                break;
            }
        }

        // If the chosen book's database cannot be opened, the current book is cleared and the
        // caller gets false.
        ServiceManager serviceManager = getServiceManager(chosenBookId);
        if (serviceManager == null) {
            currentBooksInfo = new AccountBooksInfo();
            return false;
        }

        BookInfoService bookInfoService = serviceManager.getBookInfoService();
        currentBooksInfo.bookInfo = bookInfoService.getBookInfo();
        // A negative stored shop mode is clamped to 0: a stored -1 becomes 0, and a stored 2 stays
        // 2. openServiceManager applies the same clamp.
        int oldMode = bookInfoService.getShopMode();
        currentBooksInfo.bookInfo.shopMode = oldMode < 0 ? 0 : oldMode;
        return true;
    }

    /**
     * 创建迁移账本
     */
    private AccountBooksInfo createMigratingBook() {
        // Creates a new book on the server with the user's token, marks it as migrating and stores
        // it locally. migrateLocalAccountBooks reuses such a row on a later run instead of
        // creating another one. On success it returns the server object rather than the stored
        // row. On failure it returns null and copies the request's error message into
        // errorMessage.
        if (userInfo == null) {
            return null;
        }
        BookRequest bookRequest = new BookRequest();
        AccountBooksInfo migratingBook = bookRequest.createBook(userInfo.getToken());
        if (migratingBook != null) {
            migratingBook.setStatus(AccountBooksInfo.STATUS_MIGRATING);
            AccountBooksInfo insertOrGet = dataOperator.findOrInsertAccountBooksInfo(migratingBook);
            if (insertOrGet != null) {
                return migratingBook;
            }
        }
        errorMessage = bookRequest.getError().getErrorMessage();
        return null;
    }

    /**
     * Fills a member from the cached profile. Callers then set the role and may override fields;
     * joinAccountBook, for instance, replaces the nickname with the device model.
     */
    private BookMember buildSelfMember() {
        BookMember member = new BookMember();
        member.setUserId(userInfo.getUserId());
        member.setNickname(userInfo.getDisplayName());
        member.setPhone(userInfo.getPhone());
        member.setEmail(userInfo.getEmail());
        member.setAvatarUrl(userInfo.getAvatarUrl());
        member.setCity(userInfo.getCity());
        return member;
    }

    /**
     * Turns a request error into an agent code. A null config gives -3; 20003 or 20004 give -120;
     * 20201, 20102 or 20323 give -5; 20002 gives -3006; 20203 gives -6; 20207 gives -3007. Any
     * other server code is returned unchanged, so 20207 becomes -3007 while 12345 stays 12345.
     */
    private int mapErrorCode(RequestConfig requestConfig) {
        if (requestConfig == null) {
            return -3;
        }
        int errorCode = requestConfig.getCode();
        if (errorCode == 20003 || requestConfig.getCode() == 20004) {
            errorCode = -120;
        } else if (errorCode == 20201 || errorCode == 20102 || requestConfig.getCode() == 20323) {
            errorCode = -5;
        } else if (errorCode == 20002) {
            errorCode = -3006;
        } else if (errorCode == 20203) {
            errorCode = -6;
        } else if (errorCode == 20207) {
            errorCode = -3007;
        }
        return errorCode;
    }

    /**
     * <p> 关闭账本管理器 </p>
     * @param bookId    关闭的账本Id
     */
    private void closeServiceManager(String bookId) {
        // Clears the current book if it is the one being closed, then closes its database
        // connection and drops it from the cache. Book rows and files are left alone; removeBook
        // handles those.
        if (currentBooksInfo.accountBooksId.equals(bookId)) {
            currentBooksInfo = new AccountBooksInfo();
        }
        int booksID = Integer.parseInt(bookId);
        ServiceManager serviceManager = serviceManagers.get(booksID);
        if (serviceManager != null) {
            serviceManager.closeDatabaseConnection();
            serviceManagers.remove(booksID);
        }
    }

    /**
     * <p> 删除账本 </p>
     * @param bookId    要删除的账本Id
     */
    private boolean removeBook(String bookId) {
        // Deletes a book locally. The row is removed first, under the write lock; if that fails,
        // the manager and files stay in place and the result is false. After the directory is
        // deleted recursively, the lock is released and restoreCurrentBook picks a new current
        // book, because closeServiceManager may have cleared it. The result is then
        // restoreCurrentBook's, so a finished deletion can still report false, for example when a
        // connecting row remains.
        if (TextUtils.isEmpty(bookId)) {
            return false;
        }
        boolean deleted;
        try {
            lockWrite();
            if (dataOperator.removeAccountBooksInfo(bookId) != 0) {
                return false;
            }
            closeServiceManager(bookId);
            deleted = FileOps.deleteRecursively(pathHelper.getBookDirectory(userInfo.getUserId(), bookId));
        } finally {
            unlockWrite();
        }
        if (!deleted) {
            return false;
        }
        return restoreCurrentBook();
    }

    /**
     * <p> 连接账本 </p>
     * @param context   上下文
     * @param booksInfo 要连接的账本
     */
    private boolean connectBook(Context context,AccountBooksInfo booksInfo){
        // Pulls a server book into the local database path. The steps are: build token parameters,
        // prepare an empty template database in the book's temp directory, have SyncAgent.connect
        // fill dbPath using that template, then mark the row connected. The template is always
        // deleted afterwards. On any failure the database at dbPath is deleted too, so no partial
        // file remains for getServiceManager to open.
        boolean successFirst;
        boolean successSecond;

        String userId = userInfo.getUserId();
        String token = userInfo.getToken();
        String bookId = booksInfo.getAccountBooksId();
        String bookUrl = booksInfo.getAccountBooksUri();
        String dbPath = pathHelper.getDatabasePath(userId, bookId);

        RequestFactory factory = new RequestFactory();
        HttpClient parameters = factory.createParams();
        parameters.putString("token", token);

        File bookFileDir = pathHelper.getTempDirectory(userId, bookId);
        File managerFile = new File(bookFileDir, "empty.sqlite");
        successFirst = DatabaseSetup.prepareEmptyDatabase(
                context,
                managerFile,
                ServerConfig.getSourceType());
        if (!successFirst) {
            Log.e("UserAgent", "upgrade empty databases fail. ");
            successSecond = false;
        } else {
            // Only a return value of 1 from SyncAgent.connect counts as success.
            successSecond = SyncAgent.connect(
                    bookUrl,
                    managerFile.getAbsolutePath(),
                    bookId,
                    dbPath, parameters,
                    ServerConfig.getSourceType(),
                    true) == 1;
            if (successSecond) {
                // If the row cannot be marked connected, the freshly pulled database is treated as
                // a failure and is deleted below.
                int updateResult = dataOperator.setConnected(bookId);
                if (updateResult != 0) {
                    successSecond = false;
                }
            }
        }
        if (managerFile.exists()) {
            managerFile.delete();
        }

        if (!successSecond) {
            File bookFile = new File(dbPath);
            if (bookFile.exists()) {
                bookFile.delete();
            }
        }
        return successSecond;
    }

    /**
     * <p>同步完成后修复数据，并检查余额</p>
     */
    private boolean fixDataAfterSync(@NonNull ServiceManager serviceManager) {
        // Both repair steps always run. A failed balance check returns false at once; a failed
        // fixup is reported as false only after the balance step has passed. The shown callers
        // ignore this result.
        boolean fixed = true;
        int fixDataResult = serviceManager.getDatabaseService().fixupAfterSync();
        if (fixDataResult != 0) {
            Log.d("UserAgent","fixDataAfterSync result: " + fixDataResult);
            fixed = false;
        }

        int checkValidResult = serviceManager.getManifestService().balanceManifests();
        if (checkValidResult != 0) {
            Log.w("UserAgent","balance result: " + checkValidResult);
            return false;
        }

        return fixed;
    }

    /**
     * <p> 将本地账本迁移到云端 </p>
     * @param bookId 要迁移的账本
     * @param bookUrl 账本远程服务器地址
     */
    private boolean migrateBook(String bookId,String bookUrl){
        // Uploads the local, pre-cloud database as book bookId through SyncAgent.migrate, which
        // writes the server-side copy to serverPath. It then checks that this copy opens as a
        // manager and that a SyncAgent over it reports unlocked. Finally it stores the row as
        // connected, with its uri set to serverPath.
        if(userInfo == null){
            return false;
        }
        String copyFileName = pathHelper.getLocalDatabasePath();
        File copyDir = pathHelper.getLocalDatabaseDirectory();
        if (copyDir == null) {
            Log.d("UserAgent","");
            return false;
        }
        File accountBooksDir = pathHelper
                .getBookDirectory(userInfo.getUserId(), bookId);
        if (accountBooksDir == null) {
            Log.d("UserAgent","创建账本目录失败. booksId: " + bookId);
            return false;
        }

        String serverPath = pathHelper.getDatabasePath(userInfo.getUserId(), bookId);
        File accountBooksFile = new File(serverPath);
        // This only checks that a backup file path can be had; openBookDatabase asks pathHelper
        // for it again.
        File syncBackupFile = pathHelper
                .getSyncBackupFile(userInfo.getUserId(), bookId);
        if (syncBackupFile == null) {
            Log.d("UserAgent","" + bookId);
            return false;
        }

        RequestFactory factory = new RequestFactory();
        HttpClient parameters = factory.createParams();
        parameters.putString("token", userInfo.getToken());

        // Only a return value of 1 from SyncAgent.migrate counts as success; any other code
        // deletes the partly written copy at serverPath.
        int migrateCode = SyncAgent.migrate(
                bookUrl,
                copyFileName,
                bookId,
                copyDir.getAbsolutePath(),
                serverPath,
                parameters, ServerConfig.getSourceType());
        if (migrateCode != 1) {
            Log.e("UserAgent", "migrateToSyncServer fail. code: " + migrateCode);
            if (accountBooksFile.exists()) {
                accountBooksFile.delete();
            }
            return false;
        }

        // The first getServiceManager call after the upload opens the new database and caches it.
        ServiceManager migratedServiceManager = getServiceManager(bookId);
        if (migratedServiceManager == null) {
            Log.e("UserAgent", "initServiceManager fail after migrate.");
            if (accountBooksFile.exists()) {
                accountBooksFile.delete();
            }
            return false;
        }
        // The SyncAgent wraps the cached manager with ManagerLockCallback; a SyncAgent that does
        // not report unlocked is treated as a failed migration.
        SyncAgent syncAgent = openBookDatabase(bookId);
        if (syncAgent == null || !syncAgent.isUnlocked()) {
            Log.e("UserAgent", "init update status fail after migrate.");
            if (accountBooksFile.exists()) {
                accountBooksFile.delete();
            }
            return false;
        }
        AccountBooksInfo accountBooksInfo = new AccountBooksInfo();
        accountBooksInfo.setAccountBooksId(bookId);
        accountBooksInfo.setAccountBooksUri(serverPath);
        accountBooksInfo.setStatus(AccountBooksInfo.STATUS_CONNECTED);

        int code = dataOperator.modifyAccountBooksInfo(accountBooksInfo);
        if (code != 0) {
            Log.d("UserAgent",String.format("", accountBooksInfo.getAccountBooksId(),
                  accountBooksInfo.getAccountBooksUri()));
            return false;
        }
        return true;
    }

    /**
     * <p> 当用户信息变化时，更新账本的成员信息 </p>
     * @param newUserInfo   用户信息
     */
    private int updateUserInfo(UserInfo newUserInfo) {
        // Runs under the write lock. It saves the new profile, then reloads userInfo from the
        // store, so the in-memory copy is what was actually saved. It then copies name, email,
        // avatar and city into the user's member row in every connected book that opens and has
        // that member. The phone number is not copied. A failed save returns -4; otherwise the
        // result is 1, whatever the individual updateMember calls return.
        try {
            lockWrite();
            int saveResult = dataOperator.saveUserInfo(newUserInfo);
            if (saveResult != 0) {
                return -4;
            }
            userInfo = dataOperator.getUserInfo();
            String userId = userInfo.getUserId();
            AccountBooksInfo[] accountBooksArray =
                    dataOperator.getAccountBooksByStatus(AccountBooksInfo.STATUS_CONNECTED);
            for (AccountBooksInfo booksInfo : accountBooksArray) {
                ServiceManager serviceManager = getServiceManager(booksInfo.getAccountBooksId());
                if (serviceManager == null) {
                    continue;
                }
                PermissionService permissionService = serviceManager.getPermissionService();
                BookMember bookMember = permissionService.findMember(userId);
                if (bookMember == null) {
                    continue;
                }
                bookMember.setNickname(userInfo.getDisplayName());
                bookMember.setEmail(userInfo.getEmail());
                bookMember.setAvatarUrl(userInfo.getAvatarUrl());
                bookMember.setCity(userInfo.getCity());

                permissionService.updateMember(bookMember);
            }
            return 1;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Makes another member of the current book the acting member. Only type 0 members are
     * accepted; the join flows add device members as type 1. If WorkPreferences already records a
     * session for this member, a positive stored begin time becomes the manager's login time.
     * Otherwise a new work session is saved for the member.
     */
    private boolean attachJoinedBook(Context context, String memberId) {
        ServiceManager serviceManager = getCurrentServiceManager();
        if (serviceManager == null) {
            return false;
        }
        PermissionService permissionService = serviceManager.getPermissionService();
        BookMember otherMember = permissionService.findMember(memberId);
        if (otherMember == null || otherMember.getType() != 0) {
            return false;
        }
        serviceManager.setCurrentMember(otherMember);
        if (WorkPreferences.isWorkMember(context, memberId)) {
            int workTime = WorkPreferences.getWorkBeginTime(context);
            if (workTime > 0) {
                serviceManager.setLoginTime(workTime);
            }
        } else {
            WorkPreferences.saveWorkSession (context, memberId);
        }
        return true;
    }


    /**
     * A null profile gives -4 without any request. Server code 10000 leads to the local update,
     * which returns 1 or -4; 20102 or 20323 give -5; any other server code gives -3.
     */
    @WorkerThread
    public int changeUserInfo(UserInfo newUserInfo) {
        if (newUserInfo == null) {
            return -4;
        }
        UserRequest request = new UserRequest();
        int changeResult = request.updateProfile(userInfo.getToken(), newUserInfo);
        if (changeResult == 10000) {
            return updateUserInfo(newUserInfo);
        }
        if (changeResult == 20102 || changeResult == 20323) {
            return -5;
        }
        return -3;
    }

    /**
     * 扫码授权当前账本
     * @return 1 操作成功，否则为错误码
     */
    public int windowAuthorize(String deviceId) {
        // Authorizes deviceId for the current book, sending the current book id as the window id.
        // Failures go through mapErrorCode.
        String token = userInfo.getToken();
        String wid = currentBooksInfo.accountBooksId;

        AuthorizeRequest authorizeRequest = new AuthorizeRequest();
        boolean result = authorizeRequest.scanAuthorize(token, wid, deviceId);
        if (!result) {
            return mapErrorCode(authorizeRequest.getError());
        }

        return 1;
    }

    /**
     * The && chain stops at the first step that returns false. restoreCurrentBook runs last, so
     * books connected in the second step can be chosen as the current book.
     */
    public boolean reconnectBooks(Context context) {
        return syncBookList() && connectConnectingBooks(context) && restoreCurrentBook();
    }

    /**
     * 扫码登录，二维码有效期内每秒轮询一次扫码结果
     * @return 1 操作成功，-1 操作失败，-3006 非法二维码，其他为请求错误码
     */
    public int waitForScanLogin(Context context, String qrCode) {
        // Polls the server once a second. Any response code other than 20206 ends the loop. The
        // loop also stops when the QR code is no longer valid, when the thread is interrupted
        // (Thread.interrupted clears the flag), or when the sleep throws; the interrupt status is
        // not restored. An empty uid returns the mapped error of the last request. A returned id
        // becomes the acting member through attachJoinedBook, giving 1, or -1 if that fails.
        if (!QrCodeParser.isQrValid(qrCode)) {
            return -3006;
        }
        String token = userInfo.getToken();
        String watchCode = QrCodeParser.getUuidFromQr(qrCode);
        AuthorizeRequest authorizeRequest = new AuthorizeRequest();
        String mainDeviceId;
        do {
            mainDeviceId = authorizeRequest.queryScanLoginUid(token, watchCode);
            if (authorizeRequest.getError().getCode() != 20206) {
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
                break;
            }
        } while (QrCodeParser.isQrValid(qrCode) && !Thread.interrupted());
        if (TextUtils.isEmpty(mainDeviceId)) {
            RequestConfig config = authorizeRequest.getError();
            return mapErrorCode(config);
        }
        return attachJoinedBook(context, mainDeviceId) ? 1 : -1;
    }

    /**
     * 等待授权后加入账本
     * @param context       上下文
     * @param qrCode        二维码
     * @param callback      回调
     * @return {@code 1}        操作成功
     *          {@code -1}       操作失败，内部错误
     *          {@code -4}       操作失败，连接失败,无法获取到账本数据
     *          {@code -3006}    操作失败，非法二维码
     *          其他为请求错误码
     */
    public int joinAccountBook(Context context, String qrCode, JoinCallback callback) {
        // Joins a book as a device. The server is polled each second, like waitForScanLogin, until
        // it returns the book's info. If the local row is already connected, the book is simply
        // opened. Otherwise the flow connects the book, opens it and adds a type 1 device member,
        // then pushes. Any result other than 1 with a known bookId triggers the cleanup at the
        // end.
        if (!QrCodeParser.isQrValid(qrCode)) {
            return -3006;
        }

        String token = userInfo.getToken();
        String bookId = "";
        String authorizeCode = QrCodeParser.getUuidFromQr(qrCode);
        AuthorizeRequest authorizeRequest = new AuthorizeRequest();
        AccountBooksInfo accountBooksInfoFromServer;
        // 二维码有效期内每秒轮询一次授权结果
        do {
            AnalyticsHub.recordEvent("", true);
            AnalyticsHub.recordEvent("", true);
            accountBooksInfoFromServer = authorizeRequest.queryAuthorizeInfo(token, authorizeCode);
            if (authorizeRequest.getError().getCode() != 20206) {
                AnalyticsHub.endTimedEvent("", 20000L);
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
                break;
            }
        } while (QrCodeParser.isQrValid(qrCode) && !Thread.interrupted());

        int errorCode;
        // A null result after the loop means the poll ended without book info; the last request
        // error is mapped.
        if (accountBooksInfoFromServer == null) {
            errorCode = mapErrorCode(authorizeRequest.getError());
        } else {
            if (callback != null) {
                callback.onConnect();
            }

            AnalyticsHub.recordEvent("", true);

            bookId = accountBooksInfoFromServer.getAccountBooksId();
            // An existing row keeps its status; only its uri and internal host are refreshed from
            // the server before it is saved.
            AccountBooksInfo storedAccountBook = dataOperator.getAccountBooksInfo(bookId);
            int saveResult;
            boolean connected = false;
            if (storedAccountBook == null) {
                saveResult = dataOperator.joinAccountBooks(accountBooksInfoFromServer);
            } else {
                storedAccountBook.setAccountBooksUri(accountBooksInfoFromServer.getAccountBooksUri());
                storedAccountBook.setInterHost(accountBooksInfoFromServer.getInterHost());
                saveResult = dataOperator.modifyAccountBooksInfo(storedAccountBook);
                connected = storedAccountBook.getStatus() == AccountBooksInfo.STATUS_CONNECTED;
            }

            // For a book that is already connected, openServiceManager also makes it the current
            // book; a failed open gives -1.
            if (connected) {
                errorCode = openServiceManager(bookId) == null ? -1 : 1;
            } else {
                AnalyticsHub.endTimedEvent("");

                // The save result matters only for books that still need connecting.
                if (saveResult != 0) {
                    errorCode = -1;
                } else {
                    AnalyticsHub.recordEvent("", true);

                    // A failed download of the book data gives -4.
                    if (!connectBook(context, accountBooksInfoFromServer)) {
                        errorCode = -4;
                    } else {
                        AnalyticsHub.endTimedEvent("", 15000L);

                        if (callback != null) {
                            callback.onPush();
                        }

                        AnalyticsHub.recordEvent("", true);

                        ServiceManager serviceManager = openServiceManager(bookId);
                        if (serviceManager == null) {
                            errorCode = -1;
                        } else {
                            AnalyticsHub.endTimedEvent("");
                            AnalyticsHub.recordEvent("", true);

                            PermissionService permissionService = serviceManager.getPermissionService();
                            BookMember bookMember = buildSelfMember();
                            // The device member takes the book's default role. The profile fields
                            // are set again after buildSelfMember, and then the nickname and
                            // remarks are set to Build.MODEL. Type 1 keeps this member out of
                            // listMembers when device members are excluded, and getServiceManager
                            // and attachJoinedBook never make it the acting member.
                            bookMember.setRoleUUID(permissionService.getDefaultRoleUuid());
                            bookMember.setPhone(userInfo.getPhone());
                            bookMember.setNickname(Build.MODEL);
                            bookMember.setEmail(userInfo.getEmail());
                            bookMember.setAvatarUrl(userInfo.getAvatarUrl());
                            bookMember.setCity(userInfo.getCity());
                            bookMember.setType(1);
                            bookMember.setRemarks(Build.MODEL);
                            int resultCode = permissionService.addMember(bookMember);
                            AnalyticsHub.endTimedEvent("");
                            if (resultCode != 0) {
                                errorCode = -1;
                            } else {
                                AnalyticsHub.recordEvent("", true);

                                // Push codes 1 and 3 are accepted. Any other code is only logged;
                                // the join still returns 1.
                                resultCode = syncBook(bookId);
                                if (resultCode != 1 && resultCode != 3) {
                                    AnalyticsHub.logError("/F/UserAgent/waitForAuthorize", "push 失败:个人信息添加后push失败", null);
                                }
                                AnalyticsHub.endTimedEvent("");
                                errorCode = 1;
                            }
                        }
                    }
                }
            }
        }

        AnalyticsHub.endTimedEvent("", 25000L);

        // Cleanup after a failure: close the manager, delete the book directory, and leave the
        // book on the server. The local row is removed only if the server confirmed the leave.
        if (errorCode != 1 && !TextUtils.isEmpty(bookId)) {
            String memberId = userInfo.getUserId();
            closeServiceManager(bookId);
            FileOps.deleteRecursively(pathHelper.getBookDirectory(memberId, bookId));
            BookRequest bookRequest = new BookRequest();
            boolean leaveResult = bookRequest.leaveBook(token, bookId, memberId);
            if (leaveResult) {
                dataOperator.removeAccountBooksInfo(bookId);
            }
        }

        return errorCode;
    }

    /**
     * Deletes the current book through deleteShop, including its role check.
     */
    public boolean deleteCurrentShop() {
        return deleteShop(currentBooksInfo.getAccountBooksId());
    }

    /**
     * Only the token is cleared and saved; managers and the current book stay open. The sync
     * methods that check the token then return -5. The in-memory token is already empty even when
     * the save fails and the result is false.
     */
    public boolean logout() {

        if (userInfo == null || dataOperator == null) {
            return false;
        }

        userInfo.setToken("");

        int code = dataOperator.saveUserInfo(userInfo);

        if (code != 0) {
            return false;
        }

        return true;
    }

    /**
     * Logs in as userId through UserManager, then makes the returned id the acting member of the
     * current book. The result is false if the login gives no id or the member is not a type 0
     * member there.
     */
    public boolean joinAccountBookByPassword(Context context, String userId, String password) {
        String authUserId =  UserManager.getInstance(context).loginForUserId(userId,password);
        if (TextUtils.isEmpty(authUserId)) {
            return false;
        }
        if (!attachJoinedBook(context, authUserId)) {
            return false;
        }
        return true;
    }

    /**
     * Full sync of the current book through SyncAgentStrategy.syncData. It needs a loaded user and
     * a non-empty token, and gives -1 when the book database cannot be opened.
     */
    @WorkerThread
    public int syncCurrentBook() {

        if (userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return -1;
        }

        String userId = userInfo.getUserId();

        String token = userInfo.getToken();

        if (TextUtils.isEmpty(token)) {
            Log.d("UserAgent", "userId = " + userId + " has logout. Won't sync.");
            return -5;
        }

        SyncAgentStrategy strategy = new SyncAgentStrategy();
        RequestFactory factory = new RequestFactory();
        HttpClient parameters = factory.createParams();
        parameters.putString("token", token);
        String currentBookId = currentBooksInfo.accountBooksId;
        int errorCode = -1;
        SyncAgent bookDatabase = openBookDatabase(currentBookId);
        if (bookDatabase != null) {
            errorCode = strategy.syncData(bookDatabase, parameters);
        }

        // Code -5 empties and saves the token and returns -5, which callers take as "log in
        // again". Code -6 is returned unchanged.
        if (errorCode == -5) {
            userInfo.setToken("");
            dataOperator.saveUserInfo(userInfo);
            //返回一个特殊的错误码，表示应该让用户需要重新登录
            return -5;
        } else if(errorCode == -6){
            return -6;
        } else if (errorCode > 0 && errorCode != 2) {
            try {
                lockWrite();
                ServiceManager serviceManager = getCurrentServiceManager();
                if (serviceManager != null) {
                    fixDataAfterSync(serviceManager);
                }
            } finally {
                unlockWrite();
            }
        }

        return errorCode;

    }

    /**
     * Pushes each connected book in turn through syncBook and stops at the first negative code.
     * Once the list has been read, the result is 1 whatever the per-book codes were; a null list
     * gives 2.
     */
    public int syncAllBooks() {
        if (userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return -1;
        }

        String userId = userInfo.getUserId();

        String token = userInfo.getToken();

        if (TextUtils.isEmpty(token)) {
            Log.d("UserAgent", "userId = " + userId + " has logout. Won't sync.");
            return -5;
        }

        AccountBooksInfo[] storedAccountBooksInfo = dataOperator.getAccountBooksByStatus(AccountBooksInfo
                .STATUS_CONNECTED);
        if (storedAccountBooksInfo == null) {
            return 2;
        }
        for (AccountBooksInfo booksInfo : storedAccountBooksInfo) {
            int successSync = syncBook(booksInfo.getAccountBooksId());
            if (successSync < 0) {
                break;
            }
        }
        return 1;
    }

    /**
     * Push-only sync of the current book with the auto flag set. The token is not checked, and no
     * repair step follows. Code -5 empties and saves the token. Every code other than -5 is
     * returned unchanged.
     */
    public int syncCurrentBookAuto() {

        String token = userInfo.getToken();

        SyncAgent bookDatabase = openBookDatabase(currentBooksInfo.accountBooksId);

        if (bookDatabase == null) {
            return -1;
        }

        RequestFactory factory = new RequestFactory();
        HttpClient parameters = factory.createParams();
        parameters.putString("token", token);
        parameters.putInt("auto", 1);
        SyncAgentStrategy strategy = new SyncAgentStrategy();

        int errorCode = strategy.pushUntilSynced(bookDatabase, parameters);
        if (errorCode == -5) {
            userInfo.setToken("");
            dataOperator.saveUserInfo(userInfo);
            return -5;
        } else if(errorCode == -6){
            return -6;
        } else if(errorCode == -7){
            return -7;
        }

        return errorCode;
    }

    /**
     * Pull-then-push sync of the current book with the auto flag set. Code -5 empties and saves
     * the token under the write lock. Positive codes other than 2 run fixDataAfterSync, and turn
     * into -1 if the current manager is no longer available.
     */
    public int syncCurrentBookAsync() {
        int errorCode;
        SyncAgent bookDatabase;
        String token = userInfo.getToken();
        bookDatabase = openBookDatabase(currentBooksInfo.accountBooksId);
        if (bookDatabase == null) {
            return -1;
        }
        RequestFactory factory = new RequestFactory();
        HttpClient parameters = factory.createParams();
        parameters.putString("token", token);
        parameters.putInt("auto", 1);
        SyncAgentStrategy strategy = new SyncAgentStrategy();
        errorCode = strategy.pullThenPush(bookDatabase, parameters);
        if (errorCode == -5) {
            try {
                lockWrite();
                userInfo.setToken("");
                dataOperator.saveUserInfo(userInfo);
            } finally {
                unlockWrite();
            }
            //返回一个特殊的错误码，表示应该让用户需要重新登录
            return -5;
        } else if (errorCode == -6) {
            return -6;
        } else if (errorCode > 0 && errorCode != 2) {
            try {
                lockWrite();
                ServiceManager serviceManager = getCurrentServiceManager();
                if (null != serviceManager) {
                    fixDataAfterSync(serviceManager);
                } else {
                    errorCode = -1;
                }
            } finally {
                unlockWrite();
            }
        }
        return errorCode;
    }

    /**
     * Looks for a connected book whose type matches the type that migrateLocalAccountBooks stamps
     * on a migrated book. If one exists it is opened and becomes current; otherwise the local
     * database is migrated. The result is true when a manager was obtained; the user's member row
     * in that book may have its role updated along the way.
     */
    public boolean migrateAccountBooks(Context context) {

        if (userInfo == null || dataOperator == null) {
            Log.e("UserAgent", "please init before migrate.");
            return false;
        }

        String currentBooksId = "";
        for( String bookId : listBookIds()){
            ServiceManager serviceManager = getServiceManager(bookId);
            if(serviceManager == null){
                continue;
            }
            BookInfoService bookInfoService = serviceManager.getBookInfoService();
            BookInfo bookInfo = bookInfoService.getBookInfo();
            if("".equals(bookInfo.getBookType())){
                currentBooksId = bookId;
                break;
            }
        }

        ServiceManager serviceManager = null;

        if (TextUtils.isEmpty(currentBooksId)) {
            boolean result = migrateLocalAccountBooks(context);
            if(result) {
                serviceManager = getCurrentServiceManager();
            }
        }else{
            serviceManager = openServiceManager(currentBooksId);
        }

        // 更新当前用户在账本中的角色信息
        if(serviceManager != null) {
            PermissionService permissionService = serviceManager.getPermissionService();
            BookMember bookMember = permissionService.findMember(userInfo.getUserId());
            if(bookMember != null){
                // The member config comes from the server. isSpeciality is true when there is no
                // config and RolePermissions.isSuperAdmin holds, or when the config's endTime, in
                // epoch milliseconds, is still in the future.
                MMRMemberConfig memberConfig = new ControlRequest().getMemberConfig(userInfo.getToken());
                boolean isSpeciality = (memberConfig == null && RolePermissions.isSuperAdmin()||
                        memberConfig != null && memberConfig.endTime > System.currentTimeMillis());
                if(isSpeciality && !"".equals(bookMember.roleUUID)){
                    bookMember.setRoleUUID("");
                    permissionService.updateMember(bookMember);
                }else if(!"".equals(bookMember.roleUUID)){
                    bookMember.setRoleUUID("");
                    permissionService.updateMember(bookMember);
                }
            }
        }
        return serviceManager != null;
    }

    /**
     * 更新已连接账本中成员的角色
     * @param selfOnly true 只更新当前用户的角色
     */
    @WorkerThread
    public boolean updateMemberRoles(boolean selfOnly) {
        // Runs only on connected books that also appear in the server's set of book ids; a null
        // set gives false. The write lock is held across all books. A failed update returns false
        // at once, and books already updated keep their changes.
        AccountBooksInfo[] connectedBooks = dataOperator.getAccountBooksByStatus(AccountBooksInfo.STATUS_CONNECTED);
        if (connectedBooks == null || connectedBooks.length == 0) {
            return true;
        }
        Set<String> ownedBookIds = new BookRequest().getBookIds(userInfo.getToken());
        if (ownedBookIds == null) {
            return false;
        }
        String userId = userInfo.getUserId();
        try {
            lockWrite();
            for (AccountBooksInfo booksInfo : connectedBooks) {
                if (!ownedBookIds.contains(booksInfo.getAccountBooksId())) {
                    continue;
                }
                ServiceManager serviceManager = getServiceManager(booksInfo.getAccountBooksId());
                if (serviceManager == null) {
                    continue;
                }
                PermissionService permissionService = serviceManager.getPermissionService();
                // With selfOnly, only the user's own member row is touched, and only when its role
                // differs.
                if (selfOnly) {
                    BookMember bookMember = permissionService.findMember(userId);
                    if (bookMember != null && !"".equals(bookMember.roleUUID)) {
                        bookMember.roleUUID = "";
                        if (permissionService.updateMember(bookMember) != 0) {
                            return false;
                        }
                    }
                } else {
                    boolean changed = false;
                    for (BookMember bookMember : permissionService.listMembers()) {
                        String roleUuid = "";
                        if (bookMember.userId.equals(userId)) {
                            roleUuid = "";
                        }
                        if (!roleUuid.equals(bookMember.roleUUID)) {
                            bookMember.roleUUID = roleUuid;
                            if (permissionService.updateMember(bookMember) != 0) {
                                return false;
                            }
                            changed = true;
                        }
                    }
                    // When any member row changed, the role returned by findRole is given every
                    // permission and display flag below, then saved. If that role is missing, the
                    // result is false.
                    if (changed) {
                        Role role = permissionService.findRole("");
                        if (role == null) {
                            return false;
                        }
                        role.canAddPurchaseManifest = true;
                        role.canAddShipmentManifest = true;
                        role.canReturnManifest = true;
                        role.canDeleteManifest = true;
                        role.displayCostPrice = true;
                        role.displayThisMonthPurchase = true;
                        role.displayInventory = true;
                        role.displayThisMonthShipment = true;
                        role.canTransferManifest = true;
                        role.canAssemblingManifest = true;
                        role.canDismountManifest = true;
                        role.canCountManifest = true;
                        role.displayPurchaseAnalysis = true;
                        role.displayShipmentAnalysis = true;
                        role.displayProfitAnalysis = true;
                        role.displayInventoryAnalysis = true;
                        role.displayCustomerAnalysis = true;
                        role.displayCashAccount = true;
                        role.displayEWalletAccount = true;
                        role.displayDebitAccount = true;
                        role.displayCreditAccount = true;
                        role.displayCustomer = true;
                        role.displaySupplier = true;
                        role.displayBookMember = true;
                        role.canModifyCategory = true;
                        role.canModifyGoods = true;
                        role.canModifyUnit = true;
                        role.canUsePrinter = true;
                        role.canModifySKU = true;
                        role.canModifySettlementSrv = true;
                        role.canModifyStoredCard = true;
                        role.canModifyWarehouse = true;
                        role.canModifyCashRegister = true;
                        role.canModifyRole = true;
                        permissionService.saveRole(role);
                    }
                }
            }
        } finally {
            unlockWrite();
        }
        return true;
    }

    /**
     * 重置数据库版本
     */
    public int getBookVersion() {
        try {
            lockWrite();
            ServiceManager serviceManager = getCurrentServiceManager();
            if (serviceManager != null) {
                return serviceManager.resetDatabase();
            } else {
                return -1;
            }
        } finally {
            unlockWrite();
        }
    }

    /**
     * 关闭所有账本管理器
     */
    public boolean closeAllManagers() {
        // Closes every cached manager and goes on past failures; the result is false if any close
        // returned nonzero. The cache is cleared in every case. currentBooksInfo is kept, so
        // getCurrentServiceManager will open the book again. No lock is taken.
        boolean result = true;
        int size = serviceManagers.size();
        for (int i = 0; i < size; ++i) {
            int closeResult = serviceManagers.valueAt(i).closeDatabaseConnection();
            result = result && (closeResult == 0);
        }
        serviceManagers.clear();
        return result;
    }

    /**
     * 打开账本
     */
    @Nullable
    public ServiceManager openServiceManager(String bookId) {
        // Only rows with connected status can be opened; an unknown or unconnected book, or a
        // failed open, gives null and leaves the current book unchanged. Under the write lock, the
        // book becomes current, its shop mode is clamped, ServerConfig gets its internal host, and
        // it is recorded as last active. restoreCurrentBook's second pass reads that record.
        ServiceManager serviceManager = null;
        AccountBooksInfo accountBooksInfo = dataOperator.getAccountBooksInfo(bookId);
        if (accountBooksInfo != null && accountBooksInfo.getStatus() == AccountBooksInfo.STATUS_CONNECTED) {
            try {
                lockWrite();
                serviceManager = getServiceManager(bookId);
                if (serviceManager != null) {
                    currentBooksInfo = accountBooksInfo;
                    BookInfoService bookInfoService = serviceManager.getBookInfoService();
                    currentBooksInfo.bookInfo = bookInfoService.getBookInfo();
                    int oldMode = bookInfoService.getShopMode();
                    currentBooksInfo.bookInfo.shopMode = oldMode < 0 ? 0 : oldMode;

                    ServerConfig.setBookInterHost(accountBooksInfo.getInterHost());
                    //加锁后操作
                    UserDirectories.markUserActive(pathHelper.getUserDirectory(userInfo.getUserId()).getAbsolutePath(), bookId);
                }
            } finally {
                unlockWrite();
            }
        }
        return serviceManager;
    }

    /**
     * Go by the body: this sends an SMS invitation to phone for the current book and returns
     * whether the server accepted it. On failure it stores the server's error message.
     */
    public boolean updateRole(String phone) {
        boolean result = false;
        if (userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return false;
        }
        BookRequest bookRequest = new BookRequest();
        result = bookRequest.inviteBySms(userInfo.getToken(), currentBooksInfo.accountBooksId, phone);
        if (!result) {
            errorMessage = bookRequest.getError().getErrorMessage();
        }
        return result;
    }

    /**
     * The flag sent to the server is the inverse of the argument: updateAuthorize true sends
     * false, for the given member of the current book.
     */
    public boolean updateAuthorize(String memberId, boolean updateAuthorize){
        BookRequest bookRequest = new BookRequest();
        String token = userInfo.getToken();
        String wid = currentBooksInfo.accountBooksId;
        boolean result = bookRequest.updateRelationStatus(token, wid, memberId, !updateAuthorize);
        if(!result){
            errorMessage = bookRequest.getError().getErrorMessage();
        }
        return result;
    }

    /**
     * 通过二维码形式加入账本
     * @param context   上下文
     * @param qrCode    二维码
     */
    public int joinAccountBookByQrCode(Context context, String qrCode) {
        // Joins the book named in a QR code. An unknown book is joined on the server and then
        // inserted locally; a stored but unconnected row skips the server join; an already
        // connected book gives -3005. Once connected, the book is opened, which makes it current,
        // the user is added as a member and a push follows. On any failure the new database file
        // is deleted, the book is left on the server, and the previous current book is reopened.
        boolean result;

        if(userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return -1;
        }

        int errorCode = -1;

        AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBook", true);
        AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBook/parseQRCode", true);
        String qrPayload = QrCodeParser.getQrPayload(qrCode);
        String accountBookId = QrCodeParser.getBookIdFromQr(qrPayload);
        AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook/parseQRCode");
        // These checks run after parsing, so getBookIdFromQr may have been given an empty payload.
        if (TextUtils.isEmpty(qrPayload) || TextUtils.isEmpty(accountBookId) || !QrCodeParser.isQrValid(qrPayload)) {
            AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook");
            return -3006;
        }


        String token = userInfo.getToken();
        String currentBookId = currentBooksInfo.accountBooksId;
        String joinedBookId = "";

        AccountBooksInfo accountBooksInfo = dataOperator.getAccountBooksInfo(accountBookId);
        boolean readyToConnect = false;
        if (accountBooksInfo == null) {
            AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBook/join", true);
            BookRequest bookRequest = new BookRequest();
            accountBooksInfo = bookRequest.joinBook(token, qrPayload);
            AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook/join");
            if (accountBooksInfo == null) {
                // Server join errors are mapped inline: no error gives -3; 20003 or 20004 give
                // -120; 20102 or 20323 give -5; 20204 gives -3008; anything else gives -4000.
                RequestConfig errorCustom = bookRequest.getError();
                if (errorCustom == null) {
                    errorCode = -3;
                } else if (errorCustom.getCode() == 20003 || errorCustom.getCode() == 20004) {
                    errorCode = -120;
                } else if (errorCustom.getCode() == 20102 || errorCustom.getCode() == 20323) {
                    errorCode = -5;
                } else if (errorCustom.getCode() == 20204) {
                    errorCode = -3008;
                } else {
                    errorCode = -4000;
                }
                AnalyticsHub.logError("/F/UserAgent/joinAccountBook", "", null);
            } else if (dataOperator.joinAccountBooks(accountBooksInfo) != 0) {
                //插入本地数据库失败
                errorCode = -1;
            } else {
                readyToConnect = true;
            }
        } else if (accountBooksInfo.getStatus() == AccountBooksInfo.STATUS_CONNECTED) {
            errorCode = -3005;
        } else {
            readyToConnect = true;
        }

        if (readyToConnect) {
            joinedBookId = accountBooksInfo.getAccountBooksId();

            AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBook/connectBook", true);

            result = connectBook(context, accountBooksInfo);

            AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook/connectBook");

            if (result) {
                ServiceManager serviceManager = openServiceManager(accountBooksInfo.getAccountBooksId());
                if (serviceManager == null) {
                    AnalyticsHub.logError("/F/UserAgent/joinAccountBook", "open 失败:无法打开返回来的账本数据库", null);
                    errorCode = -1;
                } else {
                    // a login stores the user's id and token only: the member row takes name and phone from the profile
                    refreshUserInfo();
                    BookMember bookMember = buildSelfMember();
                    // The role comes from the row being connected: the server's join response for
                    // a new book, or the stored row for a book that was already known.
                    bookMember.setRoleUUID(accountBooksInfo.getRoleUUID());
                    bookMember.setPhone(userInfo.getPhone());
                    bookMember.setNickname(userInfo.getDisplayName());
                    bookMember.setEmail(userInfo.getEmail());
                    bookMember.setAvatarUrl(userInfo.getAvatarUrl());
                    bookMember.setCity(userInfo.getCity());

                    PermissionService permissionService = serviceManager.getPermissionService();
                    int resultCode = permissionService.addMember(bookMember);
                    if (resultCode != 0) {
                        AnalyticsHub.logError("/F/UserAgent/joinAccountBook", "join 失败:无法添加个人信息到成员表里", null);
                        errorCode = -1;
                    } else {
                        AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBook/push", true);
                        resultCode = syncBook(joinedBookId);
                        AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook/push");
                        // As in the other join flows, push codes 1 and 3 are accepted and any
                        // other code is only logged.
                        if (resultCode != 1 && resultCode != 3) {
                            AnalyticsHub.logError("/F/UserAgent/joinAccountBook", "push 失败:个人信息添加后push失败", null);
                        }
                        errorCode = 1;
                    }
                }
            } else {
                AnalyticsHub.logError("/F/UserAgent/joinAccountBook", "connect 失败:连接失败,无法获取到账本数据", null);
                errorCode = -4;
            }
        }

        // Only the database file is deleted here, not the whole book directory. The local row is
        // removed only if the server confirmed the leave.
        if (errorCode != 1) {
            if (!TextUtils.isEmpty(joinedBookId)) {
                String userId = userInfo.getUserId();
                String dbPath = pathHelper.getDatabasePath(userId, joinedBookId);
                new File(dbPath).delete();
                BookRequest bookRequest = new BookRequest();
                boolean leaveResult = bookRequest.leaveBook(token, joinedBookId, userId);
                if (leaveResult) {
                    dataOperator.removeAccountBooksInfo(joinedBookId);
                }
            }
            // Opening the joined book made it current, so the book that was current before the
            // call is opened again. If that id was empty or is not connected, nothing changes.
            openServiceManager(currentBookId);
        }

        AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBook");

        return errorCode;
    }

    /**
     * <p> 根据短信通知加入账本 </p>
     * @param context   上下文
     * @param code      邀请码
     */
    public int joinAccountBookBySms(Context context, String code) {

        // Same flow as the QR join, but started from an invitation code, and code 20208 also maps
        // to -3009. If the local insert fails, accountBookId stays empty, so the cleanup below
        // only reopens the previous book. A failed open or member insert leaves the code at -1,
        // which triggers the cleanup.
        if (userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return -1;
        }
        AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBookBySms", true);
        boolean result;
        String token = userInfo.getToken();
        String currentBookId = currentBooksInfo.accountBooksId;
        String accountBookId = "";
        int errorCode = -1;

        AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBookBySms/join", true);
        BookRequest bookRequest = new BookRequest();
        AccountBooksInfo accountBooksInfo = bookRequest.joinByCode(token, code);

        AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBookBySms/join");

        if (accountBooksInfo == null) {
            RequestConfig errorCustom = bookRequest.getError();
            if (errorCustom == null) {
                errorCode = -3;
            } else if (errorCustom.getCode() == 20003 || errorCustom.getCode() == 20004) {
                errorCode = -120;
            } else if (errorCustom.getCode() == 20102 || errorCustom.getCode() == 20323) {
                errorCode = -5;
            } else if (errorCustom.getCode() == 20204) {
                errorCode = -3008;
            } else if (errorCustom.getCode() == 20208) {
                errorCode = -3009;
            } else {
                errorCode = -4000;
            }
            AnalyticsHub.logError("/F/UserAgent/joinAccountBookBySms", "", null);

            // Stores the server's message next to the mapped code.
            errorMessage = bookRequest.getError().getErrorMessage();
        } else {
            AccountBooksInfo storedAccountBook =
                    dataOperator.getAccountBooksInfo(accountBooksInfo.getAccountBooksId());
            boolean readyToConnect = true;
            if (storedAccountBook == null) {
                if (dataOperator.joinAccountBooks(accountBooksInfo) != 0) {
                    readyToConnect = false;
                }
            } else if (storedAccountBook.getStatus() == AccountBooksInfo.STATUS_CONNECTED) {
                errorCode = -3005;
                readyToConnect = false;
            }

            if (readyToConnect) {
                accountBookId = accountBooksInfo.getAccountBooksId();
                AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBookBySms/connectBook", true);
                result = connectBook(context, accountBooksInfo);
                AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBookBySms/connectBook");

                if (!result) {
                    errorCode = -4;
                    AnalyticsHub.logError("/F/UserAgent/joinAccountBookBySms", "connect 失败:连接失败,无法获取到账本数据", null);
                } else {
                    ServiceManager serviceManager;
                    PermissionService permissionService;
                    serviceManager = openServiceManager(accountBooksInfo.getAccountBooksId());
                    if (serviceManager == null) {
                        AnalyticsHub.logError("/F/UserAgent/joinAccountBookBySms", "open 失败:无法打开返回来的账本数据库", null);
                    } else {
                        // a login stores the user's id and token only: the member row takes name and phone from the profile
                        refreshUserInfo();
                        BookMember bookMember = buildSelfMember();
                        bookMember.setRoleUUID("");
                        bookMember.setPhone(userInfo.getPhone());
                        bookMember.setNickname(userInfo.getDisplayName());
                        bookMember.setEmail(userInfo.getEmail());
                        bookMember.setAvatarUrl(userInfo.getAvatarUrl());
                        bookMember.setCity(userInfo.getCity());

                        permissionService = serviceManager.getPermissionService();
                        int error = permissionService.addMember(bookMember);
                        if (error != 0) {
                            AnalyticsHub.logError("/F/UserAgent/joinAccountBookBySms", "join 失败:无法添加个人信息到成员表里", null);
                        } else {
                            AnalyticsHub.recordEvent("/T/UserAgent/joinAccountBookBySms/push", true);
                            error = syncBook(accountBookId);
                            AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBookBySms/push");
                            if (error != 1 && error != 3) {
                                AnalyticsHub.logError("/F/UserAgent/joinAccountBookBySms", "push 失败:个人信息添加后push失败", null);
                            }
                            errorCode = 1;
                        }
                    }
                }
            }
        }
        if (errorCode != 1) {
            if (!TextUtils.isEmpty(accountBookId)) {
                String userId = userInfo.getUserId();
                String dbPath = pathHelper.getDatabasePath(userId, accountBookId);
                File bookDatabase = new File(dbPath);
                bookDatabase.delete();
                boolean leaveResult = new BookRequest().leaveBook(token, accountBookId, userInfo.getUserId());
                if (leaveResult) {
                    dataOperator.removeAccountBooksInfo(accountBookId);
                }
            }
            openServiceManager(currentBookId);
        }
        AnalyticsHub.endTimedEvent("/T/UserAgent/joinAccountBookBySms");
        return errorCode;
    }

    /**
     * 删除账本成员
     * @param userId    成员ID
     */
    public boolean removeMemberFromBook(String userId){
        // Removing oneself, an empty id or a call without a user is refused. Under the write lock,
        // the member is removed on the server first, then from the local member table, and then
        // the current book is pushed. The result is false if the server call, the manager lookup
        // or the local removal fails; the push result is ignored.
        boolean result = false;
        if(userInfo == null || TextUtils.isEmpty(userId) || userId.equals(userInfo.getUserId())){
            return false;
        }

        try {
            lockWrite();
            BookRequest bookRequest = new BookRequest();
            String token = userInfo.getToken();
            String accountBookId = currentBooksInfo.accountBooksId;
            result = bookRequest.leaveBook(token, accountBookId, userId);
            if (result) {
                ServiceManager serviceManager = getCurrentServiceManager();
                if (serviceManager == null) {
                    return false;
                }
                int removeResult = serviceManager.getPermissionService().removeMember(userId);
                if (removeResult == 0) {
                    syncBook(accountBookId);
                }else{
                    return false;
                }
            }
        } finally {
            unlockWrite();
        }

        return result;
    }

    /**
     * Returns connected rows first, then disabled ones. For each row whose manager opens (and is
     * cached), the book name, book info and the user's role are filled in; rows that do not open
     * are returned without them.
     */
    public AccountBooksInfo[] listAllBooks(){
        if (dataOperator == null) {
            return new AccountBooksInfo[0];
        }
        AccountBooksInfo[] connectedAccountBooksInfo = dataOperator.getConnectedAccountBooks();
        if (connectedAccountBooksInfo == null) {
            connectedAccountBooksInfo = new AccountBooksInfo[0];
        }
        AccountBooksInfo[] disabledAccountBooksInfo = dataOperator.getDisabledAccountBooks();
        if (disabledAccountBooksInfo == null) {
            disabledAccountBooksInfo = new AccountBooksInfo[0];
        }

        // Lengths 2 and 1 give an array of 3, with the disabled row at index 2.
        AccountBooksInfo[] result =
                new AccountBooksInfo[connectedAccountBooksInfo.length + disabledAccountBooksInfo.length];
        System.arraycopy(connectedAccountBooksInfo, 0, result, 0, connectedAccountBooksInfo.length);
        System.arraycopy(disabledAccountBooksInfo,
                         0,
                         result,
                         connectedAccountBooksInfo.length,
                         disabledAccountBooksInfo.length);

        String userId = userInfo.getUserId();
        for (AccountBooksInfo item : result) {
            ServiceManager serviceManager = getServiceManager(item.getAccountBooksId());
            if (serviceManager == null) {
                continue;
            }
            BookInfo bookInfo = serviceManager.getBookInfoService().getBookInfo();
            if (bookInfo != null) {
                item.setAccountBookName(bookInfo.getBookName());
                item.setBookInfo(bookInfo);
            }
            BookMember member = serviceManager.getPermissionService().findMember(userId);
            if (member != null) {
                item.setRoleUUID(member.getRoleUUID());
            }
        }
        return result;
    }

    /**
     * Fetches the server-side shop list with the user's token.
     */
    public ArrayList<MMRSrvWindow> listShops() {
        ServerWindowApi serverWindowApi = new ServerWindowApi();
        String token = userInfo.getToken();
        return serverWindowApi.getServerWindows(token);
    }

    /**
     * 获取当前账本的成员
     * @param excludeMyself 结果中不包含自己
     * @param excludeDeviceMembers 结果中不包含设备成员
     * @return 当前账本的成员, 操作失败返回空
     */
    @Nullable
    public ArrayList<BookMember> listMembers(boolean excludeMyself, boolean excludeDeviceMembers) {
        // Members come from the server, not from the local member table; null means the request
        // failed, and errorMessage then holds its message. With both flags set, device members
        // (type 1) and the user's own row are dropped: members [self, device, other] give [other].
        BookRequest bookRequest = new BookRequest();
        String token = userInfo.getToken();
        String wid = currentBooksInfo.accountBooksId;
        List<BookMember> members = bookRequest.getBookMembers(token, wid);
        if(members == null) {
            errorMessage = bookRequest.getError().getErrorMessage();
            return null;
        }
        ArrayList<BookMember> result = new ArrayList<>();
        String memberId = userInfo.getUserId();
        for(BookMember member : members) {
            if(excludeDeviceMembers && member.getType() == 1)
                continue;
            if(excludeMyself && memberId.equals(member.getUserId()))
                continue;
            result.add(member);
        }
        return result;
    }

    /**
     * 获取当前用户的会员信息
     * @return 操作失败返回null
     */
    @Nullable
    public MMRMember getMember() {
        // Fetches membership data for the current user from the server; null means the request
        // failed.
        UserRequest request = new UserRequest();
        String token = userInfo.getToken();
        return request.getMember(token);
    }

    /**
     * Must be paired with unlockRead in a finally block. A thread holding only this lock must not
     * call lockWrite.
     */
    public void lockRead(){
        lock.readLock().lock();
    }

    public void unlockRead(){
        lock.readLock().unlock();
    }

    /**
     * May open the current book's database as a side effect, through getServiceManager.
     */
    @Nullable
    public BookMember getCurrentMember() {
        ServiceManager serviceManager = getCurrentServiceManager();
        if (serviceManager == null) {
            return null;
        }
        return serviceManager.getCurrentMember();
    }

    /**
     * Does not block. Call unlockRead only when this returned true.
     */
    public boolean tryReadLock() {
        return lock.readLock().tryLock();
    }

    /**
     * Confirms a scanned login with the server; failures go through mapErrorCode.
     */
    public int scanLogin(String qrParam) {
        String token = userInfo.getToken();

        AuthorizeRequest request = new AuthorizeRequest();
        boolean result = request.scanLogin(token, qrParam);
        if (!result) {
            return mapErrorCode(request.getError());
        }

        return 1;
    }

    /**
     * Returns the ids of connected rows in store order, or an empty list when the store returns
     * null.
     */
    public List<String> listBookIds() {
        ArrayList<String> result = new ArrayList<>();
        AccountBooksInfo[] accountBooksInfo = dataOperator.getConnectedAccountBooks();
        if (accountBooksInfo == null) {
            return result;
        }
        for (AccountBooksInfo booksInfo : accountBooksInfo) {
            result.add(booksInfo.getAccountBooksId());
        }
        return result;
    }

    public String getCurrentBookId() {
        return currentBooksInfo.accountBooksId;
    }

    public AccountBooksInfo getCurrentBooksInfo() {
        return currentBooksInfo;
    }

    /**
     * Returns null when pathHelper gives no book directory; otherwise it returns the book's
     * database path.
     */
    public String getBookPath(String booksId) {
        File bookDir = pathHelper.getBookDirectory(userInfo.getUserId(), booksId);
        if (bookDir == null) {
            return null;
        }
        return pathHelper.getDatabasePath(userInfo.getUserId(), booksId);
    }

    /**
     * Tries every connecting row and keeps going after failures. The result reflects only the last
     * attempt, so [fail, ok] gives true. A null list gives true. A failed book keeps its
     * connecting status, because connectBook marks a row connected only on success.
     */
    public boolean connectConnectingBooks(Context context) {
        if (userInfo == null) {
            Log.e("UserAgent", "connectConnectingBook fail. there isn't user info.");
            return false;
        }
        AccountBooksInfo[] accountBooksInfoArray = dataOperator.getAccountBooksByStatus(AccountBooksInfo
                .STATUS_CONNECTING);
        if (accountBooksInfoArray == null) {
            return true;
        }
        boolean result = true;
        for (AccountBooksInfo item : accountBooksInfoArray) {
            result = connectBook(context, item);
            if (!result) {
                Log.e("UserAgent", "connectConnectingBook fail.");
                continue;
            }
        }
        return result;
    }

    /**
     * Must be paired with unlockWrite in a finally block. Reentrant, so nested write-locked calls
     * on the same thread do not block.
     */
    public void lockWrite() {
        lock.writeLock().lock();
    }

    public void unlockWrite() {
        lock.writeLock().unlock();
    }

    /**
     * 获取当前账本的管理器
     * @return 当前账本的管理器，没有当前账本时返回null
     */
    @Nullable
    public ServiceManager getCurrentServiceManager() {
        // An empty current id means no book is selected, and no database is opened.
        if (TextUtils.isEmpty(currentBooksInfo.accountBooksId)) {
            return null;
        }
        return getServiceManager(currentBooksInfo.accountBooksId);
    }

    /**
     * 获取账本的管理器，未打开时打开并缓存
     * @return 账本的manager，打开失败返回null
     */
    @Nullable
    public ServiceManager getServiceManager(String bookId) {
        // The cache is checked first. On a miss, the book file is restored through BackupManager
        // (a failure gives null) and then opened. No lock is taken here, so callers that need one
        // must hold it.
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        int booksId = Integer.parseInt(bookId);
        ServiceManager serviceManager = serviceManagers.get(booksId);
        if (serviceManager == null) {
            String bookPath = getBookPath(bookId);
            boolean restoreOk =  BackupManager.restoreFile(bookPath);
            if (!restoreOk) {
                return null;
            }
            serviceManager = ServiceManager.openServiceManager(bookPath, ServerConfig.getSourceType());
            if (serviceManager == null) {
                // If the open fails and the file is missing or empty (File.length is 0 for a
                // missing file), a row still marked connected is removed through removeBook. That
                // also runs restoreCurrentBook, which can open other books.
                if (new File(bookPath).length() <= 0) {
                    AccountBooksInfo info = dataOperator.getAccountBooksInfo(bookId);
                    if (info.getStatus() == AccountBooksInfo.STATUS_CONNECTED) {
                        removeBook(bookId);
                    }
                }
            } else {
                // Only a type 0 row for the signed-in user becomes the acting member; device
                // members never do. The manager is then cached.
                BookMember currentMember = serviceManager.getPermissionService().findMember(userInfo.getUserId());
                if (currentMember != null && currentMember.getType() == 0) {
                    serviceManager.setCurrentMember(currentMember);
                }
                serviceManagers.put(booksId, serviceManager);
            }
        }
        return serviceManager;
    }

    /**
     * Asks the server to reuse a book, then refreshes the book list and connects any connecting
     * books. Those later results do not change the return value, and no new current book is
     * picked.
     */
    public boolean joinAccountBookByWindow(Context context, String accountBookId) {
        boolean result = false;
        if (userInfo == null || dataOperator == null) {
            errorMessage = "";
            return false;
        }
        String token = userInfo.getToken();
        BookRequest bookRequest = new BookRequest();
        result = bookRequest.reuseBook(token, accountBookId);
        if (result) {
            if (syncBookList()) {
                connectConnectingBooks(context);
            }
        } else {
            errorMessage = bookRequest.getError().getErrorMessage();
        }
        return result;
    }

    /**
     * The local role check runs only when the book's manager opens: a missing role, or one
     * RolePermissions.isLimitedRole accepts, refuses with a message. The server deletion comes
     * next. Only after it succeeds is the book removed locally, and removeBook's result is
     * ignored.
     */
    public boolean deleteShop(String accountBookId) {
        boolean result = false;
        if (userInfo == null || dataOperator == null) {
            errorMessage = "";
            return false;
        }

        String userId = userInfo.getUserId();
        ServiceManager serviceManager = getServiceManager(accountBookId);
        if(serviceManager != null){
            try {
                lockRead();
                PermissionService permissionService = serviceManager.getPermissionService();
                Role role = permissionService.findRoleByUserId(userId);
                if(role == null || RolePermissions.isLimitedRole(role.roleUUID)){
                    errorMessage = "店员没有权限删除店铺";
                    return false;
                }
            }finally {
                unlockRead();
            }
        }

        String token = userInfo.getToken();

        BookRequest bookRequest = new BookRequest();
        result = bookRequest.deleteBook(token, accountBookId);
        if (!result) {
            errorMessage = bookRequest.getError().getErrorMessage();
        } else {
            removeBook(accountBookId);
        }
        return result;
    }

    /**
     * Wraps the book's manager in a SyncAgent that takes this agent's lock through
     * ManagerLockCallback and keeps its backup at the book's sync backup file. Any exception is
     * reported and gives null.
     */
    @Nullable
    public SyncAgent openBookDatabase(String bookId) {
        SyncAgent bookDatabase = null;
        try {
            ServiceManager serviceManager = getServiceManager(bookId);
            if (serviceManager == null) {
                return null;
            }

            File accountBackupFile = pathHelper.getSyncBackupFile(userInfo.getUserId(), bookId);
            if (accountBackupFile == null) {
                return null;
            }
            bookDatabase = new SyncAgent(new ManagerLockCallback(serviceManager), accountBackupFile.getAbsolutePath());
        } catch (Exception e) {
            ErrorReporter.reportError("" + bookId, e);
        }
        return bookDatabase;
    }

    /**
     * Reads a static SyncAgent response, so it shows the last sync response across all books, not
     * just the current one.
     */
    @Nullable
    public RequestConfig getSyncError() {
        return SyncAgent.getResponse();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 更新同步的账本列表
     */
    public boolean syncBookList() {
        // Reconciles local rows with the server list. Rows missing from the server list (ids
        // compared ignoring case) are removed; server rows are inserted if new and their status
        // merged. Connected locally and disabled on the server gives disabled. Disabled locally
        // and enabled on the server gives connected when a non-empty database file exists,
        // otherwise connecting. Every other case keeps the local status. The first store failure
        // returns false, and rows saved before it stay saved.
        if (userInfo == null) {
            return false;
        }

        BookRequest bookRequest = new BookRequest();
        String token = userInfo.getToken();
        List<AccountBooksInfo> accountBooksInfoList =
                bookRequest.getConnectedBooks(token);
        if (accountBooksInfoList == null) {
            return false;
        }

        AccountBooksInfo[] accountBooksInfoListInDB = dataOperator.getAllAccountBooksInfo();

        for (AccountBooksInfo storeInItem : accountBooksInfoListInDB) {
            boolean needRemove = true;
            for (AccountBooksInfo remoteItem : accountBooksInfoList) {
                if (storeInItem.getAccountBooksId().equalsIgnoreCase(remoteItem.getAccountBooksId())) {
                    needRemove = false;
                    break;
                }
            }
            if (needRemove) {
                removeBook(storeInItem.getAccountBooksId());
            }
        }

        for (AccountBooksInfo remoteItem : accountBooksInfoList) {
            AccountBooksInfo localItem = dataOperator.findOrInsertAccountBooksInfo(remoteItem);
            if (localItem == null) {
                return false;
            }
            int localStatus = localItem.getStatus();
            int remoteStatus = remoteItem.getStatus();
            if (localStatus == AccountBooksInfo.STATUS_CONNECTED && remoteStatus == AccountBooksInfo.STATUS_DISABLE) {
                remoteItem.status = AccountBooksInfo.STATUS_DISABLE;
            } else if (localStatus == AccountBooksInfo.STATUS_DISABLE
                    && remoteStatus != AccountBooksInfo.STATUS_DISABLE) {
                String dbPath = pathHelper.getDatabasePath(userInfo.getUserId(), remoteItem.getAccountBooksId());
                File dbFile = new File(dbPath);
                if (dbFile.exists() && dbFile.length() > 0) {
                    remoteItem.status = AccountBooksInfo.STATUS_CONNECTED;
                } else {
                    remoteItem.status = AccountBooksInfo.STATUS_CONNECTING;
                }
            } else {
                remoteItem.status = localItem.status;
            }
            int result = dataOperator.modifyAccountBooksInfo(remoteItem);
            if (result != 0) {
                return false;
            }
            // The current book's entry is replaced by the merged row, keeping the book info
            // already loaded.
            if (currentBooksInfo != null && currentBooksInfo.accountBooksId.equals(remoteItem.accountBooksId)) {
                remoteItem.bookInfo = currentBooksInfo.bookInfo;
                currentBooksInfo = remoteItem;
            }
        }
        return true;
    }

    /**
     * 迁移本地账本
     *
     * @param context   上下文，用来处理本地数据库兼容
     * @return true 迁移成功;false 迁移失败
     */
    public boolean migrateLocalAccountBooks(Context context) {
        // Resumes the first migrating row if one exists, or creates one on the server. Under the
        // write lock, the migration uploads the local database and creates the owner and clerk
        // roles. The user is added as owner only when both roles were created. The book type is
        // then stamped and the book pushed. On success the book is opened as current and the local
        // source file deleted; if the book info cannot be saved, the manager is closed and the
        // book's database deleted.
        boolean result;
        if (userInfo == null || dataOperator == null) {
            Log.e("UserAgent", "please init before migrate.");
            return false;
        }

        AccountBooksInfo migrateBook;
        AccountBooksInfo[] migratingBooks =
                dataOperator.getAccountBooksByStatus(AccountBooksInfo.STATUS_MIGRATING);
        if (migratingBooks != null && migratingBooks.length > 0) {
            migrateBook = migratingBooks[0];
        } else {
            migrateBook = createMigratingBook();
            if (migrateBook == null) {
                Log.e("UserAgent", "create sync account book fail.");
                return false;
            }
        }

        try {
            lockWrite();
            String copyFileName = pathHelper.getLocalDatabasePath();
            File fileSource = new File(copyFileName);
            // Only a failed preparation of a file that exists ends the migration here, after
            // deleting the file; a failed preparation with no file goes on.
            if (!DatabaseSetup.prepareDatabase(context, fileSource, ServerConfig.getSourceType())
                    && fileSource.exists()) {
                fileSource.delete();
                return false;
            }

            String bookId = migrateBook.getAccountBooksId();

            AnalyticsHub.recordEvent("/T/UserAgent/migrateBook", true);

            result = migrateBook(bookId, migrateBook.getAccountBooksUri());
            AnalyticsHub.endTimedEvent("/T/UserAgent/migrateBook");
            if (!result) {
                return false;
            }

            ServiceManager serviceManager = getServiceManager(bookId);
            if (serviceManager == null) {
                return false;
            }

            PermissionService permissionService = serviceManager.getPermissionService();
            String ownerRoleUuid = permissionService.createDefaultManagerRole();
            String clerkRoleUuid = permissionService.createDefaultSalesClerkRole();
            if (!TextUtils.isEmpty(ownerRoleUuid) && !TextUtils.isEmpty(clerkRoleUuid)) {
                // a login stores the user's id and token only: the member row takes name and phone from the profile
                refreshUserInfo();
                BookMember bookMember = buildSelfMember();
                bookMember.setRoleUUID(ownerRoleUuid);
                permissionService.addMember(bookMember);
            }

            BookInfoService bookInfoService = serviceManager.getBookInfoService();
            BookInfo bookInfo = bookInfoService.getBookInfo();
            if (bookInfo == null) {
                bookInfo = new BookInfo();
                bookInfo.setBookType("");
                if (bookInfoService.insertBookInfo(bookInfo) != 0) {
                    result = false;
                }
            } else {
                bookInfo.setBookType("");
                if (bookInfoService.modifyBookInfo(bookInfo) != 0) {
                    result = false;
                }
            }
            // The push runs whether or not the book info was saved.
            syncBook(bookId);
            if (result) {
                openServiceManager(migrateBook.getAccountBooksId());
                fileSource.delete();
            } else {
                closeServiceManager(migrateBook.getAccountBooksId());
                File serviceDataFile = new File(serviceManager.getDatabasePath());
                if (serviceDataFile.exists()) {
                    serviceDataFile.delete();
                }
            }
        } finally {
            unlockWrite();
        }
        return result;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setMemberValid(boolean memberValid) {
        this.memberValid = memberValid;
    }

    /**
     * <p> 更新本地用户信息 </p>
     * @return   更新成功的UserInfo
     */
    @Nullable
    @WorkerThread
    public UserInfo refreshUserInfo() {
        // Fetches the profile with the current token. On code 10000, only non-empty fields
        // overwrite the cached ones, so a blank value from the server keeps the old value. The
        // profile is then saved and reloaded from the store, and the stored copy is returned.
        // Codes 20102 or 20323, any other code, or a failed save give null.
        UserInfo result = null;
        UserInfo newUserInfo = new UserInfo();
        UserRequest userRequest = new UserRequest();
        String token = userInfo.getToken();
        int errorCode = userRequest.fetchProfile(token, newUserInfo);
        if (errorCode == 20102 || errorCode == 20323) {
            //登陆失效
        } else if (errorCode == 10000) {
            if (StringUtils.isNotEmpty(newUserInfo.getNickname())) {
                userInfo.setNickname(newUserInfo.getNickname());
            }
            if (StringUtils.isNotEmpty(newUserInfo.getPhone())) {
                userInfo.setPhone(newUserInfo.getPhone());
            }
            if (StringUtils.isNotEmpty(newUserInfo.getEmail())) {
                userInfo.setEmail(newUserInfo.getEmail());
            }
            if (StringUtils.isNotEmpty(newUserInfo.getAvatarUrl())) {
                userInfo.setAvatarUrl(newUserInfo.getAvatarUrl());
            }
            if (StringUtils.isNotEmpty(newUserInfo.getCity())) {
                userInfo.setCity(newUserInfo.getCity());
            }
            if (StringUtils.isNotEmpty(newUserInfo.getJob())) {
                userInfo.setJob(newUserInfo.getJob());
            }
            if (dataOperator.saveUserInfo(userInfo) == 0) {
                userInfo = dataOperator.getUserInfo();
                result = userInfo;
            }
        }
        return result;
    }

    /**
     * Gives SyncAgent the book's manager together with this agent's lock: acquireManager takes the
     * write lock and acquireDatabaseManager the read lock. Each acquire must be matched by its
     * release on the same thread. Because the lock is reentrant, a sync started by a thread that
     * already holds the write lock, as in exitBook, does not block.
     */
    private class ManagerLockCallback implements SyncAgent.SyncServiceProvider {

        @NonNull
        ServiceManager serviceManager;

        ManagerLockCallback(@NonNull ServiceManager serviceManager) {
            this.serviceManager = serviceManager;
        }

        @Override
        public ServiceManager acquireManager() {
            lockWrite();
            return serviceManager;
        }

        @Override
        public void releaseManager() {
            unlockWrite();
        }

        @Override
        public ServiceManager acquireDatabaseManager() {
            lockRead();
            return serviceManager;
        }

        @Override
        public void releaseDatabaseManager() {
            unlockRead();
        }
    }

    /**
     * Push-only sync of one book, without the auto flag. A database that cannot be opened gives
     * -4. Code -5 empties and saves the token under the write lock. Every code is returned
     * unchanged, and callers decide what counts as success: the join flows accept 1 and 3,
     * exitBook any positive code.
     */
    public int syncBook(String accountBookId){
        String token = userInfo.getToken();
        int code;
        HttpClient parameters;
        SyncAgent bookDatabase;
        RequestFactory factory = new RequestFactory();
        SyncAgentStrategy strategy;
        bookDatabase = openBookDatabase(accountBookId);
        if (bookDatabase == null) {
            return -4;
        }
        parameters = factory.createParams();
        parameters.putString("token", token);
        strategy = new SyncAgentStrategy();
        code = strategy.pushUntilSynced(bookDatabase, parameters);
        if (code == -5) {
            try {
                lockWrite();
                userInfo.setToken("");
                dataOperator.saveUserInfo(userInfo);
            } finally {
                unlockWrite();
            }
        } else if (code == -6){
            return -6;
        } else if (code < 0) {
            return code;
        }
        return code;
    }

    /**
     * <p> 退出当前账本 </p>
     */
    public boolean exitCurrentAccountBooks() {
        // Leaves the current book with exitBook.
        return exitBook(currentBooksInfo.accountBooksId);
    }

    /**
     * 退出账本
     * @return true 退出成功
     */
    private boolean exitBook(String bookId) {
        // Under the write lock, the user's local member row is removed and pushed, with one retry.
        // Then the server leave is sent, also with one retry. After a successful leave, removeBook
        // deletes the row and files and picks a new current book; its result is ignored. If the
        // push fails, the saved member row is added back; if the leave fails, it is added back and
        // pushed again.
        boolean result = false;
        if (userInfo == null) {
            Log.e("UserAgent", "userInfo hasn't init");
            return result;
        }

        try {
            lockWrite();
            String token = userInfo.getToken();
            String userId = userInfo.getUserId();
            ServiceManager serviceManager = getServiceManager(bookId);
            if (serviceManager == null) {
                return false;
            }
            PermissionService permissionService = serviceManager.getPermissionService();
            //此时数据已经锁住
            BookMember serverMember = permissionService.findMember(userId);
            result = permissionService.removeMember(userId) == 0;
            if (!result) {
                return false;
            }
            result = syncBook(bookId) > 0;
            if (!result) {
                result = syncBook(bookId) > 0;
            }
            if (result) {
                BookRequest bookRequest = new BookRequest();
                result = bookRequest.leaveBook(token, bookId, userId);
                if (!result) {
                    result = bookRequest.leaveBook(token, bookId, userId);
                }
                if (result) {
                    removeBook(bookId);
                } else {
                    permissionService.addMember(serverMember);
                    syncBook(bookId);
                    return false;
                }
            } else {
                permissionService.addMember(serverMember);
                return false;
            }
        } finally {
            unlockWrite();
        }
        return true;
    }

}
