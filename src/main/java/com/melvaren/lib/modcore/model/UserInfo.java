package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 用户信息
 */
public class UserInfo implements Parcelable {

    // 用户ID
    private String userId = "";
    // 登录令牌
    private String token = "";
    // 昵称
    private String nickname = "";
    // 手机号
    private String phone = "";
    // 邮箱
    private String email = "";
    // 头像
    private String avatarUrl = "";
    // 城市
    private String city = "";
    // 职业
    private String job = "";
    // 登录名
    private String displayName = "";
    // 已登录标记(跨进程读回的值)
    private boolean isLogin = false;

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        userId = in.readString();
        token = in.readString();
        nickname = in.readString();
        phone = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        city = in.readString();
        job = in.readString();
        displayName = in.readString();
        isLogin = in.readByte() != 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * 登录时使用的用户名(手机号)
     */
    public void setUserName(String userName) {
        this.displayName = userName;
    }

    /**
     * 显示名: 昵称、登录名、手机号中第一个不为空的; 静默注册的用户为空
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return phone;
    }

    /**
     * 有令牌且有显示名的用户为已登录用户; 静默注册的用户只有令牌
     */
    public boolean isLogin() {
        return isLogin || !TextUtils.isEmpty(token) && !TextUtils.isEmpty(getDisplayName());
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(nickname);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(avatarUrl);
        dest.writeString(city);
        dest.writeString(job);
        dest.writeString(displayName);
        dest.writeByte((byte) (isLogin ? 1 : 0));
    }
}
