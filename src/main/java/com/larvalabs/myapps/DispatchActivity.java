/*
 * Entry screen that starts the background service and then routes the user. runDispatch sends a
 * user with a stored access token to the chat room list and anyone else to the login screen, both
 * opened for a result. onActivityResult reruns the dispatch when either child returns RESULT_OK,
 * so a successful login leads on to the room list. Any other result finishes this activity.
 */
package com.larvalabs.myapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.activity.LoginActivity;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.service.AppService;
import com.larvalabs.myapps.util.Util;

public class DispatchActivity extends Activity {
    /**
     * Request codes let onActivityResult tell the login screen's result apart from the room
     * list's.
     */
    private static final int LOGIN_REQUEST = 0;
    private static final int TARGET_REQUEST = 1;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, AppService.class);
        startService(intent);

        runDispatch();
    }


    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The child's result code becomes this activity's own result before the branch decides
        // whether to finish.
        setResult(resultCode);
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK) {
            runDispatch();
        } else if (requestCode == TARGET_REQUEST && resultCode == Activity.RESULT_OK) {
            runDispatch();
        } else {
            finish();
        }
    }


    private void runDispatch() {
        if (ServerUtil.hasAccessToken(this)) {
            Util.log("Login dispatch user logged in");
            String accessToken = ServerUtil.getAccessToken(this);
            String username = ServerUtil.getUsername(this);
            // Push registration is repeated on every dispatch for a signed-in user.
            LoginActivity.registerForPushMessages(this);
            ChatRoomsActivity.startActivity(this, username, accessToken, TARGET_REQUEST);
        } else {
            Util.log("Login dispatch user not logged in");
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(loginIntent, LOGIN_REQUEST);
        }
    }

}
