/*
 * Shows a number wrapped in optional header and tail strings, with a chosen number of decimals and
 * thousands separators, and hides itself when the role lacks a permission. setText strips the
 * header, tail and commas, parses the rest, formats it by valueType and keepNumber, then wraps it
 * again. Text that does not parse is shown as passed. getText undoes the wrapping, and the setters
 * take effect only at the next setText.
 */
package com.melvaren.app.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.jinchuhuo.R;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.RolePermissions;
import com.melvaren.useragent.listener.RoleChangeListener;

import java.text.DecimalFormat;

/**
 * 数值类型（金额、折扣）展示控件
 */
public class UnitTextView extends TextView implements RoleChangeListener {

    /**
     * 该View展示的数值的type：-1 自适应（默认），0 按保留位数显示，1 取整显示
     */
    private int valueType = -1;

    /**
     * 权限代码
     */
    int permissionCode = 0;
    /**
     * 头字符
     */
    protected String headerCharacter = "";
    /**
     * 尾字符
     */
    protected String tailCharacter = "";

    /**
     * 保留小数位数
     */
    protected int keepNumber = 2;

    // 是否设置逗号
    private boolean allowComma = true;


    public UnitTextView(Context context) {
        this(context, null);
    }

    public UnitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray;
        if (attrs != null) {
            // Attributes are read only for XML inflation. A missing string attribute yields null,
            // which is turned into "" below.
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.UnitTextView);

            keepNumber = typedArray.getInt(R.styleable.UnitTextView_keepNumber, 2);
            headerCharacter = typedArray.getString(R.styleable.UnitTextView_headerCharacter);
            tailCharacter = typedArray.getString(R.styleable.UnitTextView_tailCharacter);
            typedArray.recycle();
        }

        if (TextUtils.isEmpty(headerCharacter)) {
            headerCharacter = "";
        }
        if (TextUtils.isEmpty(tailCharacter)) {
            tailCharacter = "";
        }
        if (keepNumber < 0) {
            keepNumber = 2;
        }
    }

    /**
     * 此方法的返回值不能直接传给setText()方法，因为会丢掉了头尾字符
     */
    @Override
    public CharSequence getText() {
        return removeThousandsSeparator(super.getText().toString().trim().replace(headerCharacter, "")
                .replace(tailCharacter, ""));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Normalizes again because the setters accept null or a negative count.
        if (TextUtils.isEmpty(headerCharacter)) {
            headerCharacter = "";
        }
        if (TextUtils.isEmpty(tailCharacter)) {
            tailCharacter = "";
        }
        if (keepNumber < 0) {
            keepNumber = 2;
        }
        double data;

        if (TextUtils.isEmpty(text)) {
            super.setText("", type);
        } else {
            String scource = text.toString();
            scource = scource.trim();
            try {
                // Removing the header, tail and commas lets already formatted text parse again.
                data = Double.parseDouble(removeThousandsSeparator(scource.
                        replace(headerCharacter, "")
                        .replace(tailCharacter, "")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                super.setText(text, type);
                return;
            }
            // 数据格式化
            String mCurrentTxt;
            switch (valueType) {
                case 0:
                    mCurrentTxt = formatNumber(data, keepNumber);
                    break;
                case 1:
                    // Truncates toward zero, so 12.9 shows "12".
                    mCurrentTxt = String.valueOf((int) data);
                    break;
                default:
                    // With 12.004, 1200 % 100 = 0 and it shows "12". With 12.5, 1250 % 100 = 50
                    // and it shows "12.50" when keepNumber is 2.
                    if ((int) (data * 100) % 100 == 0) {
                        mCurrentTxt = String.valueOf((int) data);
                    } else {
                        mCurrentTxt = formatNumber(data, keepNumber);
                    }
            }
            if (allowComma) {
                mCurrentTxt = addThousandsSeparator(mCurrentTxt);
            }
            mCurrentTxt = headerCharacter + mCurrentTxt + tailCharacter;
            super.setText(mCurrentTxt, type);
        }
    }


    /**
     * 格式化数据，保留位数
     *
     * @param num          需要格式化的数字
     * @param keepPointNum 要保留的位数
     * @return 格式化后的数据（字符串）
     */
    private String formatNumber(double num, int keepPointNum) {
        StringBuilder patternBuilder = new StringBuilder();
        patternBuilder.append("0");
        // A count of 0 gives the pattern "0". A count of 3 gives "0.000".
        if (keepPointNum != 0) {
            patternBuilder.append(".");
            for (int i = 0; i < keepPointNum; i++) {
                patternBuilder.append("0");
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat(patternBuilder.toString());
        return decimalFormat.format(num);
    }


    public void setCheckPermission(int Permission) {
        this.permissionCode = Permission;
        RolePermissions.addRoleListener(this);
        // Applies the check at once for the current role.
        onRoleChanged(null);
    }

    @Override
    public void onRoleChanged(Role role) {

        // The role argument is not read. post runs the permission check on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (RolePermissions.hasPermission(permissionCode)) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public void setHeaderCharacter(String headerCharacter) {
        this.headerCharacter = headerCharacter;
    }

    public void setKeepNumber(int keepNumber) {
        this.keepNumber = keepNumber;
    }

    public void setTailCharacter(String tailCharacter) {
        this.tailCharacter = tailCharacter;
    }

    public void setmIsAllowComma(boolean allowComma) {
        this.allowComma = allowComma;
    }

    private static String removeThousandsSeparator(String number) {
        return number.replace(",", "");
    }

    /**
     * "1234567.5" becomes "1,234,567.5"; the sign and the decimals are kept.
     */
    private static String addThousandsSeparator(String number) {
        // For "-1234567.5", start 1 and end 8 leave "1234567" to group.
        int start = number.startsWith("-") ? 1 : 0;
        int end = number.indexOf('.') < 0 ? number.length() : number.indexOf('.');
        StringBuilder builder = new StringBuilder(number.substring(start, end));
        // Inserting from the right keeps lower indices valid. Commas go at 4 and then at 1, giving
        // "1,234,567", and stopping before index 0 avoids a leading comma.
        for (int i = builder.length() - 3; i > 0; i -= 3) {
            builder.insert(i, ',');
        }
        return number.substring(0, start) + builder + number.substring(end);
    }
}
