package com.zeropush.sdk;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for the ZeroPush push SDK, which no registry serves: registration hands the listener a
 * new push id at once, with no push service behind it.
 */
public class ZeroPush {

    public ZeroPush(String token, String senderId, Activity activity) {
    }

    public void registerForRemoteNotifications(RegistrationListener listener) {
        listener.registrationSuccessful(UUID.randomUUID().toString());
    }

    public interface RegistrationListener {
        void registrationSuccessful(String pushId);

        void registrationFailed();
    }
}
