/*
 * Platzhalter (stand-in) für RemoteMessage aus Firebase Cloud Messaging: liest eine Nachricht aus
 * den Extras des Intents, mit dem der Host den Dienst startet. "from" ist der Absender,
 * "google.sent_time" (long) die Sendezeit, "gcm.notification.body" der Text einer Benachrichtigung;
 * alle anderen Text-Extras sind die Daten.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm."))
                data.put(key, (String) value);
        }
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public long getSentTime() {
        return extras.getLong("google.sent_time");
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        String body = extras.getString(NOTIFICATION_BODY);
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
