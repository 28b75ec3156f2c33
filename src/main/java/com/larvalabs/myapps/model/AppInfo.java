package com.larvalabs.myapps.model;

import android.graphics.Bitmap;

/**
 * An app installed on the phone: its package name, label and icon.
 */
public class AppInfo {

    private final String packageName;
    private final String appName;
    private final Bitmap icon;

    public AppInfo(String packageName, String appName, Bitmap icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
