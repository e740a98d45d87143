/*
 * Describes one networked account book: id, name, server URI, status, role, internal host, a chain
 * flag and a nested BookInfo. UserDataOpService reads these getters and the public isChain field
 * to fill its native calls. The status constants feed its status queries, and STATUS_DISABLE is
 * used by getDisabledAccountBooks. Parceling writes and reads the fields in one fixed order, with
 * the nested BookInfo last.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联网账套信息
 */
public class AccountBooksInfo implements Parcelable {
    /** 账本在迁移 */
    public static int STATUS_MIGRATING = 1;
    /** 账本正在连接 */
    public static int STATUS_CONNECTING = 2;
    /** 连接完毕 */
    public static int STATUS_CONNECTED = 3;
    /** 被禁用的账本 */
    public static int STATUS_DISABLE = 13;
    /** 账套的唯一识别码 */
    public String accountBooksId;
    /** 账本名称 */
    public String accountBookName;
    /**
     * 服务器地址
     */
    public String accountBooksUri;
    /**
     * 状态值
     */
    public int status;
    /**
     * 角色ID
     */
    public String roleUUID;
    /**
     * 账本内网Host
     */
    public String interHost;
    /**
     * No accessor exists; UserDataOpService reads this field directly when inserting, modifying or
     * joining a book.
     */
    public boolean isChain;

    /**
     * 账本基本信息
     */
    public BookInfo bookInfo;

    /**
     * Every string starts empty, status starts at 0 (none of the named constants), and bookInfo
     * starts as a fresh object, so a new instance has no null fields.
     */
    public AccountBooksInfo() {
        accountBooksId = "";
        accountBookName = "";
        accountBooksUri = "";
        status = 0;
        roleUUID = "";
        interHost = "";
        isChain = false;
        bookInfo = new BookInfo();
    }

    /**
     * Defaults are assigned first and then overwritten by the reads below, which follow
     * writeToParcel's order. bookInfo can still come back null if null was written.
     */
    protected AccountBooksInfo(Parcel in) {
        accountBooksId = "";
        accountBookName = "";
        accountBooksUri = "";
        status = 0;
        roleUUID = "";
        interHost = "";
        isChain = false;
        bookInfo = new BookInfo();
        accountBooksId = in.readString();
        accountBookName = in.readString();
        accountBooksUri = in.readString();
        status = in.readInt();
        roleUUID = in.readString();
        interHost = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel; any
        // non-zero byte reads as true.
        isChain = in.readByte() != 0;
        // readParcelable needs BookInfo's class loader to find that class's CREATOR.
        bookInfo = in.readParcelable(BookInfo.class.getClassLoader());
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public String getAccountBooksId() {
        return accountBooksId;
    }

    public String getAccountBooksUri() {
        return accountBooksUri;
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public String getInterHost() {
        return interHost;
    }

    public String getRoleUUID() {
        return roleUUID;
    }

    public int getStatus() {
        return status;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    public void setAccountBooksId(String accountBooksId) {
        this.accountBooksId = accountBooksId;
    }

    public void setAccountBooksUri(String accountBooksUri) {
        this.accountBooksUri = accountBooksUri;
    }

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    public void setInterHost(String interHost) {
        this.interHost = interHost;
    }

    public void setRoleUUID(String roleUUID) {
        this.roleUUID = roleUUID;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountBooksId);
        dest.writeString(accountBookName);
        dest.writeString(accountBooksUri);
        // status sits between two strings, so the reader must call readInt at this same point.
        dest.writeInt(status);
        dest.writeString(roleUUID);
        dest.writeString(interHost);
        dest.writeByte((byte) (isChain ? 1 : 0));
        // writeParcelable also records the nested object's class name, which readParcelable uses
        // to pick BookInfo's creator.
        dest.writeParcelable(bookInfo, flags);
    }

    public static final Creator<AccountBooksInfo> CREATOR = new Creator<AccountBooksInfo>() {
        @Override
        public AccountBooksInfo createFromParcel(Parcel in) {
            return new AccountBooksInfo(in);
        }

        @Override
        public AccountBooksInfo[] newArray(int size) {
            return new AccountBooksInfo[size];
        }
    };
}
