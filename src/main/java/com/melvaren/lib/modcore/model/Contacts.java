package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人(客户、供应商、会员)
 */
public class Contacts implements Parcelable, Cloneable {

    // 唯一标识符; 在线会员为 WEB-<会员ID>
    public String uuid = "";
    // 名称
    public String name = "";
    // 电话
    public String phone = "";
    // 备注
    public String memo = "";
    // 地址
    public String address = "";
    // 公司
    private String company = "";
    // 公司地址
    private String companyAddress = "";
    // 头像
    private String avatar = "";
    // 生日(秒)
    private int birthday = 0;
    // 性别: 0 男, 1 女
    private int gender = 0;
    // 关系(客户、供应商...)
    public String[] relationships = new String[0];
    // 储值卡密码
    public String password = "";
    // 会员卡号
    public String cardID = "";
    // 会员卡内码
    public long cardInternalID = 0;
    // 储值折扣
    public double cardDiscount = 0;

    public Contacts() {
    }

    protected Contacts(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        phone = in.readString();
        memo = in.readString();
        address = in.readString();
        company = in.readString();
        companyAddress = in.readString();
        avatar = in.readString();
        birthday = in.readInt();
        gender = in.readInt();
        relationships = in.createStringArray();
        password = in.readString();
        cardID = in.readString();
        cardInternalID = in.readLong();
        cardDiscount = in.readDouble();
    }

    public static final Creator<Contacts> CREATOR = new Creator<Contacts>() {
        @Override
        public Contacts createFromParcel(Parcel in) {
            return new Contacts(in);
        }

        @Override
        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }
    };

    /**
     * 在线会员的uuid以 WEB- 开头
     */
    public boolean isWebMember() {
        return uuid != null && uuid.startsWith("WEB-");
    }

    @Override
    public Contacts clone() {
        try {
            return (Contacts) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.companyAddress = companyAddress;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getBirthday() {
        return birthday;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String[] getRelationships() {
        return relationships;
    }

    public void setRelationships(String[] relationships) {
        this.relationships = relationships;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(memo);
        dest.writeString(address);
        dest.writeString(company);
        dest.writeString(companyAddress);
        dest.writeString(avatar);
        dest.writeInt(birthday);
        dest.writeInt(gender);
        dest.writeStringArray(relationships);
        dest.writeString(password);
        dest.writeString(cardID);
        dest.writeLong(cardInternalID);
        dest.writeDouble(cardDiscount);
    }
}
