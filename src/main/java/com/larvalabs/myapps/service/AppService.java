/*
 * Keeps a ScreenshotObserver registered on the external images URI for the service's lifetime and
 * unregisters it on destroy; onBind returns null, so the service cannot be bound.
 */
package com.larvalabs.myapps.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.larvalabs.myapps.observer.ScreenshotObserver;

/**
 * Runs in the background and has ScreenshotObserver watch the media store's images while it runs.
 */
public class AppService extends Service {

    private ScreenshotObserver screenshotObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenshotObserver = new ScreenshotObserver(this, new Handler());
        // Passing true also reports changes to child URIs such as the images URI plus "/3", which
        // NoticeTest notifies; the Handler belongs to the looper of the thread running onCreate.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(screenshotObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
