package com.larvalabs.myapps.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.larvalabs.myapps.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the apps installed on the phone; a chat room id is an app's package name.
 */
public class AppUtil {

    /**
     * The user-installed apps; system apps are left out.
     */
    public static List<AppInfo> getAllApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(toAppInfo(packageManager, applicationInfo));
            }
        }
        return apps;
    }

    /**
     * Null when the package is not installed.
     */
    public static AppInfo getAppInfoForPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return toAppInfo(packageManager, packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The process name of the app in front, which may carry a ":name" suffix; null when none is in
     * front.
     */
    public static String getCurrentApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * The package name that a room id stands for: "com.example.app:remote" gives "com.example.app".
     */
    public static String cleanAppPackageName(String roomId) {
        int processSuffix = roomId.indexOf(':');
        return processSuffix < 0 ? roomId : roomId.substring(0, processSuffix);
    }

    public static void launchApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    private static AppInfo toAppInfo(PackageManager packageManager, ApplicationInfo applicationInfo) {
        Drawable drawable = packageManager.getApplicationIcon(applicationInfo);
        Bitmap icon = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(new Canvas(icon));
        return new AppInfo(applicationInfo.packageName, packageManager.getApplicationLabel(applicationInfo).toString(), icon);
    }
}
