/*
 * Passes Firebase Cloud Messaging callbacks on to the rest of the app as broadcasts. Each incoming
 * message is forwarded whole, and each new registration token is stored and announced.
 */
package com.daldaro.smartaccess.services;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.daldaro.smartaccess.helper.Storage;

public class SAFirebaseMessagesService extends FirebaseMessagingService {
    public static final String NOTIFICATION_RECEIVED_BROADCAST = "NOTIFICATION_RECEIVED_BROADCAST";
    public static final String REFRESH_TOKEN_BROADCAST = "REFRESH_TOKEN_BROADCAST";

    public static final String NOTIFICATION_REMOTE_MESSAGE = "NOTIFICATION_REMOTE_MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // setPackage limits delivery to receivers in this app; the RemoteMessage goes along as a
        // Parcelable extra under NOTIFICATION_REMOTE_MESSAGE.
        Intent notificationIntent =
                new Intent()
                        .setAction(NOTIFICATION_RECEIVED_BROADCAST)
                        .setPackage(getPackageName());
        notificationIntent.putExtra(NOTIFICATION_REMOTE_MESSAGE, remoteMessage);

        getApplicationContext().sendBroadcast(notificationIntent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Storage.putString("firebase_token", token);
        // The flag is reset so any code that reads it sees the new token as not yet sent; unlike
        // the message broadcast, this one has no package set.
        Storage.putBoolean("firebase_token_sent", false);

        Intent refreshTokenBroadcast = new Intent(REFRESH_TOKEN_BROADCAST);
        sendBroadcast(refreshTokenBroadcast);
    }
}
