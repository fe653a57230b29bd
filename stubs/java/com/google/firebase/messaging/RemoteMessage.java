// Stand-in for Firebase's RemoteMessage (served at no version here): a message read from the Bundle
// that FCM delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    // The data payload: every entry but FCM's own "gcm." and "google." keys.
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, mBundle.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        String body = mBundle.getString("gcm.notification.body");
        String sound = mBundle.getString("gcm.notification.sound");
        return body == null && sound == null ? null : new Notification(body, sound);
    }

    public static class Notification {
        private final String mBody;
        private final String mSound;

        Notification(String body, String sound) {
            mBody = body;
            mSound = sound;
        }

        public String getBody() {
            return mBody;
        }

        public String getSound() {
            return mSound;
        }
    }
}
