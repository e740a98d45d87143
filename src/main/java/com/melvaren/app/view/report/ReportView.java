/*
 * View contract for a shift report with its member and owner id, today's summary and a cash total.
 */
package com.melvaren.app.view.report;

import android.support.annotation.Nullable;

import com.melvaren.app.callback.BaseView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.ShiftReport;
import com.melvaren.lib.modcore.model.TodaySummary;

public interface ReportView extends BaseView {

    void showShiftReport(ShiftReport shiftReport, BookMember bookMember, int shopOwnerId);

    /**
     * Implementations must accept a null summary.
     */
    void showTodaySummary(@Nullable TodaySummary todaySummary);

    void setCashTotal(boolean isLoading, double deposit);

}
