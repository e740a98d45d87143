/*
 * Shows the operation logs recorded between two times passed in the launch intent. start() puts a
 * TimeBean in the intent; onCreate sets the layout, titles the screen with the formatted range and
 * hands the range, as Int values, to the presenter's queryLog. showLogs takes the result: for no
 * logs it shows an empty-state frame, and otherwise it hides that frame and gives the
 * pinned-section list a LogAdapter.
 */
package com.melvaren.app.ui.log

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import com.melvaren.app.base.BaseActivity
import com.melvaren.app.bean.TimeBean
import com.melvaren.app.dialog.DateUtils
import com.melvaren.app.resources.generated.AppResources
import com.melvaren.app.ui.log.adapter.LogAdapter
import com.melvaren.app.widget.PinnedSectionListView
import com.melvaren.lib.modcore.model.MMRLog

/**
 * 操作记录列表

 */

class MMRLogListActivity : BaseActivity(), MMRLogPresenter.View {

    /**
     * Read lazily on first use, so a missing extra makes the cast throw only then.
     */
    private val timeBean: TimeBean by lazy { intent.getParcelableExtra<Parcelable>("extra.timeBean") as TimeBean }

    private var presenter: MMRLogPresenter? = null

    /**
     * Each non-empty call builds a new adapter, replacing what the list showed before.
     */
    override fun showLogs(logList: kotlin.collections.List<MMRLog>) {
        if (logList.isEmpty()) {
            val logEmptyFl = findViewById<View>(AppResources.id.logEmptyFl) as FrameLayout
            logEmptyFl?.visibility = View.VISIBLE
        } else {
            val logEmptyFl = findViewById<View>(AppResources.id.logEmptyFl) as FrameLayout
            logEmptyFl?.visibility = View.GONE

            val logAdapter = LogAdapter(mContext, logList)
            val logLv = findViewById<View>(AppResources.id.logLv) as PinnedSectionListView
            logLv.setAdapter(logAdapter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.activity_log_list)
        findWidget()
        initWidget()
        presenter?.queryLog(timeBean.beginTime.toInt(), timeBean.endTime.toInt())
    }

    override fun initWidget() {
        super.initWidget()
        val time = "${DateUtils.formatDate(timeBean.beginTime.toInt())} 至 ${DateUtils.formatDate(timeBean.endTime.toInt())}"
        mTitleTv.text = time

    }

    companion object {

        /**
         * The extra key must match the one timeBean reads.
         */
        fun start(context: Context, timeBean: TimeBean) {
            val intent = Intent(context, MMRLogListActivity::class.java)
            intent.putExtra("extra.timeBean", timeBean)
            context.startActivity(intent)
        }
    }
}
