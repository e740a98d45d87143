package com.melvaren.useragent.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.UserInfo;

public class LoginResult implements Parcelable {

    private boolean success;
    private String description = "";
    private UserInfo userInfo;

    public LoginResult() {
    }

    protected LoginResult(Parcel in) {
        success = in.readByte() != 0;
        description = in.readString();
        userInfo = in.readParcelable(UserInfo.class.getClassLoader());
    }

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel in) {
            return new LoginResult(in);
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(description);
        dest.writeParcelable(userInfo, flags);
    }
}
