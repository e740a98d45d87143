package com.melvaren.app.ui.log.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.melvaren.app.dialog.AvatarUtils
import com.melvaren.app.dialog.DateUtils
import com.melvaren.app.resources.generated.AppResources
import com.melvaren.app.widget.PinnedSectionListView
import com.melvaren.lib.modcore.model.MMRLog
import java.util.Calendar

class LogAdapter(private val context: Context, logList: List<MMRLog>) : BaseAdapter(), PinnedSectionListView.PinnedSection {

    private val viewTypeLog: Int
    private val viewTypeDate: Int

    private val inflater: LayoutInflater

    private val dataList: ArrayList<Any>

    override fun isItemViewTypePinned(viewType: Int): Boolean {
        // Only date rows are pinned, so the current day's header stays at the top while its logs
        // scroll under it.
        return viewType == viewTypeDate
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItem(position: Int): Any {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item is MMRLog) viewTypeLog else viewTypeDate
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewType = getItemViewType(position)
        return if (viewType == viewTypeLog) bindLogView(position, convertView, parent) else bindDateView(position, convertView, parent)
    }

    /**
     * 利用 convertView 绑定日志记录条目视图
     *
     * @param position    当前位置
     * @param convertView view 缓存区
     * @param parent      view 的 parent
     * @return 日志记录条目视图
     */
    private fun bindLogView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val viewHolder: ViewHolder

        if (view == null) {
            view = inflater.inflate(AppResources.layout.item_log, parent, false)

            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            // The view is reused only for rows of the same type, so the tag is always the holder
            // set in this method.
            viewHolder = view.tag as ViewHolder
        }

        val log = dataList[position] as MMRLog
        val holder = viewHolder.itemView

        val avatarUrl = log.bookMember.avatarUrl
        // With an empty avatar URL the icon is reset to the default avatar, so a recycled row does
        // not keep the previous member's image.
        val logIv = holder.findViewById<View>(AppResources.id.operatorIconIv) as RoundedImageView
        if (!TextUtils.isEmpty(avatarUrl)) {
            val imageRes = AvatarUtils.getAvatarResource(holder.context, avatarUrl)
            logIv.setImageResource(imageRes)
        } else {
            logIv.setImageResource(AppResources.drawable.avatar_default)
        }

        val logDesc = holder.findViewById<View>(AppResources.id.logDescTv) as TextView
        logDesc.text = "${log.desc}   操作人 : ${log.bookMember.displayName}"
        val logTime = holder.findViewById<View>(AppResources.id.logTimeTv) as TextView
        logTime.text = DateUtils.formatTimestampWithPattern(log.time, "yyyy-MM-dd HH:mm:ss")


        // 这里 position < count - 1 是为了判断是否为最后一个日志, 最后一个日志不需要分隔线
        // 这里的 item(position + 1) 是为了判断是否在同一天内
        if (position < count - 1 && getItem(position + 1) is MMRLog) {
            val logDividerLineView = holder.findViewById<View>(AppResources.id.logDividerView) as View
            logDividerLineView.visibility = View.VISIBLE
        } else {
            val logDividerLineView = holder.findViewById<View>(AppResources.id.logDividerView) as View
            logDividerLineView.visibility = View.GONE
        }

        return view
    }

    /**
     * 利用 view 绑定日期分隔条目视图
     *
     * @param position    当前位置
     * @param convertView view缓存区
     * @param parent      view 的 parent
     * @return 日期分隔条目视图
     */
    private fun bindDateView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        val viewHolder: ViewHolder

        if (view == null) {
            view = inflater.inflate(AppResources.layout.item_log_date, parent, false)

            viewHolder = ViewHolder(view)

            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }

        val time = dataList[position] as Long
        val holder = viewHolder.itemView

        val logTimeTv = holder.findViewById<View>(AppResources.id.logDateTv) as TextView
        // The header value is in seconds, so narrowing it to Int holds only while it fits in 32
        // bits.
        logTimeTv.text = DateUtils.formatTimestampWithPattern(time.toInt(), "yyyy-MM-dd")

        return view
    }

    class ViewHolder(val itemView: View)

    init {

        viewTypeLog = 0
        viewTypeDate = 1
        inflater = LayoutInflater.from(context)

        dataList = ArrayList<Any>()

        val calendar = Calendar.getInstance()

        val len = logList.size
        var i = 0
        var pre = -1
        while (i < len) {
            val log = logList[i]

            // log.time is taken as seconds and scaled to milliseconds; 1700000000 becomes
            // 1700000000000 ms.
            calendar.timeInMillis = log.time * 1000L

            val thisDayCalendar = DateUtils.setEndOfDay(calendar)
            // The year and day of year are compared, so each calendar day gets its own header.
            // The logs must already be sorted by day, or the same date gets repeated headers.
            val timeBean = thisDayCalendar.get(Calendar.YEAR) * 1000 + thisDayCalendar.get(Calendar.DAY_OF_YEAR)

            // pre starts at -1, which no day key can equal, so the first log always gets a
            // header.
            if (pre == -1 || pre != timeBean) {
                // A header is stored as a Long of seconds at the end of that day, while logs are
                // MMRLog, and getItemViewType tells them apart by type. An empty logList gives an
                // empty dataList.
                dataList.add(thisDayCalendar.timeInMillis / 1000)
                pre = timeBean
            }

            dataList.add(log)

            i += 1
        }
    }

}
