package com.larvalabs.myapps.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.activity.ChatActivity;
import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.util.Util;
import com.zeropush.sdk.ZeroPushBroadcastReceiver;

/**
 * Turns push payloads into notifications; a "type" field selects the text and destination.
 */
public class PushMessageReceiver extends ZeroPushBroadcastReceiver {

    /**
     * Both arrays are indexed directly by the message type, 1 to 3. Index 0 is never selected.
     * Type 3 gets an empty title.
     */
    private static final String[] NOTIFICATION_TITLES = {"", "Mentioned", "New Messages in AppChat", "", ""};
    private static final String[] NOTIFICATION_TEXT = {"", "Tap to talk!", "Tap to add a new friend!", "Tap to listen!", ""};

    public static final int TYPE_MENTION = 1;
    public static final int TYPE_NEW_MESSAGE_SUMMARY = 2;
    public static final int TYPE_MESSAGE_LIKED = 3;

    @Override
    public void onPushReceived(Context context, Intent pushIntent,Bundle notificationData) {
        // A missing or non-numeric "type" throws NumberFormatException before any notification is
        // built.
        int messageType = Integer.parseInt(notificationData.getString("type"));
        String message = notificationData.getString("message");
        // The key here is "roomid", lower case, but the extra passed to ChatActivity is "roomId".
        String roomId = notificationData.getString("roomid");
        Util.log("Push message received of type " + messageType);

        if (messageType == TYPE_MENTION) {
            Util.log("User mention push message received.");
            createChatRoomDestinationNotification(context, messageType, message, roomId);
        } else if (messageType == TYPE_MESSAGE_LIKED) {
            Util.log("Message liked push message received.");
            createChatRoomDestinationNotification(context, messageType, message, roomId);
        } else if (messageType == TYPE_NEW_MESSAGE_SUMMARY) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(NOTIFICATION_TITLES[messageType])
                            .setContentText(message)
                            .setAutoCancel(true);
            Intent startIntent = new Intent(context, ChatRoomsActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The stack builder object will contain an artificial back stack for
            // the started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(ChatRoomsActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(startIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id allows you to update the notification later on.
            mNotificationManager.notify(ChatRoomsActivity.NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Builds a notification that opens ChatActivity for roomId, with ChatActivity's parent stack
     * beneath it for back navigation.
     */
    private void createChatRoomDestinationNotification(Context context, int messageType, String message, String roomId) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(NOTIFICATION_TITLES[messageType])
                        .setContentText(message)
                        .setAutoCancel(true);
        Intent startIntent = new Intent(context, ChatActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra(ChatActivity.EXTRA_ROOM_ID, roomId);

        // The stack builder object will contain an artificial back stack for
        // the started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ChatActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(startIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means a pending ChatActivity intent from an
        // earlier notification gets this roomId instead.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id allows you to update the notification later on.
        mNotificationManager.notify(ChatRoomsActivity.NOTIFICATION_ID, mBuilder.build());
    }

}
