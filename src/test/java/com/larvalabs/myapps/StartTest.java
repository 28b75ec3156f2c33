/*
 * Robolectric tests of start-up and sign-in against the chat server in StandIns.chat.
 * DispatchActivity starts AppService, then opens LoginActivity for a result when no token is
 * stored, else ChatRoomsActivity. LoginActivity opens an anonymous session, stores it only on
 * going to the rooms, shows a failed session, and checks a name before the server renames it.
 */
package com.larvalabs.myapps;

import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.activity.LoginActivity;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.service.AppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

public class StartTest extends AppCase {

    @Test
    public void withoutTokenLogsInThenOpensRooms() throws Exception {
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No token is stored yet, so the dispatcher asks for a login first.
        ShadowActivity.IntentForResult login = shadowOf(dispatch).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        signIn();
        // signIn has stored a session, and RESULT_OK makes the dispatcher go on to the rooms.
        shadowOf(dispatch).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(ChatRoomsActivity.class.getName(), shadowOf(dispatch).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withTokenRegistersPushAndOpensRooms() throws Exception {
        JsonUser user = signIn();
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        assertEquals(ChatRoomsActivity.class.getName(), shadowOf(dispatch).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Push registration reaches the server's userRegistered call, which sets pushRegId, so the
        // test waits for that.
        waitUntil(() -> StandIns.chat.users.get(user.username).pushRegId != null);
    }

    @Test
    public void anonymousSessionIsStoredWhenRoomsOpen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView title = login.findViewById(R.id.title);
        EditText name = login.findViewById(R.id.nicknameEditText);
        // The name field shows once the anonymous session is open; it holds the name the server
        // made, as checked below.
        waitUntil(() -> name.isShown());
        assertEquals("Session opened for user", title.getText().toString());
        assertTrue(StandIns.chat.users.containsKey(name.getText().toString()));
        assertNull(ServerUtil.getAccessToken(app));

        // Clicking with the name unchanged stores the username and the server's token at once,
        // sets RESULT_OK and finishes.
        login.findViewById(R.id.chatRoomsButton).performClick();
        assertEquals(name.getText().toString(), ServerUtil.getUsername(app));
        assertEquals(StandIns.chat.users.get(name.getText().toString()).accessToken, ServerUtil.getAccessToken(app));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failedSessionIsShown() throws Exception {
        // Clearing the static appChatService field and pointing appchat.server at port 1 on
        // localhost makes the session call fail.
        ReflectionHelpers.setStaticField(ServerUtil.class, "appChatService", null);
        System.setProperty("appchat.server", "http://localhost:1");
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            TextView title = login.findViewById(R.id.title);
            waitUntil(() -> title.getText().toString().startsWith("Failed to open user session: "));
            assertFalse(login.findViewById(R.id.nicknameEditText).isShown());
        } finally {
            // Cleared again and pointed back at the chat server so that later tests reach it.
            ReflectionHelpers.setStaticField(ServerUtil.class, "appChatService", null);
            System.setProperty("appchat.server", StandIns.chat.url());
        }
    }

    @Test
    public void namesAreCheckedThenRenamedOnServer() throws Exception {
        JsonUser taken = otherUser();
        JsonUser user = signIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.nicknameEditText);
        Button open = login.findViewById(R.id.chatRoomsButton);

        // Empty and badly formed names are refused on the field itself, with an error set on it.
        name.setText("");
        open.performClick();
        assertEquals("Username is required!", name.getError().toString());
        name.setText("Bob 1");
        open.performClick();
        assertEquals("Username can only contain a-z, 0-9 characters and no spaces.", name.getError().toString());
        name.setText(taken.username);
        open.performClick();
        // The server answers 409 for a name another user holds; the app shows that text in a toast
        // and keeps the stored username.
        waitUntil(() -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(user.username, ServerUtil.getUsername(app));

        // Swaps the first four characters for bob, so a name such as user123 becomes bob123.
        String newName = "bob" + user.username.substring(4);
        name.setText(newName);
        open.performClick();
        waitUntil(login::isFinishing);
        assertEquals(newName, ServerUtil.getUsername(app));
        // The server moves the same user, token and all, under the new name.
        assertEquals(user.accessToken, StandIns.chat.users.get(newName).accessToken);
    }
}
