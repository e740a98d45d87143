package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 账本成员(员工或收银机)
 */
public class BookMember implements Parcelable {

    // 用户ID(数字串)
    public String userId = "";
    // 头像
    public String avatarUrl = "";
    // 昵称
    private String nickname = "";
    // 角色UUID
    public String roleUUID = "";
    // 手机号
    public String phone = "";
    // 省
    private String province = "";
    // 市
    private String city = "";
    // 区
    private String region = "";
    // 街道
    private String street = "";
    // 签名
    private String signature = "";
    // 备注名
    private String remarks = "";
    // 职位
    private String post = "";
    // 星级
    private int star = 0;
    // 邮箱
    private String email = "";
    // 分机
    private String extensionPhone = "";
    // 微信
    private String weixin = "";
    // QQ
    private String qq = "";
    // 类型: 0 人员, 1 收银机
    private int type = 0;
    // 提成比例
    public int commissionRate = 0;
    // 工资
    public double salary = 0;
    // 已禁用
    private boolean disable = false;

    public BookMember() {
    }

    protected BookMember(Parcel in) {
        userId = in.readString();
        avatarUrl = in.readString();
        nickname = in.readString();
        roleUUID = in.readString();
        phone = in.readString();
        province = in.readString();
        city = in.readString();
        region = in.readString();
        street = in.readString();
        signature = in.readString();
        remarks = in.readString();
        post = in.readString();
        star = in.readInt();
        email = in.readString();
        extensionPhone = in.readString();
        weixin = in.readString();
        qq = in.readString();
        type = in.readInt();
        commissionRate = in.readInt();
        salary = in.readDouble();
        disable = in.readByte() != 0;
    }

    public static final Creator<BookMember> CREATOR = new Creator<BookMember>() {
        @Override
        public BookMember createFromParcel(Parcel in) {
            return new BookMember(in);
        }

        @Override
        public BookMember[] newArray(int size) {
            return new BookMember[size];
        }
    };

    public int getId() {
        return userId.hashCode();
    }

    /**
     * 显示名: 备注名、昵称、手机号、用户ID中第一个不为空的
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(remarks)) {
            return remarks;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        if (!TextUtils.isEmpty(phone)) {
            return phone;
        }
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRoleUUID() {
        return roleUUID;
    }

    public void setRoleUUID(String roleUUID) {
        this.roleUUID = roleUUID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtensionPhone() {
        return extensionPhone;
    }

    public void setExtensionPhone(String extensionPhone) {
        this.extensionPhone = extensionPhone;
    }

    public String getWeixin() {
        return weixin;
    }

    public void setWeixin(String weixin) {
        this.weixin = weixin;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(avatarUrl);
        dest.writeString(nickname);
        dest.writeString(roleUUID);
        dest.writeString(phone);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(region);
        dest.writeString(street);
        dest.writeString(signature);
        dest.writeString(remarks);
        dest.writeString(post);
        dest.writeInt(star);
        dest.writeString(email);
        dest.writeString(extensionPhone);
        dest.writeString(weixin);
        dest.writeString(qq);
        dest.writeInt(type);
        dest.writeInt(commissionRate);
        dest.writeDouble(salary);
        dest.writeByte((byte) (disable ? 1 : 0));
    }
}
