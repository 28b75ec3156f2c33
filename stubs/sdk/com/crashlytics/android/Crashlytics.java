package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: it starts nothing
 * and reports nothing.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
