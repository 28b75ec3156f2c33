/*
 * Installs three user apps into Robolectric's package manager and only then runs the app's own
 * onCreate, so any code that lists installed apps or resolves launch intents finds them from the
 * start. Each app gets a package with a label and a MainActivity that answers MAIN with the
 * LAUNCHER category.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.larvalabs.myapps.AppChatApplication;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The phone's part, for the launcher and the tests: a few user apps, each with a launcher
 * activity, are installed before the app itself starts.
 */
public class Phone extends AppChatApplication {

    /**
     * Each entry is {package name, label}; the tests rely on "com.example.notes" being labelled
     * "Notes".
     */
    public static final String[][] APPS = {{"com.example.notes", "Notes"}, {"com.example.weather", "Weather"}, {"com.example.camera", "Camera"}};

    @Override
    public void onCreate() {
        ShadowPackageManager packageManager = shadowOf(getPackageManager());
        for (String[] app : APPS) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = app[0];
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = app[0];
            packageInfo.applicationInfo.nonLocalizedLabel = app[1];
            packageManager.installPackage(packageInfo);
            // Without this activity and its MAIN/LAUNCHER filter, getLaunchIntentForPackage would
            // find no launch intent for the package.
            ComponentName launcher = new ComponentName(app[0], app[0] + ".MainActivity");
            packageManager.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(launcher, filter);
        }
        // Comes last so that the app's own start-up already sees the installed packages.
        super.onCreate();
    }
}
