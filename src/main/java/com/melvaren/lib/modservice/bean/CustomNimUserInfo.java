/*
 * Adapts an account, name and avatar URL to the imported UserInfoProvider.UserInfo interface. The
 * three getters return what the three-argument constructor stored, and the no-argument constructor
 * leaves all three null.
 */
package com.melvaren.lib.modservice.bean;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

public class CustomNimUserInfo implements UserInfoProvider.UserInfo {

    private String account;

    private String name;

    private String avaterUrl;

    public CustomNimUserInfo() {

    }

    public CustomNimUserInfo(String account, String name, String avaterUrl) {
        this.account = account;
        this.name = name;
        this.avaterUrl = avaterUrl;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public String getAvatar() {
        return avaterUrl;
    }

    @Override
    public String getName() {
        return name;
    }

}
