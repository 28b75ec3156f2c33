/*
 * Writes debug logs under one tag and formats moments for display through the Joda Android
 * DateUtils.
 */
package com.larvalabs.myapps.util;

import android.content.Context;
import android.util.Log;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;

public class Util {

    private static final String TAG = "AppChat";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The time for a moment of today, else its date.
     */
    public static CharSequence formatSmartDate(Context context, DateTime dateTime) {
        // A moment from earlier today shows only its time; one from yesterday shows its date with
        // an abbreviated month.
        if (DateUtils.isToday(dateTime)) {
            return DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_TIME);
        }
        return DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
