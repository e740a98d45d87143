/*
 * Sends account calls under ServerConfig.usermanagerUrl: login, registration with or without a
 * verification code, password reset, sending and checking codes, reading and updating the profile,
 * membership data and the current user. Each method builds params with createParams, posts them,
 * stores the reply in the inherited response field and parses its data with fastjson. For a
 * missing key, fastjson's getString returns null, and getIntValue and getLongValue return 0.
 * Results come back as result objects, a status code, a string or null, depending on the method.
 */
package com.melvaren.useragent.request;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpClient;
import com.melvaren.lib.common.http.RequestFactory;
import com.melvaren.lib.common.io.StringUtils;
import com.melvaren.lib.httprequest.ServerConfig;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.bean.MMRMember;
import com.melvaren.useragent.result.LoginResult;
import com.melvaren.useragent.result.RegisterResult;

public class UserRequest extends RequestFactory {

    private final String tag = "UserRequest";

    /**
     * 获取注册用的随机数
     *
     * @return 获得注册用的随机数, 失败时为 -1
     */
    public int getRandomNumber() {
        HttpClient params = createParams();
        params.put("type", "regist");

        response = params.request(ServerConfig.usermanagerUrl + "terminal/rand");

        int rand = -1;

        if ("success".equals(response.getStatus())) {
            JSONObject result = JSONObject.parseObject(response.getData());

            // A "success" reply without a rand field gives 0 through getIntValue, so only -1 marks
            // a failed request.
            rand = result.getIntValue("rand");
        }

        return rand;
    }


    /**
     * 登录账号。
     *
     * @param name      用户手机号码/用户名称
     * @param pwd       用户密码
     * @param isForCheckToken 是否只做校验
     * @return LoginResult
     */
    public LoginResult login(String name, String pwd, boolean isForCheckToken) {
        HttpClient params = createParams();
        params.put("name", name);
        params.put("password", pwd);

        // onlyCheck is sent as 1 only when isForCheckToken is true; otherwise the field is left
        // out rather than sent as 0.
        if (isForCheckToken) {
            params.put("onlyCheck", 1);
        }
        response = params.request(ServerConfig.usermanagerUrl + "terminal/login");

        LoginResult loginResult = new LoginResult();

        if ("success".equals(response.getStatus())) {

            JSONObject result = JSONObject.parseObject(response.getData());

            String userId = result.getString("id");
            // A missing id or token becomes an empty string, so the UserInfo never holds null for
            // either; the user name comes from the name argument, not the reply.
            userId = userId == null ? "" : userId;

            String token = result.getString("token");
            token = token == null ? "" : token;

            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(userId);
            userInfo.setToken(token);
            userInfo.setUserName(name);

            loginResult.setSuccess(true);
            loginResult.setUserInfo(userInfo);

        } else {
            loginResult.setSuccess(false);
            // The server's message becomes the description, which is the only failure detail the
            // result carries.
            loginResult.setDescription(response.getMessage());
        }

        return loginResult;
    }

    /**
     * 使用验证码注册
     *
     * @param name     用户手机号码
     * @param password 用户密码
     * @param code     验证码
     * @return RegisterResult
     */
    public RegisterResult registerWithCode(String inviteId, String name, String password, String code) {
        HttpClient params = createParams();
        // The invite id is sent only when StringUtils.isNotEmpty accepts it; otherwise the request
        // carries no id field.
        if (StringUtils.isNotEmpty(inviteId)) {
            params.put("id", inviteId);
        }
        params.put("name", name);
        params.put("password", password);
        params.put("code", code);

        // This posts to reg1 with the code; registerByName sends the same fields without a code to
        // reg0.
        response = params.request(ServerConfig.usermanagerUrl + "terminal/reg1");

        RegisterResult registerResult = new RegisterResult();
        if ("success".equals(response.getStatus())) {

            JSONObject result = JSONObject.parseObject(response.getData());

            String userId = result.getString("id");
            // Parsing matches login: a missing id or token becomes "", and the user name is the
            // argument.
            userId = userId == null ? "" : userId;

            String token = result.getString("token");
            token = token == null ? "" : token;

            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(userId);
            userInfo.setToken(token);
            userInfo.setUserName(name);

            registerResult.setSuccess(true);
            registerResult.setUserInfo(userInfo);

        } else {
            registerResult.setSuccess(false);
            registerResult.setDescription(response.getMessage());
        }

        return registerResult;
    }

    /**
     * 根据密码注册
     *
     * @param name     用户手机号码
     * @param password 用户密码
     * @return RegisterResult
     */
    public RegisterResult registerByName(String inviteId, String name, String password) {
        HttpClient params = createParams();
        if (StringUtils.isNotEmpty(inviteId)) {
            params.put("id", inviteId);
        }
        params.put("name", name);
        params.put("password", password);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/reg0");

        RegisterResult registerResult = new RegisterResult();

        // Same handling as registerWithCode; only the endpoint and the absent code differ.
        if ("success".equals(response.getStatus())) {
            JSONObject result = JSONObject.parseObject(response.getData());

            String userId = result.getString("id");
            userId = userId == null ? "" : userId;

            String token = result.getString("token");
            token = token == null ? "" : token;

            UserInfo userInfo = new UserInfo();
            userInfo.setUserId(userId);
            userInfo.setToken(token);
            userInfo.setUserName(name);

            registerResult.setSuccess(true);
            registerResult.setUserInfo(userInfo);
        } else {
            registerResult.setSuccess(false);
            registerResult.setDescription(response.getMessage());
        }

        return registerResult;
    }

    /**
     * 重置密码
     *
     * @param name     用户手机号码/用户名称
     * @param password 用户密码
     * @param code     验证码
     * @return 成功时为 "true"，否则为错误描述
     */
    public String resetPassword(String name, String password, String code) {
        HttpClient params = createParams();
        params.put("name", name);
        params.put("password", password);
        params.put("code", code);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/pwd1");

        String result;
        if ("success".equals(response.getStatus())) {
            // Success is reported as the string "true", so callers must compare against that
            // string; any other value is the server's error message.
            result = String.valueOf(true);
        } else {
            result = response.getMessage();
        }

        return result;
    }

    /**
     * 发送注册验证码
     *
     * @param cellphone 手机号码
     * @param voice 是否语音发送
     * @return 发送验证码请求响应
     */
    public boolean sendRegisterCode(String cellphone, boolean voice) {
        // "regist" here and "getpwd" below select which kind of code the shared sendCode requests.
        return sendCode(cellphone, "regist", voice);
    }

    public boolean sendPasswordCode(String cellphone, boolean voice) {
        return sendCode(cellphone, "getpwd", voice);
    }

    private boolean sendCode(String cellphone, String type, boolean voice) {
        HttpClient params = createParams();
        params.put("cellphone", cellphone);
        params.put("type", type);
        // voice is sent as 1 only when requested; otherwise the field is absent.
        if (voice) {
            params.put("voice", 1);
        }

        response = params.request(ServerConfig.usermanagerUrl + "terminal/code");
        return "success".equals(response.getStatus());
    }

    /**
     * 验证短信和语音验证码
     *
     * @param cellphone 手机号码
     * @param code 验证码
     * @param type 验证码类型
     * @return 验证码
     */
    @CheckResult
    public String checkCode(String cellphone, String code, String type) {
        HttpClient params = createParams();
        params.put("cellphone", cellphone);
        params.put("type", type);
        params.put("code", code);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/codeCheck");

        // Returns "" for a non-success status; on success it returns the reply's "code" field,
        // which is null when that key is absent.
        String realCode = "";
        if ("success".equals(response.getStatus())) {
            JSONObject result = JSONObject.parseObject(response.getData());
            realCode = result.getString("code");
        }
        return realCode;
    }

    /**
     * 获取用户信息，并填充到 userInfo 中
     *
     * @param token 用户登录的token
     * @param userInfo 要填充的用户信息
     * @return 返回码
     */
    @Nullable
    public int fetchProfile(String token, @NonNull UserInfo userInfo) {
        HttpClient params = createParams();
        params.put("token", token);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/profile");

        // userInfo is filled in place only on success, and a missing profile field overwrites the
        // old value with null. The stored token is the argument, not one from the reply.
        if ("success".equals(response.getStatus())) {

            JSONObject result = JSONObject.parseObject(response.getData());

            userInfo.setToken(token);

            String nickname = result.getString("nickname");
            userInfo.setNickname(nickname);

            String cellphone = result.getString("cellphone");
            userInfo.setPhone(cellphone);

            String email = result.getString("email");
            userInfo.setEmail(email);

            String avatarUrl = result.getString("avatarUrl");
            userInfo.setAvatarUrl(avatarUrl);

            String city = result.getString("city");
            userInfo.setCity(city);

            String job = result.getString("job");
            userInfo.setJob(job);

        }

        // The response code is returned whatever the status, so a failed call leaves userInfo
        // unchanged and still returns the server's code.
        return response.getCode();
    }

    /**
     * 更改用户信息
     * @param userInfo 用户属性
     * @return 用户状态码
     */
    public int updateProfile(String token, @NonNull UserInfo userInfo) {
        HttpClient params = createParams();
        params.put("token", token);

        // Only nickname, avatar URL, city and job are sent, nested as one JSON object under
        // "update"; phone and email are not sent.
        JSONObject update = new JSONObject();
        update.put("nickname", userInfo.getNickname());
        update.put("avatarUrl", userInfo.getAvatarUrl());
        update.put("city", userInfo.getCity());
        update.put("job", userInfo.getJob());

        params.put("update", update);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/updateProfile");

        // Returns the server's code only; the reply does not change userInfo.
        return response.getCode();

    }

    @Nullable
    public MMRMember getMember(String token) {
        HttpClient params = createParams();
        params.put("token", token);

        response = params.request(ServerConfig.usermanagerUrl + "terminal/member");


        // The status is compared without regard to case. Missing level, status and endTimestamp
        // become 0, while a missing userId or endTime becomes "".
        if ("success".equalsIgnoreCase(response.getStatus())) {

            JSONObject result = JSONObject.parseObject(response.getData());

            MMRMember member = new MMRMember();

            String userId = result.getString("userId");
            userId = userId == null ? "" : userId;
            member.userId = userId;

            int level = result.getIntValue("level");
            member.level = level;

            int status = result.getIntValue("status");
            member.status = status;

            String endTime = result.getString("endTime");
            endTime = endTime == null ? "" : endTime;
            member.endTime = endTime;

            long endTimestamp = result.getLongValue("endTimestamp");
            member.endTimestamp = endTimestamp;

            return member;
        } else {
            return null;
        }

    }

    /**
     * 获取当前用户的账号信息
     *
     * @return 用户信息, 失败时为 null
     */
    public UserInfo getCurrentUser() {

        // No token or other field is put on the request; it posts to terminal/join on the user
        // manager, not to the sync manager path of the same name.
        HttpClient params = createParams();

        response = params.request(ServerConfig.usermanagerUrl + "terminal/join");

        UserInfo userInfo = null;

        if ("success".equals(response.getStatus())) {

            JSONObject result = JSONObject.parseObject(response.getData());

            String userId = result.getString("id");
            userId = userId == null ? "" : userId;

            String token = result.getString("token");
            token = token == null ? "" : token;

            // The user name is not set here, unlike in login and registration.
            userInfo = new UserInfo();
            userInfo.setUserId(userId);
            userInfo.setToken(token);
        }

        return userInfo;
    }


}
