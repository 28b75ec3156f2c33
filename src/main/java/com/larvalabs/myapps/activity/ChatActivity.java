/*
 * Shows one app's chat room and lets the user post text, mention authors, like, flag or delete
 * messages. While the screen is started, a Timer posts fetchMessages to the main thread every two
 * seconds and hands each result to the adapter. The first successful fetch installs an insert
 * listener that either scrolls to the newest message or offers a "new messages" bar. If the intent
 * names an upload file, that file is uploaded with a progress bar and posted as an image message
 * when the upload completes. Flag and delete requests wait until their undo snackbar is dismissed.
 */
package com.larvalabs.myapps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.larvalabs.myapps.R;
import com.larvalabs.myapps.adapter.AbstractListAdapter;
import com.larvalabs.myapps.adapter.ChatAdapter;
import com.larvalabs.myapps.model.AppInfo;
import com.larvalabs.myapps.model.JsonChatRoom;
import com.larvalabs.myapps.model.JsonMessage;
import com.larvalabs.myapps.model.JsonUser;
import com.larvalabs.myapps.server.AppChatService;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.util.AppUtil;
import com.larvalabs.myapps.util.Util;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatActivity extends Activity {

    public static final String EXTRA_ROOM_ID = "roomId";
    /**
     * Milliseconds between message polls; the first poll runs as soon as polling starts.
     */
    private static final long POLL_INTERVAL = 2000;
    public static final String EXTRA_UPLOAD_FILENAME = "uploadFilename";

    private RecyclerView list;
    private ChatAdapter adapter;
    private EditText editor;

    private String roomId;

    private AppChatService service;
    private Timer pollTimer;
    private RelativeLayout footer;
    private RelativeLayout uploadContainer;
    private ProgressBar uploadProgressBar;
    private TextView uploadMessageTextView;
    private String uploadFilename;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Undo markers for the flag and delete snackbars: set by the undo action, read when the
     * snackbar is dismissed, and reset to false before each new snackbar and after each request is
     * sent.
     */
    private boolean mUndoFlag = false;
    private boolean mUndoDeleteFlag = false;

    /**
     * Opened for a result so the caller is notified when the user leaves the room.
     */
    public static void startActivity(Activity activity, String roomId, int requestCode) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        // With no room id extra the room for this package itself is opened; otherwise the id is
        // normalised by cleanAppPackageName before it is used for lookup and for every server
        // call.
        if (roomId == null) {
            roomId = "com.larvalabs.myapps";
        } else {
            roomId = AppUtil.cleanAppPackageName(roomId);
        }

        Util.log("Loading chat room for " + roomId);

        // May be null, for example when no app info exists for the package; the header below falls
        // back to the raw room id.
        AppInfo appInfo = AppUtil.getAppInfoForPackage(this, roomId);

        setContentView(R.layout.activity_chat);

        footer = (RelativeLayout) findViewById(R.id.footer);
        list = (RecyclerView) findViewById(R.id.list);

        // reverseLayout is true, so position 0 is drawn at the bottom; newest-first data then
        // reads bottom-up like a chat, and scrolling to 0 shows the latest message.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        list.setLayoutManager(linearLayoutManager);

        adapter = new ChatAdapter(this);
        list.setAdapter(adapter);

        adapter.setOnItemClickListener(new ChatAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(final JsonMessage message) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                // The click handler treats index 0 as mention, 1 as flag and 2 as delete; the
                // delete entry is appended after the resource items only when the message belongs
                // to the signed-in user.
                String[] optionsArray = getResources().getStringArray(R.array.message_items);
                if (message.isMyMessage(ServerUtil.getUsername(ChatActivity.this))) {
                    optionsArray = Arrays.copyOf(optionsArray, optionsArray.length + 1);
                    optionsArray[optionsArray.length-1] = getString(R.string.menu_delete_message);
                }
                builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // User mention
                            onUsernameTouchEvent(message);
                        } else if (which == 1) {
                            // Reset before showing so an undo pressed on an earlier flag snackbar
                            // cannot cancel this one.
                            mUndoFlag = false;
                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(getString(R.string.message_flagged)) // text to display
                                            .actionLabel(getString(R.string.undo_option)) // action button label
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    // Undo: the flag will not be sent
                                                    mUndoFlag = true;
                                                }
                                            }).eventListener(new EventListener() {
                                        @Override
                                        public void onShow(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onShowByReplace(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onShown(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismiss(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismissByReplace(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismissed(Snackbar snackbar) {
                                            // Snackbar is gone without undo, send the flag to the server
                                            if (!mUndoFlag) {
                                                // Sent only from onDismissed, so the user's undo
                                                // window is the snackbar's lifetime; a failure is
                                                // shown as a toast and success is only logged.
                                                ServerUtil.getAppChatService().flagMessage(ServerUtil.getUsername(ChatActivity.this), ServerUtil.getAccessToken(ChatActivity.this), message.id, new Callback<Response>() {
                                                    @Override
                                                    public void success(Response response, Response response2) {
                                                        Util.log("Flag message successful on server.");
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        Toast.makeText(getApplicationContext(), "Error flagging message: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                // Cleared after sending; after an undo the flag
                                                // stays true until the next flag action resets it.
                                                mUndoFlag = false;
                                            }
                                        }
                                    }), ChatActivity.this);
                        } else if (which == 2) {
                            // Same deferred pattern as flagging, with its own marker so a pending
                            // flag and a pending delete cannot undo each other.
                            mUndoDeleteFlag = false;
                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(getString(R.string.message_deleted)) // text to display
                                            .actionLabel(getString(R.string.undo_option)) // action button label
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    // Undo: the delete will not be sent
                                                    mUndoDeleteFlag = true;
                                                }
                                            }).eventListener(new EventListener() {
                                        @Override
                                        public void onShow(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onShowByReplace(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onShown(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismiss(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismissByReplace(Snackbar snackbar) {
                                        }

                                        @Override
                                        public void onDismissed(Snackbar snackbar) {
                                            // Snackbar is gone without undo, send the delete to the server
                                            if (!mUndoDeleteFlag) {
                                                // The list is not changed here, so the message
                                                // remains visible until the server data returned by
                                                // a later poll no longer contains it.
                                                ServerUtil.getAppChatService().deleteMessage(ServerUtil.getUsername(ChatActivity.this), ServerUtil.getAccessToken(ChatActivity.this), message.id, new Callback<Response>() {
                                                    @Override
                                                    public void success(Response response, Response response2) {
                                                        Util.log("Delete message successful on server.");
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {
                                                        Toast.makeText(getApplicationContext(), "Error deleting message: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                // Cleared after sending; after an undo it stays true
                                                // until the next delete resets it.
                                                mUndoDeleteFlag = false;
                                            }
                                        }
                                    }), ChatActivity.this);
                        }
                    }
                });
                builder.show();
            }

            @Override
            public void onStarClick(JsonMessage message) {
                // A star tap sends the like at once, with no undo step.
                likeMessage(message);
            }
        });

        // Connect to appchat rest api.
        service = ServerUtil.getAppChatService();

        editor = (EditText) findViewById(R.id.editor);
        // Text wraps rather than scrolling sideways, with at most three lines shown.
        editor.setHorizontallyScrolling(false);
        editor.setMaxLines(3);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on an Enter key-down event or the IME Done action, so the matching key-up
                // does not send a second time; returning false lets the default editor handling
                // run as well.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendClicked(null);
                }
                return false;
            }
        });

        ImageView appIcon = (ImageView) findViewById(R.id.app_icon);
        TextView appName = (TextView) findViewById(R.id.app_name);
        // When app info is found the header shows its icon and "<app name> Chat"; otherwise it
        // shows only the room id.
        if (appInfo != null) {
            appIcon.setImageBitmap(appInfo.getIcon());
            appName.setText(appInfo.getAppName() + " Chat");
        } else {
            appName.setText(roomId);
        }

        uploadContainer = (RelativeLayout) findViewById(R.id.upload_progress_container);
        uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progress);
        uploadMessageTextView = (TextView) findViewById(R.id.upload_label);

        uploadFilename = getIntent().getStringExtra(EXTRA_UPLOAD_FILENAME);
        if (uploadFilename != null) {
            Util.log("Going to upload screenshot: " + uploadFilename);
            // The input footer is hidden while the upload runs so the progress container takes its
            // place.
            switchUploadView(true);
            // TODO: do it better than this
            final File uploadFile = new File(uploadFilename);
            final Upload upload = ServerUtil.uploadImage(this, uploadFile);

            upload.addProgressListener(new ProgressListener() {
                public void progressChanged(ProgressEvent progressEvent) {
                    // The percentage can be NaN before the total size is known, so the bar is
                    // updated only when it is a number; the cast truncates, so 42.7 becomes 42.
                    if (!Double.isNaN(upload.getProgress().getPercentTransferred())) {
                        uploadProgressBar.setProgress((int) upload.getProgress().getPercentTransferred());
                    }
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.COMPLETED_EVENT_CODE:
                            // View text and visibility changes on completion are posted through
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    uploadProgressBar.setProgress(100);
                                    uploadMessageTextView.setText(R.string.upload_complete);
                                    switchUploadView(false);
                                }
                            });
                            // The image message refers to the file by the S3 key derived from it
                            // and is not added to the list locally; it appears when a poll returns
                            // it.
                            Util.log("Upload complete, posting image message with s3 key " + ServerUtil.getS3KeyForFile(ChatActivity.this, uploadFile));
                            ServerUtil.getAppChatService().postImageMessage(ServerUtil.getUsername(ChatActivity.this), ServerUtil.getAccessToken(ChatActivity.this), roomId, ServerUtil.getS3KeyForFile(ChatActivity.this, uploadFile), new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                    Util.log("Posted image message, polling should load message for us.");
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Util.log("Failed to post image message");
                                }
                            });
                            break;
                        case ProgressEvent.FAILED_EVENT_CODE:
                            try {
                                // Retrieve the upload result
                                final AmazonClientException e = upload.waitForException();
                                Util.log("Error uploading: " + e.getMessage());

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(ChatActivity.this, "Error uploading: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        switchUploadView(false);
                                    }
                                });
                            } catch (InterruptedException e1) {
                                // Interrupted while waiting for the upload result
                            }
                            break;
                    }
                }
            });

            // Removed from the intent once the upload has started, so later reads of this intent
            // do not start it again.
            getIntent().removeExtra(EXTRA_UPLOAD_FILENAME);
        }

        // Mark the messages as seen on server
        service.markMessagesSeen(ServerUtil.getUsername(this), ServerUtil.getAccessToken(this), roomId, new Callback<JsonChatRoom[]>() {

            @Override
            public void success(JsonChatRoom[] jsonChatRooms, Response response) {
                Util.log("Messages in chat room marked read: " + roomId);
            }

            @Override
            public void failure(RetrofitError error) {
                Util.log("Failed to mark messages read in chat room: " + roomId);
            }
        });


    }

    // TODO use Snackbar to undo action
    private void likeMessage(JsonMessage message) {
        // The like uses the stored username and token with the message id; only a failure is shown
        // to the user, as a toast.
        ServerUtil.getAppChatService().likeMessage(ServerUtil.getUsername(this), ServerUtil.getAccessToken(this), message.id, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Util.log("Like message successful on server.");
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getApplicationContext(), "Error liking message: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called only when no item listener is set, which in this class is after the first successful
     * fetch; that first setData call therefore runs before any listener is installed.
     */
    private void addNewItemAdapterListener() {
        adapter.setItemListener(new AbstractListAdapter.ItemListener<JsonMessage>() {
            @Override
            public void onItemInserted(int position, JsonMessage entity) {
                // With the reversed layout the first visible position is the bottom-most row, so 0
                // means the newest message is on screen and the view follows new items; if the
                // user is reading older messages, for example with position 5 at the bottom, a top
                // snackbar offers to jump down instead.
                int bottomVisibleChatVisibleIndex = linearLayoutManager.findFirstVisibleItemPosition();
                Util.log("Item inserted, current bottom visible item is " + bottomVisibleChatVisibleIndex);

                View v = linearLayoutManager.getChildAt(0);
                int topOffset = (v == null) ? 0 : (v.getTop() - linearLayoutManager.getPaddingTop());

                if (bottomVisibleChatVisibleIndex == 0) {
                    Util.log("Scrolling to show new message");
                    linearLayoutManager.scrollToPositionWithOffset(0, 0);
                } else {
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.new_messages)) // text to display
                                    .actionLabel(getString(R.string.show_option)) // action button label
                                    .position(Snackbar.SnackbarPosition.TOP)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            linearLayoutManager.scrollToPositionWithOffset(0, 0);
                                        }
                                    }), ChatActivity.this);
                }

            }
        });
    }

    public void onUsernameTouchEvent(JsonMessage message) {
        if (editor != null) {
            // Appends "@username " to whatever is already typed and puts the cursor at the end;
            // "hi" plus user bob gives "hi@bob ".
            editor.setText(editor.getText() + "@" + message.user.username + " ");
            editor.setSelection(editor.getText().length());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both views' layout space, so swapping them does not shift
     * the rest of the screen.
     */
    private void switchUploadView(boolean showUploadUI) {
        if (showUploadUI) {
            uploadContainer.setVisibility(View.VISIBLE);
            footer.setVisibility(View.INVISIBLE);
        } else {
            uploadContainer.setVisibility(View.INVISIBLE);
            footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling is tied to the visible lifetime: started in onStart and stopped in onStop.
        startPolling();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPolling();
    }

    private void startPolling() {
        Util.log("Starting polling.");
        // The Handler is created here in onStart, on the main thread, so fetchMessages and the
        // adapter updates it triggers run there; the Timer's own thread only schedules the posts.
        final Handler handler = new Handler();
        pollTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions thrown while starting a fetch are logged instead of
                        // propagating on the main thread.
                        try {
                            fetchMessages();
                        } catch (Exception e) {
                            Util.log("Error fetching messages in background.");
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // Initial delay 0 and period 2000 ms: one fetch at once, then one about every two seconds.
        pollTimer.schedule(doAsynchronousTask, 0, POLL_INTERVAL);
    }

    private void stopPolling() {
        Util.log("Stopping polling.");
        if (pollTimer != null) {
            // A cancelled Timer cannot schedule again, which is why startPolling builds a new
            // Timer on every onStart.
            pollTimer.cancel();
        }
    }

    private void fetchMessages() {
        // Failures are silently ignored; the next poll tries again.
        service.getMessages(
                ServerUtil.getUsername(this),
                ServerUtil.getAccessToken(this),
                roomId,
                new Callback<JsonMessage[]>() {
                    @Override
                    public void success(JsonMessage[] jsonMessages, Response response) {
                        List<JsonMessage> data = Arrays.asList(jsonMessages);
                        // The whole server list for the room is passed to the adapter on every
                        // poll.
                        adapter.setData(data);
                        if (adapter.getItemListener() == null) {
                            addNewItemAdapterListener();
                        }
                    }

                    @Override
                    public void failure(RetrofitError e) {
                    }
                });
    }

    public void headerClicked(View view) {
        // A tap on the header launches the app whose package name is the room id.
        AppUtil.launchApp(this, roomId);
    }

    public void sendClicked(View view) {
        String username = ServerUtil.getUsername(this);
        // The user object is used only for the locally shown copy of the message.
        JsonUser user = new JsonUser(username, true);
        String message = editor.getText().toString();
        // Only an empty field is ignored; text made only of spaces is still sent.
        if (message.length() == 0) {
            return;
        }

        // add to the server
        service.postMessage(username, ServerUtil.getAccessToken(this), roomId, message, new Callback<Response>() {
            @Override
            public void success(Response jsonResponse, Response response) {
                Util.log("Message sent.");
            }

            @Override
            public void failure(RetrofitError e) {
                Util.log("Message failed.");
            }
        });

        // add optimistically to gui
        adapter.addEntity(0, new JsonMessage(user, message, Calendar.getInstance().getTime()));
        // The local copy was just inserted at position 0 with the current time; scrolling to 0
        // shows it at the bottom of the reversed list.
        list.scrollToPosition(0);

        // clear input
        editor.setText("");
    }

    /**
     * Builds six messages from three sample users, with timestamps that start one day before now
     * and step one hour apart, so the last is 19 hours ago.
     */
    private static List<JsonMessage> createTestData() {
        List<JsonMessage> list = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        JsonUser u1 = new JsonUser("user_alpha", true);
        JsonUser u2 = new JsonUser("user_beta", true);
        JsonUser u3 = new JsonUser("user_gamma", true);
        list.add(new JsonMessage(u1, "Test message #1.", calendar.getTime()));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        list.add(new JsonMessage(u2, "Test message #2.", calendar.getTime()));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        list.add(new JsonMessage(u3, "Test message #3.", calendar.getTime()));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        list.add(new JsonMessage(u1, "Here is a longer message, so we can see what's going on with layout. That's it for this great big long message!", calendar.getTime()));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        list.add(new JsonMessage(u3, "@user_alpha Great message!", calendar.getTime()));
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        list.add(new JsonMessage(u2, "@user_alpha @user_gamma All these messages are bad.", calendar.getTime()));
        return list;
    }


}
