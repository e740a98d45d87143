/* Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): sign-in. */
package com.netease.nimlib.sdk.auth;

public interface AuthService {

    void login(LoginInfo info);
}
