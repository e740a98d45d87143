/*
 * A single callback that delivers member report rows with separately passed in and sell totals.
 */
package com.melvaren.app.callback;

import com.melvaren.lib.modcore.model.BookMemberReport;

/**
 * 成员报表接口调用
 */

public interface MemberReportView extends BaseView {
    void showMemberReport(BookMemberReport[] reports, double inTotal, double sellTotal);
}
