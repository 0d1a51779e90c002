package com.valvania.lan.scanner.main;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // handleDataPayload runs only when getData() reports a size above zero. A null from
        // getNotification() skips the second branch.
        String from = "From: " + remoteMessage.getFrom();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            String data = "Message data payload: " + remoteMessage.getData();
            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String msg = "Message Notification Body: " + remoteMessage.getNotification().getBody();
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called on each token refresh; the token goes to sendTokenToServer unchanged.
        String logMsg = "Refreshed token: " + token;

        sendTokenToServer(token);

    }

    private void handleDataPayload() {
    }

    private void sendTokenToServer(String token) {
    }
}
