/*
 * Stores the start time and member id of a work session in the app's private "useragent.pre"
 * preferences and reads them back. saveWorkSession writes both values in one edit.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.content.SharedPreferences;

public class WorkPreferences {

    static int getWorkBeginTime(Context context) {
        // Returns 0 if no session has been saved.
        return getPrefs(context).getInt("workBeginTime", 0);
    }

    static boolean isWorkMember(Context context, String memberId) {
        // Returns false for a null memberId, because String.equals(null) is false.
        return getPrefs(context).getString("workMemberId", "").equals(memberId);
    }


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("useragent.pre", Context.MODE_PRIVATE);
    }

    static void saveWorkSession(Context context, String memberId) {
        // Seconds since the Unix epoch, cast to int to fit the stored value.
        int now = (int)(System.currentTimeMillis() / 1000);
        getPrefs(context).edit()
                .putInt("workBeginTime", now)
                .putString("workMemberId", memberId)
                .apply();
    }
}
