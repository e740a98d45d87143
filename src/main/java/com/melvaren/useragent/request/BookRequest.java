/*
 * Wraps the sync manager's account-book calls: joining a book by invitation parameter or by code,
 * creating, deleting and re-enabling books, listing bound books and their ids, reading and
 * updating members, SMS invitations and per-user NIM entries. Each method builds params with
 * createParams, posts them to ServerConfig.syncmanagerUrl plus a terminal path, and stores the
 * reply in the inherited response field. It then checks the reply's status string, numeric code or
 * both, and parses its data with org.json. Each call overwrites that field, so read its code and
 * message before the next call on this instance. Handled failures return null, false or an empty
 * map.
 */
package com.melvaren.useragent.request;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.AccountBooksInfo;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookRequest extends RequestFactory {


    /**
     * 绑定店铺请求
     *
     * @param token 用户登录的token
     * @param param 邀请加入的参数
     * @return 绑定结果
     */
    @Nullable
    public AccountBooksInfo joinBook(String token, String param) {

        HttpClient params = createParams();
        params.put("token", token);
        params.put("param", param);

        // Only the status string is checked below, so a "success" reply is accepted whatever its
        // numeric code.
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/join");

        if (!"success".equals(response.getStatus())) {
            return null;
        }

        AccountBooksInfo info;

        try {
            JSONObject result = new JSONObject(response.getData());


            // All four string fields are required: getString throws JSONException when a key is
            // missing, and the catch below turns the whole result into null.
            String accountBooksId = result.getString("id");
            String accountBooksUri = result.getString("host");
            String interHost = result.getString("interHost");
            String uuid = result.getString("role_uuid");
            info = new AccountBooksInfo();
            info.setAccountBooksId(accountBooksId);
            info.setAccountBooksUri(accountBooksUri);
            info.setInterHost(interHost);
            // isChain is read with optInt, so a missing or non-numeric value gives 0 and the book
            // is treated as not chained; any nonzero number, such as 1 or 2, gives true.
            info.setRoleUUID(uuid);
            //isChain 是否为连锁版
            info.isChain = result.optInt("isChain") != 0;
        } catch (JSONException e) {
            // A parse failure is only printed to the stack trace, and callers get the same null as
            // for a non-success status.
            e.printStackTrace();
            return null;
        }

        return info;
    }

    /**
     * 带邀请码的绑定店铺的请求
     *
     * @param token 用户登录的token
     * @param code  邀请码
     * @return 绑定结果
     */
    @Nullable
    public AccountBooksInfo joinByCode(String token, String code) {

        HttpClient params = createParams();
        params.put("token", token);
        params.put("code", code);

        // Unlike joinBook, success here needs both the "success" status and code 10000; a
        // "success" status with any other code falls through to null.
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/joinByCode");

        if ("success".equals(response.getStatus()) && response.getCode() == 10000) {
            AccountBooksInfo info;
            try {
                JSONObject result = new JSONObject(response.getData());


                String accountBooksId = result.getString("id");
                String accountBooksUri = result.getString("host");
                String interHost = result.getString("interHost");
                // role_uuid is not read here, so this method sets no role UUID on the returned
                // info.
                info = new AccountBooksInfo();
                info.setAccountBooksId(accountBooksId);
                info.setAccountBooksUri(accountBooksUri);
                info.setInterHost(interHost);
                //isChain 是否为连锁版
                info.isChain = result.optInt("isChain") != 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return info;
        } else if (response.getCode() == 20201) {
            response.setErrorMessage("请重新登录示例账号");
        }

        return null;

    }

    /**
     * Creates a book for the token under ServerConfig.brand and ServerConfig.sourceType and
     * returns its id, host, inter host and chain flag, or null on failure.
     */
    @Nullable
    public AccountBooksInfo createBook(String token) {
        HttpClient params = createParams();
        params.put("organize", ServerConfig.brand);
        params.put("token", token);
        params.put("bookType", ServerConfig.sourceType);

        response = params.request(ServerConfig.syncmanagerUrl + "terminal/create");

        // Only the status string is checked; the numeric code is ignored.
        if ("success".equals(response.getStatus())) {
            try {
                JSONObject result = new JSONObject(response.getData());
                String id = result.getString("id");
                String host = result.getString("host");
                String interHost = result.getString("interHost");

                AccountBooksInfo accountBooksInfo = new AccountBooksInfo();
                accountBooksInfo.setAccountBooksId(id);
                accountBooksInfo.setAccountBooksUri(host);
                accountBooksInfo.setInterHost(interHost);
                //isChain 是否为连锁版
                accountBooksInfo.isChain = result.optInt("isChain") != 0;
                return accountBooksInfo;
            } catch (JSONException e) {
                // A malformed reply is logged with its raw data under the "SyncRequest" tag, and
                // the method then falls through to null.
                Log.i("SyncRequest", "join fail. data: " + response.getData());

            }
        }

        return null;
    }

    /**
     * 删除账套
     *
     * @param token     用户登录的token
     * @param accountId 绑定账套的ID
     * @return 是否删除成功
     */
    public boolean deleteBook(String token, String accountId) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", accountId);
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/delBook");

        boolean result;

        // The re-login message is attached before the result is computed; that code still yields
        // false because 20201 is not 10000.
        if (response.getCode() == 20201) {
            response.setErrorMessage("请重新登录示例账号");
        }
        // Both checks must hold, so status "success" with code 20201 returns false.
        result = "success".equals(response.getStatus()) && response.getCode() == 10000;
        return result;
    }


    /**
     * 邀请成员
     *
     * @param token       用户登录的token
     * @param accountId   账套ID
     * @param cellphone   手机号码
     * @return 是否成功
     */
    public boolean inviteBySms(String token, String accountId, String cellphone) {

        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", accountId);
        params.put("cellphone", cellphone);

        //发送短信邀请
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/inviteBySms");

        // Starts as false, so a non-success status, or a "success" status with a code other than
        // 10000 or 20201, returns false without setting a message.
        boolean result = false;

        // The status is compared without regard to case here, unlike the exact match used in most
        // other methods.
        if ("success".equalsIgnoreCase(response.getStatus())) {
            if (response.getCode() == 10000) {
                result = true;
            } else if (response.getCode() == 20201) {
                response.setErrorMessage("请重新登录示例账号");
                result = false;
            }
        }

        return result;
    }


    /**
     * 获取我已经绑定的账套信息。
     *
     * @param token 用户登录的token
     * @return 我绑定的账套信息列表
     */
    @Nullable
    public List<AccountBooksInfo> getConnectedBooks(String token) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bookType", ServerConfig.sourceType);

        response = params.request(ServerConfig.syncmanagerUrl + "terminal/connect");

        // Only the status is checked; an empty "list" array gives an empty list, not null.
        if ("success".equals(response.getStatus())) {
            List<AccountBooksInfo> accountBooksInfo = new ArrayList<AccountBooksInfo>();
            try {
                JSONObject resultJson = new JSONObject(response.getData());
                JSONArray results = resultJson.getJSONArray("list");
                int count = results.length();
                for (int i = 0; i < count; i++) {
                    JSONObject result = results.getJSONObject(i);
                    AccountBooksInfo info = new AccountBooksInfo();
                    info.setAccountBooksId(result.getString("id"));
                    info.setAccountBooksUri(result.getString("host"));
                    info.setInterHost(result.getString("interHost"));
                    //isChain 是否为连锁版
                    info.isChain = result.getInt("isChain") != 0;

                    // status is read with getInt, as isChain is above, so one entry missing either
                    // key throws and the whole call returns null rather than skipping that entry.
                    int status = result.getInt("status");

                    //status 为 0 时为连接中，其他为禁用
                    if (status == 0) {
                        info.setStatus(AccountBooksInfo.STATUS_CONNECTING);
                    } else {
                        info.setStatus(AccountBooksInfo.STATUS_DISABLE);
                    }

                    accountBooksInfo.add(info);
                }

            } catch (JSONException e) {
                // A parse failure discards any entries already built and returns null.
                e.printStackTrace();
                return null;
            }

            return accountBooksInfo;
        }

        return null;
    }

    /**
     * 获取账套的成员信息
     *
     * @param token 用户登录的token
     * @param aid   账套ID
     * @return 账套的成员信息
     */
    @Nullable
    public List<BookMember> getBookMembers(String token, String aid) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", aid);

        response = params.request(ServerConfig.syncmanagerUrl + "terminal/relationList");

        if ("success".equalsIgnoreCase(response.getStatus())) {
            try {
                JSONObject resultJson = new JSONObject(response.getData());
                JSONArray results = resultJson.getJSONArray("list");
                if (results == null) {
                    return null;
                }

                List<BookMember> members = new ArrayList<BookMember>();
                int count = results.length();
                for (int i = 0; i < count; i++) {
                    JSONObject result = results.getJSONObject(i);
                    String accountBooksId = result.getString("bookId");
                    // Entries for other books are dropped, and the comparison ignores case, so a
                    // reply id "AB12" matches aid "ab12".
                    if (!aid.equalsIgnoreCase(accountBooksId)) {
                        continue;
                    }

                    BookMember member = new BookMember();
                    member.setUserId(result.getString("userId"));
                    int type = result.getInt("type");

                    // Server type 2 maps to member type 1; every other value, including 0 and 1,
                    // maps to 0.
                    if (type == 2) {
                        member.setType(1);
                    } else {
                        member.setType(0);
                    }

                    //status 为 1 时表示已禁用
                    int status = result.getInt("status");

                    // Any status other than 1, not only 0, leaves the member enabled.
                    if (status == 1) {
                        member.setDisable(true);
                    } else {
                        member.setDisable(false);
                    }

                    members.add(member);
                }
                return members;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * 脱离绑定
     *
     * @param token 用户登录的token
     * @param aid   账套ID
     * @param uid   用户ID
     * @return 是否成功
     */
    public boolean leaveBook(String token, String aid, String uid) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", aid);
        params.put("uid", uid);

        response = params.request(ServerConfig.syncmanagerUrl + "terminal/leave");

        // Code 20203 counts as success even when the status is not "success", so that reply also
        // returns true.
        if ("success".equals(response.getStatus()) || 20203 == response.getCode()) {
            return true;
        }

        return false;
    }

    /**
     * 重新启用账套
     *
     * @param token     用户登录的token
     * @param accountId 账套ID
     * @return 是否成功
     */
    public boolean reuseBook(String token, String accountId) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", accountId);
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/reuseBook");

        boolean success;
        int statusCode = response.getCode();
        // Each of these three codes attaches its own message to response. None changes the return
        // value, which is false for all three because they differ from 10000.
        if (statusCode == 20201) {
            response.setErrorMessage("请重新登录示例账号");
        } else if (statusCode == 20203) {
            response.setErrorMessage("只有店铺创建者才可重新启用店铺");
        } else if (statusCode == 20209) {
            response.setErrorMessage("无法启用更多店铺");
        }

        success = "success".equals(response.getStatus()) && response.getCode() == 10000;
        return success;
    }


    /**
     * Returns the set of ids of listed books whose type is 0, or null when the code is not 10000
     * or the reply cannot be parsed.
     */
    @Nullable
    public Set<String> getBookIds(String token) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bookType", ServerConfig.sourceType);

        response = params.request(ServerConfig.syncmanagerUrl + "terminal/bookList");
        // Only the numeric code is checked here; the status string is ignored.
        if (10000 == response.getCode()) {
            try {
                Set<String> bookIds = new HashSet<String>();
                JSONObject jsonObject = new JSONObject(response.getData());
                JSONArray bookList = jsonObject.getJSONArray("list");
                for (int i = 0; i < bookList.length(); i++) {
                    JSONObject bookInfo = bookList.getJSONObject(i);
                    // The field read is "type", even though the local is named status.
                    int status = bookInfo.getInt("type");
                    // 只保留 type 为 0 的账套
                    if (0 == status) {
                        // optString gives "" for a missing bookId, so an empty string can enter
                        // the set; duplicate ids collapse into one entry.
                        bookIds.add(bookInfo.optString("bookId"));
                    }
                }
                return bookIds;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 更新成员状态
     *
     * @param token 用户登录的token
     * @param bid   账套ID
     * @param uid   用户ID
     * @param isOpen 状态
     * @return 是否成功
     */
    public boolean updateRelationStatus(String token, String bid, String uid, boolean isOpen) {
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", bid);
        params.put("uid", uid);
        //  0: 启用, 1:禁用
        if(isOpen) {
            // The flag is inverted on the wire: isOpen true sends 0 and false sends 1.
            params.put("status", 0);
        }else{
            params.put("status", 1);
        }
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/relationStatus");
        // Only the status string decides the result; the numeric code is not checked.
        return "success".equals(response.getStatus());
    }

    /**
     * Maps each user id to "token,nimId" for the book, so token "t1" and nimId "n9" give "t1,n9".
     * Never returns null: a failed call gives an empty map.
     */
    public HashMap<String, String> getNimInfos(String token, String bookId) {
        HashMap<String, String> map = new HashMap<String, String>();
        HttpClient params = createParams();
        params.put("token", token);
        params.put("bid", bookId);
        response = params.request(ServerConfig.syncmanagerUrl + "terminal/nimList");
        if (10000 == response.getCode()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getData());
                JSONArray nimList = jsonObject.getJSONArray("list");
                for (int i = 0; i < nimList.length(); i++) {
                    JSONObject info = nimList.getJSONObject(i);
                    String userId = info.optString("userId");
                    // Entries without a userId are skipped, and a repeated userId overwrites the
                    // earlier value.
                    if (!TextUtils.isEmpty(userId)) {
                        map.put(userId, info.optString("token") + "," + info.optString("nimId"));
                    }
                }
            } catch (JSONException e) {
                // Entries added before the malformed one stay in the returned map.
                Log.d("SyncRequest", "parse nim info fail: " + response.getData());
            }
        }
        return map;
    }

}
