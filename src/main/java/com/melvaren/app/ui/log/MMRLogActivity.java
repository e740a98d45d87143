package com.melvaren.app.ui.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.TimeBean;
import com.melvaren.app.dialog.DateUtils;
import com.melvaren.app.jinchuhuo.R;

import java.util.Calendar;

/**
 * 操作记录: picks the time range whose records MMRLogListActivity lists.
 */
public class MMRLogActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, MMRLogActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mmr_log);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("操作记录");
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.mmr_log_today_ll).setOnClickListener(this);
        findViewById(R.id.mmr_log_week_ll).setOnClickListener(this);
        findViewById(R.id.mmr_log_month_ll).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int begin;
        int id = v.getId();
        if (id == R.id.mmr_log_today_ll) {
            begin = DateUtils.getDayStartSeconds(now);
        } else if (id == R.id.mmr_log_week_ll) {
            begin = DateUtils.getWeekStartSeconds();
        } else {
            begin = (int) (DateUtils.getStartOfMonthMillis(Calendar.getInstance()) / 1000);
        }
        MMRLogListActivity.Companion.start(mContext, new TimeBean(begin, DateUtils.getDayEndSeconds(now)));
    }
}
