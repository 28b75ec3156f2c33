package com.larvalabs.myapps;

import static launch.Launcher.waitUntil;

import android.app.Application;

import com.google.gson.Gson;
import com.larvalabs.myapps.activity.LoginActivity;
import com.larvalabs.myapps.model.AppInfo;
import com.larvalabs.myapps.model.JsonAppInfo;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.util.AppUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import launch.Phone;
import standin.StandIns;

/**
 * The app on a Phone against the stand-ins, with what the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public abstract class AppCase {

    protected Application app;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in through LoginActivity as the new anonymous user that the server gives.
     */
    protected JsonUser signIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The button is clicked only once the nickname field shows, which is the point where the
        // test treats the login screen as ready.
        waitUntil(() -> login.findViewById(R.id.nicknameEditText).isShown());
        login.findViewById(R.id.chatRoomsButton).performClick();
        // The user is rebuilt from the username and access token that ServerUtil stored for the
        // app after the click.
        JsonUser user = new JsonUser(ServerUtil.getUsername(app), true);
        user.accessToken = ServerUtil.getAccessToken(app);
        return user;
    }

    /**
     * A user that another phone made on the chat server.
     */
    protected static JsonUser otherUser() throws IOException {
        // The request body is empty; the server's JSON reply is read as the new user with its
        // token.
        return new Gson().fromJson(call("/application/newAnonUser", ""), JsonUser.class);
    }

    /**
     * Posts from another phone, as that user, in the room of an app that it has too.
     */
    protected void post(JsonUser user, String room, String text) throws IOException {
        AppInfo appInfo = AppUtil.getAppInfoForPackage(app, room);
        String credentials = "?username=" + user.username + "&accessToken=" + user.accessToken + "&packageName=" + room;
        // The room is joined before posting, and named after the app's label when this phone has
        // the package installed, otherwise after the room id itself: "com.example.notes" gives
        // "Notes", while "room.test1" stays "room.test1".
        call("/application/joinRooms" + credentials, new Gson().toJson(new JsonAppInfo[]{new JsonAppInfo(appInfo == null ? room : appInfo.getAppName(), room)}));
        // The text is URL-encoded, so "two words" travels as "two+words".
        call("/application/postMessage" + credentials + "&messageText=" + URLEncoder.encode(text, "UTF-8"), "");
    }

    /**
     * Every call is a POST, with its body written even when empty; HttpURLConnection's
     * getInputStream throws an IOException on an error status, so a rejected request fails the
     * test.
     */
    protected static String call(String pathAndQuery, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandIns.chat.url() + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
