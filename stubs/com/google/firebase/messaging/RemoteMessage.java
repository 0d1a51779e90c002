/*
 * Stand-in for the messaging service's message, with the member names that the project calls:
 * p() the sender, o() the data and q() the notification, whose a() is its body.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String p() {
        return from;
    }

    public Map<String, String> o() {
        return data;
    }

    public Notification q() {
        return notification;
    }

    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String a() {
            return body;
        }
    }
}
