package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.myapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Starts the app the way its users do, under Robolectric, its host here: the stand-ins from
 * stubs/, then AppChatApplication on a Phone and the manifest's launcher activity against them,
 * with the service that it starts. It prints each screen that opens (the activity and the texts it shows) and, as the user, opens
 * the chat rooms from the login screen. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity dispatch = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
        ShadowActivity.IntentForResult login = shadowOf(dispatch).getNextStartedActivityForResult();
        Activity loginScreen = start(login.intent, "Session opened for user");
        loginScreen.findViewById(R.id.chatRoomsButton).performClick();
        shadowOf(dispatch).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), null);
        start(shadowOf(dispatch).getNextStartedActivityForResult().intent, " people, ");
    }

    /**
     * Starts the activity that the intent names, waits until it shows the given text (if any), and
     * prints the screen.
     */
    public static Activity start(Intent intent, String text) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        waitUntil(() -> text == null || texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)));
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String t : texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + t);
        }
        return activity;
    }

    /**
     * Runs the main looper, as the phone does, until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the shown text views under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
