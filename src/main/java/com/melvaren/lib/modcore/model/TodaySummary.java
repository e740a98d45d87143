package com.melvaren.lib.modcore.model;

/**
 * 今日汇总
 */
public class TodaySummary {

    public TodaySummary() {
    }
}
