/*
 * Runs the takeout store's book operations in the background: static helpers queue an intent with
 * an action and its extras, onHandleIntent dispatches by action, and each handler calls the remote
 * book API with the current session's user token and book id. Every handler rebroadcasts the
 * incoming intent locally with its outcome added, usually as the boolean extra res, which is false
 * when there is no network or no session. Callers therefore listen for the same action string they
 * started with.
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.io.NetworkUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modservice.api.PrintService;
import com.melvaren.useragent.AccountBookAgent;
import com.melvaren.useragent.UserManager;
import com.melvaren.useragent.bean.takeout.BookQueryBean;
import com.melvaren.useragent.takeout.BookApi;

/**
 * Description: 绑定丶营业丶账本服务
 */
public class BookService extends IntentService {

    /**
     * 修改营业状态
     * @param context context
     * @param operate 需要修改的状态
     */
    public static void operateBook(Context context, boolean operate) {
        Intent intent = new Intent(context, BookService.class);
        intent.setAction("action.operate");
        // Read back with a false default and passed as the flag argument of BookApi.operateBook.
        intent.putExtra("operate", operate);
        context.startService(intent);
    }

    /**
     * 查询账本状态
     * @param context context
     */
    public static void queryBook(Context context) {
        Intent intent = new Intent(context, BookService.class);
        intent.setAction("action.queryBook");
        context.startService(intent);
    }

    /**
     * 设置营业时间
     * @param context context
     * @param time 时间
     */
    public static void setOpenTime(Context context, String time) {
        Intent intent = new Intent(context, BookService.class);
        intent.setAction("action.setTime");
        // Passed to the server unchanged; its format is not checked here.
        intent.putExtra("set_time", time);
        context.startService(intent);
    }

    /**
     * 注册账本
     * @param context context
     * @param address address
     * @param latitude lat
     * @param longtitude long
     * @param bookName name
     */
    public static void registerBook(Context context, String address, String latitude, String longtitude, String bookName) {
        Intent intent = new Intent(context, BookService.class);
        intent.setAction("action.register");
        intent.putExtra("address", address);
        intent.putExtra("latitude", latitude);
        // The key spelling must match the one read in doRegister.
        intent.putExtra("longtitude", longtitude);
        intent.putExtra("bookname", bookName);
        context.startService(intent);
    }

    /**
     * 设置自动响应
     * @param context context
     * @param autoReceive bool
     */
    public static void setAutoReceive(Context context, boolean autoReceive) {
        Intent intent = new Intent(context, BookService.class);
        // onHandleIntent dispatches on this exact action text, not on the queryAuto action.
        intent.setAction("action.serAutoReceive");
        intent.putExtra("auto_receive", autoReceive);
        context.startService(intent);
    }

    /**
     * 查询是否自动响应
     * @param context context
     */
    public static void queryAutoReceive(Context context) {
        Intent service = new Intent(context, BookService.class);
        service.setAction("action.queryAuto");
        context.startService(service);
    }


    public BookService() {
        super("BookService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions match ignoring case, except register, which needs an exact match. Any other
        // action produces no broadcast.
        String action = intent.getAction();
        if ("action.operate".equalsIgnoreCase(action)) {
            doOperate(intent);
        } else if ("action.setTime".equalsIgnoreCase(action)) {
            doSetTime(intent);
        } else if ("action.queryBook".equalsIgnoreCase(action)) {
            doQueryBook(intent);
        } else if ("action.queryAuto".equalsIgnoreCase(action)) {
            doQueryAutoReceive(intent);
        } else if ("action.serAutoReceive".equalsIgnoreCase(action)) {
            doSetAutoReceive(intent);
        } else if ("action.register".equals(action)) {
            doRegister(intent);
        }
    }

    /**
     * 营业状态设置
     */
    private void doOperate(Intent service) {
        boolean openStatus = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                // The operate extra defaults to false if it is missing, and res carries the API's
                // answer.
                boolean autoReceive = service.getBooleanExtra("operate", false);
                BookApi bookApi = new BookApi();
                openStatus = bookApi.operateBook(userToken, bookId, autoReceive);
            }
        }
        service.putExtra("res", openStatus);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

    private void doRegister(Intent service) {
        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                // The phone comes from the logged-in user's info, not from the caller's extras.
                String phone = session.getUserInfo().getPhone();
                BookApi bookApi = new BookApi();

                // Missing extras read as null and are passed to registerBook as they are.
                String address = service.getStringExtra("address");
                String latitude = service.getStringExtra("latitude");
                String longtitude = service.getStringExtra("longtitude");
                String bookName = service.getStringExtra("bookname");

                result = bookApi.registerBook(userToken, bookId, bookName, address, latitude, longtitude, phone);
            }
        }

        service.putExtra("res", result);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

    /**
     * 是否自动响应
     */
    private void doQueryAutoReceive(Intent service) {
        // Reported under auto_receive rather than res. It is false both when the server reports it
        // off and when the call could not be made.
        boolean autoReceive = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                BookApi bookApi = new BookApi();
                autoReceive = bookApi.queryAutoReceive(userToken, bookId);
            }
        }
        service.putExtra("auto_receive", autoReceive);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

    /**
     * 自动接单设置
     */
    public void doSetAutoReceive(Intent service) {
        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                // Holds getUserId(); it is used only as the second argument of setAutoGetOrder.
                String phone = session.getUserInfo().getUserId();
                String bookId = session.getCurrentBookId();
                boolean autoReceive = service.getBooleanExtra("auto_receive", false);

                // 开启后, 判断是否有绑定打印机
                if (autoReceive) {
                    PrinterInfo[] printerInfos = session.getCurrentServiceManager().getPrinterInfoService().listPrinters();
                    boolean isContain = false;
                    if (printerInfos != null) {
                        for (PrinterInfo printerInfo : printerInfos) {
                            if (printerInfo.printerType == 4) {
                                isContain = true;
                                break;
                            }
                        }
                    }
                    if (isContain) {
                        PrintService printService = new PrintService();
                        String res = printService.setAutoGetOrder(userToken, phone, bookId);
                        // A null or empty reply counts as success; any returned text counts as
                        // failure.
                        result = TextUtils.isEmpty(res);
                    } else {
                        BookApi bookApi = new BookApi();
                        result = bookApi.setAutoReceive(userToken, bookId, autoReceive);
                    }
                } else {
                    BookApi bookApi = new BookApi();
                    result = bookApi.setAutoReceive(userToken, bookId, autoReceive);
                }
            }
        }
        service.putExtra("res", result);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

    /**
     * 账本状态
     */
    private void doQueryBook(Intent service) {
        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                BookApi bookApi = new BookApi();
                BookQueryBean bean = bookApi.queryBook(userToken, bookId);
                if (bean != null) {
                    result = true;
                    // open_status is true only when openStatus is 1. Both extras are added only
                    // when the query returned a bean.
                    service.putExtra("open_status", bean.openStatus == 1);
                    service.putExtra("openTime", bean.openTime);
                }
            }
        }

        service.putExtra("res", result);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

    /**
     * 设置营业时间
     */
    private void doSetTime(Intent service) {
        boolean result = false;
        if (NetworkUtils.isNetworkAvailable(BookService.this)) {
            AccountBookAgent session = UserManager.getInstance(BookService.this).getCurrentSession();
            if (session != null) {
                String userToken = session.getUserInfo().getToken();
                String bookId = session.getCurrentBookId();
                String time = service.getStringExtra("set_time");
                BookApi bookApi = new BookApi();
                // res is the API's answer, or false if the call was skipped.
                result = bookApi.setBookTime(userToken, bookId, time);
            }
        }

        service.putExtra("res", result);
        LocalBroadcastManager.getInstance(BookService.this).sendBroadcast(service);
    }

}
