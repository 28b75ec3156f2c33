/*
 * Sets up process-wide services when the app process starts: crash reporting, the shared image
 * loader and its default display options, and Joda time data. It then starts a background load of
 * the installed-app list. The instance is kept in a static field for getInstance, which returns
 * null until onCreate has run. The app list is written from a background thread and read through
 * getInstalledApps, so callers must handle null until that load finishes.
 */
package com.larvalabs.myapps;

import android.app.Application;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.larvalabs.myapps.model.AppInfo;
import com.larvalabs.myapps.util.AppUtil;
import com.larvalabs.myapps.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

public class AppChatApplication extends Application {

    private static AppChatApplication singleton;
    /**
     * Marked volatile so the list written on the AsyncTask worker thread becomes visible to
     * readers on other threads without locking.
     */
    private volatile List<AppInfo> mAllApps;

    public static AppChatApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;

        Crashlytics.start(this);

        // While an image loads the launcher icon is shown; images are cached in memory and on disk
        // and decoded at a power-of-two sample size to save memory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .threadPoolSize(3)
                .build();

        // The image loader singleton must be initialised before any other code asks it to display
        // an image.
        ImageLoader.getInstance().init(config);

        JodaTimeAndroid.init(this);

        // Started last so the other services are ready first; onCreate returns without waiting for
        // the list.
        getUserInstalledApps();
    }

    /**
     * Returns the installed apps loaded in the background, or null if loading has not finished yet.
     */
    public List<AppInfo> getInstalledApps() {
        Util.log("ALLAPPS - Get installed apps. Null? " + (mAllApps == null));
        return mAllApps;
    }

    private void getUserInstalledApps() {
        // There is no onPostExecute, so nothing is told when the value lands; readers pick it up
        // on their next getInstalledApps call.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                mAllApps = AppUtil.getAllApps(getApplicationContext());
                Util.log("ALLAPPS - Value has been set.");
                return null;
            }
        }.execute();
    }
}
