/*
 * Opens or reuses a server user session and lets the user keep or change their username. With no
 * stored access token it asks the server for a new anonymous user; otherwise it reads the stored
 * username and token. Once a session exists, the username field is revealed and filled. The button
 * validates the typed name and, if it differs, renames the user on the server first. It then
 * stores the credentials and finishes with RESULT_OK. registerForPushMessages separately registers
 * the device with ZeroPush and sends the resulting push id, with the stored credentials, to the
 * chat server.
 */
package com.larvalabs.myapps.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.util.Util;
import com.zeropush.sdk.ZeroPush;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("ConstantConditions")
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText mUsernameEditText;
    private Button mOpenChatRoomsButton;
    private TextView mTitleTextView;
    private String mUsername;
    private String mAccessToken;

    // this will get initialized after the first
    // device registration call is made
    private static ZeroPush zeroPush;

    /**
     * context is cast to Activity, so it must be one. Both registrations are asynchronous and
     * report only through log lines.
     */
    public static void registerForPushMessages(Context context) {
        zeroPush = new ZeroPush("YOUR_ZEROPUSH_TOKEN", "YOUR_GCM_SENDER_ID", (Activity)context);
        zeroPush.registerForRemoteNotifications(new ZeroPush.RegistrationListener() {
            @Override
            public void registrationSuccessful(String pushId) {
                Util.log("Registered with GCM with pushId "+pushId);
                // The username and token are read from ServerUtil when the push id arrives, not
                // when this method is called.
                ServerUtil.getAppChatService().registerUser(
                        ServerUtil.getUsername(context), ServerUtil.getAccessToken(context), pushId, new Callback<Response>() {
                    @Override
                    public void success(Response s, Response response) {
                        Util.log("Successfully registered for push messages.");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Util.log("Failed to register with app chat server for push messages: "+error);
                    }
                });
            }

            @Override
            public void registrationFailed() {
                Util.log("Failed to register with GCM service.");
            }
        });
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.chatRoomsButton) {
            String currentUsername = mUsernameEditText.getText().toString();

            // An invalid name only sets an error on the field.
            if (isValidUsername(currentUsername)) {
                // A changed name goes through the server first; an unchanged one is stored and the
                // activity closes directly.
                if (hasNewUsername(currentUsername)) {
                    setNewUsername(currentUsername);
                } else {
                    openChatRooms();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initWidgets();

        // No stored token means a new anonymous user is requested; otherwise the stored session is
        // reused without a network call.
        if (!ServerUtil.hasAccessToken(this)) {
            openNewAnonUserSession();
        } else {
            mUsername = ServerUtil.getUsername(this);
            mAccessToken = ServerUtil.getAccessToken(this);
            onAnonUserAvailable();
            invalidateUsername();
        }
    }

    private void initWidgets() {
        mTitleTextView = (TextView) findViewById(R.id.title);
        // The field stays hidden and the title shows a wait message until a session exists.
        mTitleTextView.setText("Opening user session, please wait.");
        mOpenChatRoomsButton = (Button) findViewById(R.id.chatRoomsButton);
        mOpenChatRoomsButton.setOnClickListener(this);
        mOpenChatRoomsButton.setVisibility(View.VISIBLE);

        mUsernameEditText = (EditText) findViewById(R.id.nicknameEditText);
        mUsernameEditText.setVisibility(View.INVISIBLE);
    }

    private boolean isValidUsername(String username) {
        boolean valid = false;

        if (username.length() == 0) {
            mUsernameEditText.setError("Username is required!");
        } else {
            // Any character outside lowercase a-z and 0-9 fails the match. For example, "bob1"
            // passes, while "Bob" fails on 'B' and "bob_1" fails on '_'.
            Pattern p = Pattern.compile("[^a-z0-9]");
            Matcher m = p.matcher(username);

            boolean found = m.find();
            if (found) {
                mUsernameEditText.setError("Username can only contain a-z, 0-9 characters and no spaces.");
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void openNewAnonUserSession() {
        // On success the session fields are filled and the inputs shown. On failure the error text
        // goes to the title and the username field stays hidden.
        ServerUtil.getAppChatService().newAnonUser(new Callback<JsonUser>() {

            @Override
            public void success(JsonUser response, Response response2) {
                Util.log("New user created on server.");
                mUsername = response.username;
                mAccessToken = response.accessToken;
                onAnonUserAvailable();
                invalidateUsername();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Util.log("Failed to create new user on server.");
                mTitleTextView.setText("Failed to open user session: " + retrofitError.getMessage());
            }
        });
    }

    private void onAnonUserAvailable() {
        mTitleTextView.setText("Session opened for user");
        mUsernameEditText.setVisibility(View.VISIBLE);
        mOpenChatRoomsButton.setVisibility(View.VISIBLE);
    }

    private void invalidateUsername() {
        mUsernameEditText.setText(mUsername);
    }

    private boolean hasNewUsername(String currentUsername) {
        // True only when a session username exists and differs from the text. For example, stored
        // "anon7" with typed "bob" gives true.
        return mUsername != null && !mUsername.equals(currentUsername);
    }

    private void setNewUsername(final String currentUsername) {
        // Without an open session the rename is silently skipped.
        if ((mAccessToken == null) || (mUsername == null)) {
            return;
        }

        Util.log("Changing username from " + mUsername + " to " + currentUsername);

        ServerUtil.getAppChatService().chooseUsername(mUsername, currentUsername, mAccessToken, new Callback<JsonUser>() {

            @Override
            public void success(JsonUser response, Response response2) {
                Util.log("Successfully changed username from " + mUsername + " to " + currentUsername);

                // Stores the user returned by the server. mUsername is then updated so that
                // openChatRooms persists the new name rather than the old one.
                ServerUtil.storeUsername(LoginActivity.this, response);

                mUsername = currentUsername;
                openChatRooms();
            }

            @Override
            public void failure(RetrofitError error) {
                // network errors carry no response
                if (error.getResponse() != null && error.getResponse().getStatus() == 409) {
                    // Status 409 is reported as the name being taken; any other failure shows the
                    // error's own message.
                    Toast.makeText(getApplicationContext(), "Username already taken", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void openChatRooms() {
        // Credentials are stored before finishing, so a caller reading ServerUtil sees the current
        // values; RESULT_OK tells it the login step completed.
        ServerUtil.storeUsername(this, mUsername);
        ServerUtil.storeAccessToken(this, mAccessToken);

        setResult(RESULT_OK);
        finish();
    }
}
