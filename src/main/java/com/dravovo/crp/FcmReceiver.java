/*
 * Converts each incoming Firebase message into a Bundle of strings and hands it, with the
 * application context, to MainActivity.showNotification for display.
 */
package com.dravovo.crp;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> dataMap = remoteMessage.getData(); // Map<String, String>
        // Map<String, String> ---> Bundle
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        // ADDING NOTIFICATION INFO
        if (remoteMessage.getNotification() != null) {
            extras.putString("gcm.notification.body", remoteMessage.getNotification().getBody());
            extras.putString("gcm.notification.sound", remoteMessage.getNotification().getSound());
        }
        MainActivity.showNotification(this.getApplicationContext(), extras);
    }
}
