package com.zeropush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the ZeroPush push SDK's receiver, which no registry serves: it hands a received push
 * intent's extras to onPushReceived.
 */
public abstract class ZeroPushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onPushReceived(context, intent, intent.getExtras());
    }

    public abstract void onPushReceived(Context context, Intent pushIntent, Bundle notificationData);
}
