/*
 * Shows one contact's details, lets the user call or text the contact, opens stored-card
 * management, and edits or deletes the contact. Companion.start passes the contact uuid and a
 * color index as extras. onCreate reads those extras, wires the click listeners, shows a loading
 * dialog and asks ContactsDetailPresenter to query the contact. The presenter answers through the
 * View callbacks showContacts, showValueCard, showCardPrompt and showDeleteResult. showContacts
 * stores the loaded contact, which the edit menu needs, and fills the views, hiding sections that
 * do not apply to web members or non-customers. Views are looked up once and kept in viewCache by
 * findViewCached.
 */
package com.melvaren.app.ui.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.dialog.DialogUtils;
import com.melvaren.app.dialog.NumberUtils;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.storedcard.StoredCardManagerActivity;
import com.melvaren.app.widget.LoadingDialogHelper;
import com.melvaren.app.widget.drawables.DrawableUtils;
import com.melvaren.app.widget.textview.CircleDrawableTextView;
import com.melvaren.lib.common.io.IntentUtils;
import com.melvaren.lib.common.io.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.PhoneNormalizer;
import com.melvaren.useragent.RolePermissions;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 通讯录联系人详细信息
 */
public final class ContactsDetailActivity extends BaseActivity implements View.OnClickListener,
        ContactsDetailPresenter.View {

    /**
     * Holds the launcher and the extra keys; its single shared instance makes start and onCreate
     * use the same key strings.
     */
    public static final Companion Companion = new Companion();

    public static void launch(Context context, String contactUUid, int drawablePosition) {
        Companion.start(context, contactUUid, drawablePosition);
    }

    public static final String getContactsKey() {
        return sKeyContact;
    }

    /**
     * Extra key under which start stores the contact uuid and onCreate reads it back.
     */
    private static String sKeyContact = "contacts";

    public static final String getDrawablePositionKey() {
        return sKeyDrawablePosition;
    }

    /**
     * Extra key for the index into the colorful drawables drawn behind the name avatar.
     */
    private static String sKeyDrawablePosition = "drawable_position";

    public static final class Companion {

        private final String getContactsKey() {
            return ContactsDetailActivity.getContactsKey();
        }

        private final String getDrawablePositionKey() {
            return ContactsDetailActivity.getDrawablePositionKey();
        }

        private Companion() {
        }

        /**
         * 启动
         *
         * @param context     Context
         * @param contactUUid 联系人Uuid
         */
        public final void start(Context context, String contactUUid, int drawablePosition) {
            // Kotlin runtime checks throw at once when context or contactUUid is null, before any
            // Intent is built.
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(contactUUid, "contactUUid");
            Intent intent = new Intent(context, ContactsDetailActivity.class);
            intent.putExtra(getContactsKey(), contactUUid);
            intent.putExtra(getDrawablePositionKey(), drawablePosition);
            context.startActivity(intent);
        }

        /**
         * Static bridges to the private key getters, so the activity reads the extras with the
         * same keys start wrote.
         */
        public static final String drawablePositionKeyOf(Companion companion) {
            return companion.getDrawablePositionKey();
        }

        public static final String contactsKeyOf(Companion companion) {
            return companion.getContactsKey();
        }
    }

    /**
     * Receives the queryContact, canIShowStoreCard and deleteContacts requests; every call site
     * checks it for null and skips the request when it is unset.
     */
    private ContactsDetailPresenter presenter;
    /**
     * Set only in showContacts; the edit menu throws through the Kotlin check if this is read
     * before a contact has arrived.
     */
    private Contacts contacts;
    /**
     * Index chosen by the caller, 0 when the extra is absent; it is forwarded to the edit screen
     * so the avatar keeps the same color.
     */
    private int drawablePosition;
    /**
     * Opened in onCreate and dismissed when showContacts runs, whether or not a contact was found.
     */
    private Dialog loadingDialog;
    /**
     * Maps view ids to views for findViewCached and is created on first use.
     */
    private HashMap viewCache;

    /**
     * 创建方法
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);

        //获得Intent传来的值
        drawablePosition = getIntent().getIntExtra(Companion.drawablePositionKeyOf(Companion), 0);
        String contactUUid = getIntent().getStringExtra(Companion.contactsKeyOf(Companion));

        // A missing or empty uuid cannot be queried, so the screen closes before any widget or
        // listener is set up.
        if (TextUtils.isEmpty(contactUUid)) {
            ToastUtils.showShortToast(mContext, "参数错误");
            finish();
            return;
        }

        //初始化界面Widget
        findWidget();
        initWidget();
        setListener();

        //加载数据
        loadingDialog = LoadingDialogHelper.showLoadingDialog(mContext, "加载中...");
        // The query starts only when a presenter is present, and its result arrives later through
        // showContacts, which also closes the loading dialog.
        ContactsDetailPresenter contactsDetailPresenter = presenter;
        if (contactsDetailPresenter != null) {
            contactsDetailPresenter.queryContact(contactUUid);
        }
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Overrides the base title with the contact label; showContacts replaces it with 会员 for
        // web members.
        mTitleTv.setText(getString(R.string.contact));
    }

    @Override
    protected void setListener() {
        ((TextView) findViewCached(R.id.smsTv)).setOnClickListener(this);
        ((TextView) findViewCached(R.id.callTv)).setOnClickListener(this);
        ((LinearLayout) findViewCached(R.id.valueCardLl)).setOnClickListener(this);
        ((TextView) findViewCached(R.id.deleteTv)).setOnClickListener(this);
    }

    /**
     * 添加右上角菜单
     *
     * @param menu 菜单
     * @return 是否创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 点击事件回调
     *
     * @param item 菜单
     * @return 是否在其中处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Only the edit item is handled here; every other item, including any the base class adds,
        // goes to the superclass.
        if (item.getItemId() != R.id.menu_item_edit) {
            return super.onOptionsItemSelected(item);
        }

        Contacts contactsInfo = contacts;
        if (contactsInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contacts");
        }
        // A web member gets a toast and no edit screen, but the item still counts as handled.
        if (contactsInfo.isWebMember()) {
            // 会员不可编辑
            ToastUtils.showShortToast(mContext, "在线会员不可编辑");
        } else {
            // Passing drawablePosition lets the edit screen draw the same avatar color.
            ContactsEditActivity.start(mContext, contacts, drawablePosition);
        }
        result = true;

        return result;
    }

    /**
     * 点击事件回调
     *
     * @param v 控件
     */
    @Override
    public void onClick(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        // The clicked view is matched by equality against the cached views, so each branch relies
        // on findViewCached returning the same instances that setListener registered.
        if (Intrinsics.areEqual((Object) v, (TextView) findViewCached(R.id.callTv))) {
            //拨打电话
            String phoneNumber = PhoneNormalizer.normalize(((TextView) findViewCached(R.id.phoneTv)).getText().toString());
            // The number comes from what phoneTv shows, passed through PhoneNormalizer; an empty
            // result gives the empty-number toast instead of an intent.
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtils.showShortToast(mContext, "电话号码为空");
            } else {
                // Any exception from startActivity, such as no app handling the dial intent,
                // becomes a not-supported toast.
                try {
                    startActivity(IntentUtils.createDialIntent(phoneNumber));
                } catch (Exception e) {
                    ToastUtils.showShortToast(mContext, "您的设备不支持拨打电话");
                }
            }
        } else if (Intrinsics.areEqual((Object) v, (TextView) findViewCached(R.id.smsTv))) {
            //短信
            String phoneNumber = PhoneNormalizer.normalize(((TextView) findViewCached(R.id.phoneTv)).getText().toString());
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtils.showShortToast(mContext, "电话号码为空");
            } else {
                try {
                    // The SMS intent is built with an empty message body and the normalized
                    // number.
                    startActivity(IntentUtils.createSmsIntent("", phoneNumber));
                } catch (Exception e) {
                    ToastUtils.showShortToast(mContext, "您的设备不支持发送短信");
                }
            }
        } else if (Intrinsics.areEqual((Object) v, (LinearLayout) findViewCached(R.id.valueCardLl))) {
            //储值卡管理
            String phoneNumber = PhoneNormalizer.normalize(((TextView) findViewCached(R.id.phoneTv)).getText().toString());
            // The stored-card flow needs a phone number; with one, the presenter decides through
            // showCardPrompt whether the card screen or the discount-rule alert appears.
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtils.showShortToast(mContext, "请填写电话号码");
            } else {
                ContactsDetailPresenter contactsDetailPresenter = presenter;
                if (contactsDetailPresenter != null) {
                    contactsDetailPresenter.canIShowStoreCard();
                }
            }
        } else if (Intrinsics.areEqual((Object) v, (TextView) findViewCached(R.id.deleteTv))) {
            //删除联系人
            ContactsDetailPresenter contactsDetailPresenter = presenter;
            if (contactsDetailPresenter != null) {
                contactsDetailPresenter.deleteContacts();
            }
        }
    }

    /**
     * 展示联系人信息
     *
     * @param contactsInfo 联系人信息
     */
    @Override
    public void showContacts(Contacts contactsInfo) {
        // Dismissed first so the dialog closes on both the not-found path and the found path.
        DialogUtils.dismissDialog(loadingDialog);

        // The presenter sends null when the query fails, and a null contact closes the screen.
        if (contactsInfo == null) {
            //没找到联系人
            finish();
            return;
        }

        // Stored for the edit menu before any view is filled.
        contacts = contactsInfo;

        if (contactsInfo.isWebMember()) {
            //是否为会员
            mTitleTv.setText("会员");
        }

        String name = contactsInfo.getName();

        //名字显示
        ((CircleDrawableTextView) findViewCached(R.id.photoNameTv)).setText(name);
        // drawablePosition indexes the array directly, so it must lie within the array's bounds.
        Drawable[] colors = DrawableUtils.getColorfulDrawables(mContext);
        ((CircleDrawableTextView) findViewCached(R.id.photoNameTv)).setBackgroundDrawable(colors[drawablePosition]);

        ((TextView) findViewCached(R.id.nameTv)).setText(name);

        if (contactsInfo.isWebMember()) {
            //会员不显示生日
            ((FrameLayout) findViewCached(R.id.birthdayFl)).setVisibility(View.GONE);
        } else {
            //生日显示
            int birthdayVal = contactsInfo.getBirthday();
            // getBirthday holds seconds, so it is widened to long before multiplying by 1000. In
            // int arithmetic, any value above 2,147,483 seconds would overflow. For example, 86400
            // becomes 86,400,000 ms, one day after the epoch.
            String birthday = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date((long) birthdayVal * 1000L));
            ((TextView) findViewCached(R.id.birthdayTv)).setText(birthday);
        }

        //电话号码显示
        ((TextView) findViewCached(R.id.phoneTv)).setText(contactsInfo.getPhone());

        //公司显示
        ((TextView) findViewCached(R.id.companyTv)).setText(contactsInfo.getCompany());

        //公司地址显示
        ((TextView) findViewCached(R.id.companyAddressTv)).setText(contactsInfo.getCompanyAddress());

        //备注显示
        String remark = contactsInfo.memo;
        // An empty memo shows the placeholder 备注 in gray, so it can be told apart from real remark
        // text, which uses the main color.
        if (!TextUtils.isEmpty(remark)) {
            ((TextView) findViewCached(R.id.remarkTv)).setTextColor(getResources().getColor(R.color.font_main));
            ((TextView) findViewCached(R.id.remarkTv)).setText(remark);
        } else {
            ((TextView) findViewCached(R.id.remarkTv)).setTextColor(getResources().getColor(R.color.font_gray));
            ((TextView) findViewCached(R.id.remarkTv)).setText("备注");
        }

        //关系显示
        if (contactsInfo.isWebMember()) {
            //会员关系不显示
            ((LinearLayout) findViewCached(R.id.relationshipLl)).setVisibility(View.GONE);
            ((TextView) findViewCached(R.id.relationshipTv)).setText("客户");
        } else {
            // Joins the relationships with slashes, then drops the trailing one. For 客户 and 朋友,
            // the builder holds 客户/朋友/ and the substring keeps 客户/朋友.
            String[] allRelationships = contactsInfo.getRelationships();
            int i = 0;
            StringBuilder builder = new StringBuilder();
            int len = allRelationships.length;
            while (i < len) {
                builder.append(allRelationships[i]).append("/");
                i++;
            }
            String relationship = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
            ((TextView) findViewCached(R.id.relationshipTv)).setText(relationship);
        }

        //地址显示
        ((TextView) findViewCached(R.id.addressTv)).setText(contactsInfo.address);
        // The stored-card row's visibility comes from the displayed relationship text, not from
        // the contact fields. The row shows only when that text contains the customer string,
        // case-sensitively; for a web member the text was just set to 客户.
        String relationshipText = ((TextView) findViewCached(R.id.relationshipTv)).getText().toString();
        String customerText = getString(R.string.customer);
        Intrinsics.checkExpressionValueIsNotNull(customerText, "getString(R.string.customer)");
        if (!StringsKt.contains((CharSequence) relationshipText, (CharSequence) customerText, false)) {
            //不是客户
            ((LinearLayout) findViewCached(R.id.valueCardLl)).setVisibility(View.GONE);
        } else {
            ((LinearLayout) findViewCached(R.id.valueCardLl)).setVisibility(View.VISIBLE);
        }

        //注册会员不可以删除
        if (contactsInfo.isWebMember()) {
            ((TextView) findViewCached(R.id.deleteTv)).setVisibility(View.GONE);
        }
    }

    /**
     * 显示删除结果
     *
     * @param error 错误
     */
    @Override
    public void showDeleteResult(String error) {
        Intrinsics.checkParameterIsNotNull(error, "error");
        // An empty error string means the delete succeeded; any other string is shown after the
        // failure prefix and the screen stays open.
        if (TextUtils.isEmpty(error)) {
            ToastUtils.showShortToast(mContext, "删除成功");
            finish();
            return;
        }
        ToastUtils.showShortToast(mContext, "删除失败 : " + error);
    }

    /**
     * 是否能显示储值卡
     *
     * @param can Boolean
     * @param contacts 联系人
     * @param balance double
     */
    @Override
    public void showCardPrompt(boolean can, Contacts contacts, Double balance) {
        Intrinsics.checkParameterIsNotNull(contacts, "contacts");
        // When can is true, stored-card management opens, with a null balance passed as 0.0.
        if (can) {
            StoredCardManagerActivity.launch((Context) this, contacts, balance != null
                    ? balance.doubleValue() : 0.0D);
        } else {
            // Otherwise an alert says a discount rule is needed; confirming it opens the discount
            // setup only for users who are not clerks.
            DialogUtils.showAlertDialogWithListener((Context) this, "温馨提示", "储值卡充值前必须由店主设置储值卡折扣规则", (DialogInterface.OnClickListener) (new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (!RolePermissions.isClerk()) {
                        StoredCardDiscountActivity.start((Context) ContactsDetailActivity.this);
                    }
                }
            }));
        }
    }

    /**
     * Shows the balance from the presenter's calcBalance with two decimals.
     */
    @Override
    public void showValueCard(double balance) {
        ((TextView) findViewCached(R.id.valueCardTv)).setText(NumberUtils.formatTwoDecimals(balance));
    }

    /**
     * Looks each id up once and keeps the view. A null from findViewById is stored too, but it
     * reads as absent, so that id is searched again on the next call.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
