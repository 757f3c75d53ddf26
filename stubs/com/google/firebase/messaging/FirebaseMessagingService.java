/*
 * Platzhalter (stand-in) für FirebaseMessagingService aus Firebase Cloud Messaging, das hier nicht
 * zu haben ist: nur die Teile, die die App aufruft. Der Host startet den Dienst mit einem Intent
 * "com.google.firebase.MESSAGING_EVENT", dessen Extras zur RemoteMessage werden.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
