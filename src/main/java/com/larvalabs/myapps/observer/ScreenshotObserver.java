/*
 * Watches the external image store and, when a fresh screenshot appears, posts a notification that
 * opens ChatActivity with that file's path to upload and AppUtil.getCurrentApp's result as the
 * room. onChange keeps only the images collection URI or one of its items, queries newest-first,
 * and walks the rows until the first screenshot-like file. A content observer only gets calls
 * after its owner registers it with a ContentResolver.
 */
package com.larvalabs.myapps.observer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.util.AppUtil;

public class ScreenshotObserver extends ContentObserver {

    private Context context;
    private ContentResolver resolver;

    public ScreenshotObserver(Context context, Handler handler) {
        super(handler);
        resolver = context.getContentResolver();
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        long now = System.currentTimeMillis();
        // Accepts the collection URI itself or that URI followed by a slash and digits, such as
        // .../42; any other URI, image or not, is ignored.
        if (uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+") || uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            Cursor cursor = null;
            try {
                // Rows come newest first, so the first match is the latest screenshot; for a
                // single-item URI the cursor holds just that row.
                cursor = resolver.query(uri, new String[]{
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED,
                }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        boolean moreFiles = true;
                        while (moreFiles) {
                            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            // "creenshot" matches both "Screenshot" and "screenshot" in the file
                            // name; a Screenshots folder in the path is enough on its own.
                            if (fileName != null && path != null && (path.contains("Screenshots") || fileName.contains("creenshot"))) {
                                long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                                // DATE_ADDED is in seconds, hence the *1000. Example: now
                                // 1,000,020,000 ms and time 1,000,000 s give 20,000 ms, over
                                // 15,000, so the loop ends with no notification; later rows are
                                // older still.
                                if (now - (time * 1000) > 15000) {
                                    break;
                                }
                                String app = AppUtil.getCurrentApp(context);
                                Log.d("SCREENSHOT", "screen shot added file ='" + fileName + "', path='" + path + "' during app '" + app + "'.");

                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(context)
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle("Screenshot Detected")
                                                .setContentText("Tap to upload to chat.")
                                                .setAutoCancel(true);
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // non-activity context; the extras carry the room and the file
                                // path.
                                Intent startIntent = new Intent(context, ChatActivity.class);
                                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startIntent.putExtra(ChatActivity.EXTRA_ROOM_ID, app);
                                startIntent.putExtra(ChatActivity.EXTRA_UPLOAD_FILENAME, path);

                                // The stack builder object will contain an artificial back stack for
                                // the started Activity.
                                // This ensures that navigating backward from the Activity leads out of
                                // your application to the Home screen.
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                // Adds the back stack for the Intent (but not the Intent itself)
                                stackBuilder.addParentStack(ChatActivity.class);
                                // Adds the Intent that starts the Activity to the top of the stack
                                stackBuilder.addNextIntent(startIntent);
                                // With request code 0 and FLAG_UPDATE_CURRENT, an existing
                                // matching PendingIntent gets its extras replaced, so a tap opens
                                // the latest path, not an earlier one.
                                PendingIntent resultPendingIntent =
                                        stackBuilder.getPendingIntent(
                                                0,
                                                PendingIntent.FLAG_UPDATE_CURRENT
                                        );
                                mBuilder.setContentIntent(resultPendingIntent);
                                // Reusing ChatRoomsActivity.NOTIFICATION_ID, as
                                // PushMessageReceiver does, replaces any notification already
                                // shown under that id instead of adding a second.
                                NotificationManager mNotificationManager =
                                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                // The id allows you to update the notification later on.
                                mNotificationManager.notify(ChatRoomsActivity.NOTIFICATION_ID, mBuilder.build());

                                // Ends the loop after one notification, so a batch holding several
                                // screenshots yields just one.
                                moreFiles = false;
                            } else {
                                // Non-matching rows are skipped; the loop also ends when the
                                // cursor runs out of rows.
                                moreFiles = cursor.moveToNext();
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        super.onChange(selfChange, uri);
    }
}
