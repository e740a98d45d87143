/*
 * Shows the details of one stored-card transaction, a CardManifest passed in the intent.
 * initWidget reads the manifest and, when it carries a customer UUID, asks contactPresenter for
 * that contact. showContacts fills every field, but only when exactly one contact comes back. If
 * the manifest is missing, has no customer UUID, or the query returns zero or several contacts,
 * the screen stays blank. manifestType decides the label, the sign and the colour of the amount.
 */
package com.melvaren.app.ui.storedcard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IContactPresenter;
import com.melvaren.app.ui.res.R2;
import com.melvaren.app.callback.ContactsSelectView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CardManifest;
import com.melvaren.lib.modcore.model.Contacts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *
 * 储值卡操作订单条目明细
 *
 */
public class CardManifestDetailActivity extends BaseActivity implements ContactsSelectView {
    //流水类型，包括 储值,消费，退卡
    private TextView typeTv;
    //流水对应客户，包括名称（姓名）以及对应的号码（手机号）
    private TextView customerTv;
    //储值卡流水时间（流水产生时间）
    private TextView timeTv;
    //储值卡流水产生对应的操作人
    private TextView operatorTv;
    //流水金额（充值为正，消费和退卡为负）
    private MoneyTextView amountTv;
    //支付方式
    private TextView payMethodTv;
    //颜色值
    private int fontMainColor;
    private int primaryColor;
    private IContactPresenter contactPresenter;
    private CardManifest cardManifest;
    //时间格式化
    private SimpleDateFormat dateFormat;

    /**
     *启动交易明细界面
     */
    public static void start(Context context, CardManifest cardManifest) {
        Intent intent = new Intent(context, CardManifestDetailActivity.class);
        // The key "cardManifest" must match the one read in initWidget, or the detail screen
        // receives null.
        intent.putExtra("cardManifest", cardManifest);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_card_manifest_detail);
        this.findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        amountTv = (MoneyTextView) findViewById(R2.id.amount_card_manifest_detail_tv);
        typeTv = (TextView) findViewById(R2.id.type_card_manifest_detail_tv);
        customerTv = (TextView) findViewById(R2.id.customer_card_manifest_detail_tv);
        operatorTv = (TextView) findViewById(R2.id.operator_card_manifest_detail_tv);
        payMethodTv = (TextView) findViewById(R2.id.pay_method_card_manifest_detail_tv);
        timeTv = (TextView) findViewById(R2.id.time_card_manifest_detail_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("交易明细");
        Resources res = getResources();
        // Both colours are resolved once here. showContacts uses the primary colour for recharges
        // and the main font colour for everything else.
        fontMainColor = res.getColor(R2.color.font_main);
        primaryColor = res.getColor(R2.color.primary);
        // The locale is fixed, so digits and separators do not depend on the device language.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // This is null when the activity is started without the extra. In that case no query is
        // made and every field stays empty.
        cardManifest = getIntent().getParcelableExtra("cardManifest");
        if (cardManifest != null) {
            String UUID = cardManifest.customUUID;
            if (!TextUtils.isEmpty(UUID)) {
                contactPresenter.queryContact(UUID);
            }
        }
    }

    @Override
    public void showContacts(List<Contacts> contactList) {
        // Any other result size leaves all the views untouched.
        if (contactList != null && contactList.size() == 1) {
            Contacts contacts = contactList.get(0);

            String typeStr;
            // The stored amount is shown as it is only for recharges and negated for the other
            // types. For example, an amount of 50 with type 19 shows -50.
            int manifestType = cardManifest.manifestType;
            //18：充值，19：退卡，其余为消费
            if (18 == manifestType) {
                typeStr = "充值";
                amountTv.setAmount(cardManifest.amount);
                amountTv.setTextColor(primaryColor);
            } else if (19 == manifestType) {
                typeStr = "退卡";
                amountTv.setAmount(-cardManifest.amount);
                amountTv.setTextColor(fontMainColor);
            } else {
                typeStr = "消费";
                amountTv.setAmount(-cardManifest.amount);
                amountTv.setTextColor(fontMainColor);
            }
            typeTv.setText(typeStr);

            // The name and the phone are joined with a slash, for example Zhang/13800000000.
            String customerStr = contacts.getName() + "/" + contacts.getPhone();
            customerTv.setText(customerStr);

            operatorTv.setText(cardManifest.operatorName);

            payMethodTv.setText(cardManifest.payMethod);

            // manifestTimestamp is in seconds. Multiplying by the long literal 1000L keeps the
            // product in long, so 1500000000 becomes 1500000000000 ms without int overflow.
            String timeStr = dateFormat.format(new Date(cardManifest.manifestTimestamp * 1000L));
            timeTv.setText(timeStr);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void showError(String msg) {

    }
}
