/*
 * Tests the notifications raised by the screenshot watch and by pushes. MediaStoreProvider plays
 * the media store from a static list of image rows. startService registers it, empties the list,
 * puts a "com.example.notes:ui" process in front and creates AppService. addImage appends a row,
 * notifies a child of the external images URI and idles the main looper so the observer has run
 * before the test asserts. Push tests send the GCM receive broadcast and read the notification
 * that results.
 */
package com.larvalabs.myapps;

import static launch.Launcher.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.service.AppService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

public class NoticeTest extends AppCase {

    /**
     * The phone's media store: the images that a test adds, the last added first.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are {display name, file path, date added in seconds}, matching the order of the
         * cursor's columns; the list is static, so the test and the provider instance share it.
         */
        static final List<Object[]> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED});
            // Read backwards so the image added last comes first.
            for (int i = images.size() - 1; i >= 0; i--) {
                cursor.addRow(images.get(i));
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Starts AppService, with a media store and com.example.notes in front.
     */
    private void startService() {
        // "media" is the MediaStore authority, so the app's image queries resolve to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Emptied here because the static list would otherwise keep the rows of earlier tests.
        MediaStoreProvider.images.clear();
        // The ":ui" suffix lets the test check that the room id keeps the process name as it is.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo("com.example.notes:ui", 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(front));
        Robolectric.buildService(AppService.class).create();
    }

    private void addImage(String path, long secondsAgo) {
        // The date is seconds since the epoch minus secondsAgo, so secondsAgo 20 gives an image
        // added 20 seconds ago.
        MediaStoreProvider.images.add(new Object[]{new File(path).getName(), path, System.currentTimeMillis() / 1000 - secondsAgo});
        // The URI ends in the new row count, such as the images URI plus "/1" for the first image.
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + MediaStoreProvider.images.size()), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenshotNoticeOpensChatThatUploadsIt() throws Exception {
        signIn();
        post(otherUser(), "com.example.notes", "hello");
        startService();
        File screenshot = new File(Files.createTempDirectory("Pictures").toFile(), "Screenshot_1.png");
        // Three known bytes make it possible to check that the upload carries exactly this file.
        Files.write(screenshot.toPath(), new byte[]{1, 2, 3});
        addImage(screenshot.getPath(), 2);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Screenshot Detected", shadowOf(notification).getContentTitle().toString());
        // The back stack is expected to be ChatRoomsActivity and then the chat of the app in
        // front.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(ChatRoomsActivity.class.getName(), stack[0].getComponent().getClassName());
        Intent open = stack[1];
        assertEquals("com.example.notes:ui", open.getStringExtra(ChatActivity.EXTRA_ROOM_ID));

        Robolectric.buildActivity(ChatActivity.class, open).setup();
        // The expected key is "image-store/" followed by the key that ServerUtil derives for the
        // file.
        String key = "image-store/" + ServerUtil.getS3KeyForFile(app, screenshot);
        waitUntil(() -> StandIns.images.objects.containsKey(key));
        assertArrayEquals(new byte[]{1, 2, 3}, StandIns.images.objects.get(key));
    }

    @Test
    public void onlyFreshScreenshotsAreNoticed() throws Exception {
        startService();
        // Too old, even though it sits in a Screenshots folder.
        addImage("/sdcard/Pictures/Screenshots/shot.png", 20);
        // Fresh, but the path names no screenshot.
        addImage("/sdcard/DCIM/photo.png", 1);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // 14 seconds old and named as a screenshot; with the 20-second image ignored, the test
        // puts the freshness cut-off between 14 and 20 seconds.
        addImage("/sdcard/Pictures/Screenshot_2.png", 14);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void pushTypesGiveTheirNotices() {
        // Each row is {push type, expected title, expected activity class}; type 3 expects an
        // empty title.
        String[][] pushes = {{"1", "Mentioned", ChatActivity.class.getName()}, {"3", "", ChatActivity.class.getName()}, {"2", "New Messages in AppChat", ChatRoomsActivity.class.getName()}};
        for (String[] push : pushes) {
            // The category is the app's package, so a receiver registered for the GCM receive
            // action in this app gets the broadcast.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.larvalabs.myapps")
                    .putExtra("type", push[0]).putExtra("message", "text " + push[0]).putExtra("roomid", "com.example.notes"));
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
            // Prefixing "" turns the title into a String for the comparison.
            assertEquals(push[1], "" + shadowOf(notification).getContentTitle());
            assertEquals("text " + push[0], shadowOf(notification).getContentText().toString());
            Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
            // The last intent in the stack is the screen that the notification opens.
            Intent open = stack[stack.length - 1];
            assertEquals(push[2], open.getComponent().getClassName());
            if (push[2].equals(ChatActivity.class.getName())) {
                assertEquals("com.example.notes", open.getStringExtra(ChatActivity.EXTRA_ROOM_ID));
            }
        }
    }
}
