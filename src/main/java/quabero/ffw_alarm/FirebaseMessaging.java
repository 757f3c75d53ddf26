/*
 * Handles incoming Firebase data messages for an alarm app, records each one in a numbered
 * history, and decides how loudly to present it. onMessageReceived classifies the message by
 * substrings of its "typ" value and handles validation ("check") messages separately. Other
 * messages go through saveHistory, then validateMessageIDs for alarm, test and alive types, and
 * then one of three outputs: a silent notification, a sounding notification, or a launch of Main.
 * State is shared through static fields on Main (last timestamps, auth flags, wake lock) and the
 * SharedPreferences files "alarm", "history" and "msgids".
 */
package quabero.ffw_alarm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessaging extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsg";

    public FirebaseMessaging() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        int typ;
        long ts;
        // The sender string is passed on to saveHistory, where getNameFromTopic turns it into a
        // history display name.
        String from = remoteMessage.getFrom();
        Log.d(TAG, "From: " + from);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Payload: " + remoteMessage.getData());

            String da = null;

            // A data payload without a "typ" key is not processed; only the notification-payload
            // log at the end can still run.
            if (remoteMessage.getData().containsKey("typ")) {
                // The substring tests below run in order, so the first match wins: a typ of
                // "alarm_test" gives 1, not 0.
                da = remoteMessage.getData().get("typ");
                ts = remoteMessage.getSentTime();

                // ungültiger Sendezeitpunkt: aktuelle Zeit minus 6 Minuten, auf Minuten abgeschnitten
                if (ts < 1544400001000L)
                    ts = (System.currentTimeMillis() / 60000L - 6L) * 60000L;

                // Typen: 1 = Alarm, 0 = Test, 3 = Alive, 5 = Info, 6 = Check, 4 = Server
                if (da.contains("alarm"))
                    typ = 1;
                else if (da.contains("test"))
                    typ = 0;
                else if (da.contains("alive"))
                    typ = 3;
                else if (da.contains("info"))
                    typ = 5;
                else if (da.contains("check"))
                    typ = 6;
                else if (da.contains("server"))
                    typ = 4;
                else
                    typ = -1;

                // Dies ist entweder ein Validierungsrequest, oder ein TestAlarm / Alarm / Server Info / Alive Request
                if (remoteMessage.getData().containsKey("check")) {
                    // Dies ist eine Validierungs Anfrage
                    // 0 = AuthStatus
                    // 1 = AuthAlarm
                    if (isAlreadyValid(remoteMessage.getData().get("check")))
                        return;
                    // This runs only when isAlreadyValid returned false, i.e. the first time an
                    // auth flag is set. The raw "msg" text is stored here, without the "An ID"
                    // suffix that other messages get.
                    saveHistory(typ, remoteMessage.getData().get("msg"), ts, from);    // in die Historie verewigen....

                    if (remoteMessage.getData().containsKey("msg")) {
                        String msg = remoteMessage.getData().get("msg");
                        final int lfPosition = msg.indexOf("\n");
                        // A result of -1 (no newline) and 0 (newline first) both use the generic
                        // title. Example: "Title\nBody" gives 5, so the title is "Title" and the
                        // text is "Body".
                        if (lfPosition <= 0)
                            createNotification(getString(R.string.message) + ":", msg);
                        else
                            createNotification(msg.substring(0, lfPosition), msg.substring(lfPosition + 1));
                    }
                    // Validation messages end here and never reach message-ID validation or alarm
                    // display.
                    return;
                }

                // Dies ist ein Testalarm, prüfen ob der Test für mich bestimmt ist!
                if (typ == 0 && dontNotifyTest(remoteMessage.getData().get("elect")))
                    return;

                // Bei Alarm wird der Text hier in der Map im Feld msg erwartet
                da = null;	// default ist null (kein Alarmtext bzw. Nachricht)
                // Example: msg "Brand" with elect "3,7" gives "Brand\n\nAn ID: 3,7". With only
                // elect it gives "An ID: 3,7", and with neither da stays null.
                if (remoteMessage.getData().containsKey("msg")) {
                    da = remoteMessage.getData().get("msg");

                    if (remoteMessage.getData().containsKey("elect"))
                        da += "\n\nAn ID: " + remoteMessage.getData().get("elect");
                }
                else
                if (remoteMessage.getData().containsKey("elect"))
                    da = "An ID: " + remoteMessage.getData().get("elect");

                // History is written before the age check, so expired alarms are still recorded
                // and still update lastAlarm and lastTest.
                saveHistory(typ, da, ts, from);   // in die Historie verewigen....

                // Even when "mid" is absent, loadMsgIDs returns IDs stored by earlier failed
                // attempts, so these are resent.
                if (typ == 3 || typ == 1 || typ == 0)
                    FirebaseMessaging.validateMessageIDs(this, remoteMessage.getData().get("mid"));  // sobald der Server uns eine neue Id mitgibt -> abspeichern

                if (typ == 1 || typ == 0) {

                    // 300000 ms is 5 minutes. A fallback ts is now minus at least 6 minutes
                    // (360000 ms plus the truncated seconds), so a message without a valid sent
                    // time is always treated as expired.
                    if (System.currentTimeMillis() - ts > 300000L) {                   // alter Alarm -> nur stille Benachrichtigung
                        silentAlarmNotification(typ, ts);
                        Log.d(TAG, "Alarm abgelaufen...");
                        return;
                    }
                    else
                    if (Build.VERSION.SDK_INT >=29 && !Settings.canDrawOverlays(this)) {
                        // On API 29 and above without overlay permission, Main is not started; a
                        // high-priority notification with sound and a screen wake lock is posted
                        // instead.
                        soundAlarmNotification(typ, ts);
                        return;
                    }
                    else {
                        // The silent notification is still posted as a status-bar record alongside
                        // the activity launch.
                        silentAlarmNotification(typ, ts);
                        setWakeLock();
                        // Alarm bzw die Wecker aktivitäten...
                        Intent dialogIntent = new Intent(this, Main.class);
                        // NEW_TASK is required to start an activity from a service context. With
                        // CLEAR_TOP and SINGLE_TOP, an existing Main on top receives the extras
                        // through onNewIntent instead of being recreated.
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        dialogIntent.putExtra("typ", typ);
                        dialogIntent.putExtra("ts", ts);
                        Log.d("ALC", "Frebase send Intent...");
                        this.startActivity(dialogIntent);
                        Log.d(TAG, "started...");
                    }
                }
                else {
                    // Alive (3), check (6) and unknown (-1) types get no notification here, only
                    // the history entry.
                    if (typ == 4 || typ == 5) {      // SERVER oder INFORMATION
                        // Einen bestimmten Text in der Statusleiste oben anzeigen
                        final int lfPosition = (da == null) ? -1 : da.indexOf("\n");

                        // When da is null, lfPosition is -1 and createNotification shows "n.a." as
                        // the text.
                        if (lfPosition <= 0)
                            createNotification(typ == 4 ? getString(R.string.message_from_server) : "Info:", da);
                        else
                            createNotification(da.substring(0, lfPosition), da.substring(lfPosition+1));
                    }
                    return;
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged; they get no history entry and no display.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    public void silentAlarmNotification(final int typ, final long ts) {
        // Any typ other than 1 gets the test-alarm title.
        String title = (typ == 1 ? getString(R.string.fire_alarm) : getString(R.string.test_alarm));
        // The status-bar format string is filled with the time as "HH:mm" and the date in the
        // resource-defined pattern.
        String text = String.format(getString(R.string.statusbar_notificatation), Main.getDate(ts, "HH:mm"), Main.getDate(ts, getString(R.string.date_dd_mm_yy)));
        createNotification(title, text);
    }

    /**
     * Uses channel "Alarm-Notify" and the fixed notification id 0, so each call replaces the
     * previous notification posted here, including silent alarm notices.
     */
    public void createNotification(final String title, String text) {
        String ChannelId = "Alarm-Notify";

        if (text == null)
            text = "n.a.";

        Intent intent = new Intent(this, Main.class);
        // Tapping the notification opens Main. Request code 0 and no extras are shared by every
        // notification from this method.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelId);
        builder.setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(bm)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.mipmap.ic_trans_fire);
        else
            builder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, builder.build());
    }

    /**
     * Each call writes one history slot whose index is the "HistoryHeap" counter in "alarm" prefs,
     * then increments that counter. Example: heap 4 writes h4, ts4, optional msg4 and name4, then
     * stores 5. A null or empty text leaves msg4 absent.
     */
    public void saveHistory(int typ, final String txt, final long ts, final String topic) {
        SharedPreferences settings = getSharedPreferences("alarm", MODE_PRIVATE);
        int heap = settings.getInt("HistoryHeap", 0);

        SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
        SharedPreferences.Editor edithistory = history.edit();
        edithistory.putInt("h" + heap,  typ);
        edithistory.putLong("ts" + heap, ts);

        if (txt != null && txt.length() > 0)
            edithistory.putString("msg" + heap, txt);

        // Only the presence of the "history_with_topics" key is checked, not its value.
        if (settings.contains("history_with_topics"))
            edithistory.putString("name" + heap, getNameFromTopic(topic));

        // The slot is committed before the counter is raised. If the counter update never happens,
        // the next call rewrites the same slot.
        edithistory.commit();

        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("HistoryHeap", heap + 1);

        // Test and alarm store their timestamp in both prefs and the matching Main static field,
        // and clear lastAlarmAddInfo in both.
        switch (typ) {
            case 0:    // Test
                edit.putLong("lastTest", ts);
                Main.lastTest = ts;
                edit.putString("lastAlarmAddInfo", "");
                Main.lastAlarmAddInfo = "";
                break;
            case 1:    // Alarm
                edit.putLong("lastAlarm", ts);
                Main.lastAlarm = ts;
                edit.putString("lastAlarmAddInfo", "");
                Main.lastAlarmAddInfo = "";
                break;
        }

        // AlertActiveFlag is raised for test and alarm even when the alarm is later treated as
        // expired.
        if (typ == 0 || typ == 1) {
            Main.AlertActiveFlag = true;
            edit.putBoolean("AlertActiveFlag", true);
        }

        edit.commit();
        Main.increaseHeap();
    }

    /**
     * Returns the text between the first "_" and an "_STATUS" or "_ALARM" suffix, in upper case.
     * "abc_nord_ALARM" gives "NORD", "abc_ALARM" gives "". Without "_", only the suffix is cut off.
     */
    private String getNameFromTopic(final String topic) {
        if (topic == null)
            return "";

        String name = topic.toUpperCase();
        // pos is 0 when there is no underscore, so the name starts at the beginning.
        int pos = name.indexOf("_") + 1;
        int len = name.length();

        // Example: "abc_nord_ALARM" has length 14, minus 6 gives len 8; with pos 4 the result is
        // substring(4,8) = "NORD".
        if (name.endsWith("_STATUS"))
            len -= 7;
        else
        if (name.endsWith("_ALARM"))
            len -= 6;

        // Math.min keeps start at or below end when the only underscore belongs to the suffix:
        // "abc_ALARM" gives pos 4 and len 3, hence substring(3,3) = "".
        name = name.substring(Math.min(pos, len), len);
        return name;
    }

    /**
     * Returns false only the first time an auth flag becomes set, which tells the caller to
     * process the message. null, an already set flag, or a first character other than '0' or '1'
     * returns true and the message is dropped.
     */
    public boolean isAlreadyValid(String t) {
        if (t == null)
            return true;

        SharedPreferences settings = getSharedPreferences("alarm", MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

        switch (t.charAt(0)) {
            case '0':    // AUTH_STATUS
                // Both the static flag and the stored flag must be false, so an earlier run's
                // stored flag also blocks a repeat.
                if (!Main.AuthStatus && !settings.getBoolean("AUTH_STATUS", false)) {
                    Main.AuthStatus = true;
                    edit.putBoolean("AUTH_STATUS", true);
                    edit.commit();
                    return false;
                }
                return true;
            case '1':
                if (!Main.AuthAlarm && !settings.getBoolean("AUTH_ALARM", false)) {
                    Main.AuthAlarm = true;
                    edit.putBoolean("AUTH_ALARM", true);
                    // A first AuthAlarm also marks authentication as successful, both in memory
                    // and in prefs.
                    Main.AuthSuccessful = true;
                    edit.putBoolean("AuthSuccessful", true);
                    edit.commit();
                    return false;
                }
                return true;
        }
        return true;
    }

    /**
     * Returns true to suppress the test. With "notifyTest" off, every test is suppressed; with it
     * on, a blank elect list shows the test to everyone.
     */
    public boolean dontNotifyTest(final String test_id) {
        SharedPreferences settings = getSharedPreferences("alarm", MODE_PRIVATE);
        if (!settings.getBoolean("notifyTest", false))
            return true;
        if (test_id == null || test_id.trim().length() == 0)
            return false;
        // Wrapping the list in commas makes only whole IDs match. With myID 7, "17,27" becomes
        // ",17,27," without ",7," and the test is suppressed; "3,7" matches and the test is shown.
        String tmp = "," + test_id.trim() + ",";
        return !tmp.contains("," + settings.getInt("myID", 0) + ",");
    }

    private void setWakeLock() {
        // A new lock is created only when Main holds none or its previous lock has lapsed. The 30
        // s timeout lets it release itself.
        if (Main.wakelock == null || !Main.wakelock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FFW_WakeLock:FCM");
                wakelock.acquire(30000 /* 30 sec */);
                Main.wakelock = wakelock;
            }
        }
    }

    private void releaseWakeLock() {
        if (Main.wakelock != null && !Main.wakelock.isHeld()) {
            Main.wakelock.release();
            Main.wakelock = null;
        }
    }

    // Validiere die Ids
    public static void validateMessageIDs(final Context _ctx, String id) {

        // Merges the new id with IDs still pending from earlier failures; the merged list is not
        // saved until the response arrives.
        final String all_ids = loadMsgIDs(_ctx, id);

        // Lists shorter than 3 characters are not sent, which covers the empty case.
        if (all_ids == null || all_ids.length() < 3)
            return;

        // On success the pending list is cleared; on failure the merged list is stored so the next
        // call retries it.
        final UrlC request = new UrlC(_ctx, new UrlC.OnResponse() {
            @Override
            public void onResponse(boolean success, String response) {
                if (success) {
                    // Alles OK, die IDs können gelöscht werden...
                    saveMsgIDs(_ctx, "");   // alles abgearbeitet...
                } else {
                    // Etwas hat nicht geklappt, wir sichern alle Ids
                    saveMsgIDs(_ctx, all_ids);
                }
            }
        });

        request.addParams("action", "valid_fcm");
        // msg_id carries the "i"-separated list, for example "abc123idef456".
        request.addParams("msg_id", all_ids);
        request.GET("alarmmodul_auth3.php");
    }

    // die erhaltene Id an die gespeicherte Liste anhängen
    public static String loadMsgIDs(final Context context, String id) {
        SharedPreferences ids = context.getSharedPreferences("msgids", MODE_PRIVATE);
        String all_ids = ids.getString("MsgIDs", "");

        // Ids of 2 characters or fewer are ignored and not appended.
        if (id != null && id.length() > 2)
            all_ids = all_ids + "i" + id;     // Trenner ist der Buchstabe i

        // Example: a length of 200 searches for "i" from index 44. If it is found at 50,
        // substring(50) keeps 150 characters starting with the separator, so only whole IDs
        // remain.
        if (all_ids.length() > 156) {     // wir merken uns nur die letzten 156 Zeichen
            int pos = all_ids.indexOf("i", all_ids.length() - 156);

            // With no separator in the last 156 characters, "" is returned. Nothing is sent, and
            // the stored list stays unchanged.
            if (pos == -1)
                return "";
            else
                all_ids = all_ids.substring(pos);
        }
        // Appending to an empty store produces a leading "i", for example "iabc123", which is
        // removed here.
        if (all_ids.length() > 0 && all_ids.charAt(0) == 'i')
            all_ids = all_ids.substring(1);
        return all_ids;
    }

    /**
     * Overwrites the entire stored list; callers pass either "" or a complete merged list.
     */
    public static void saveMsgIDs(final Context context, final String ids) {
        SharedPreferences idshare = context.getSharedPreferences("msgids", MODE_PRIVATE);
        SharedPreferences.Editor edit = idshare.edit();
        edit.putString("MsgIDs", ids);
        edit.commit();
    }

    public void soundAlarmNotification(final int typ, final long ts) {

        // The screen lock wakes the display for up to 10 s. It is not stored in Main, and its
        // timeout releases it.
        @SuppressLint("InvalidWakeLockTag") PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock screenWakeLock = powerManager.newWakeLock(PowerManager
                            .SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "FFW_WakeLock:FCM_2");
            screenWakeLock.acquire(10000L /* 10 sec */);
        }

        boolean isAlarm = (typ == 1);
        // Separate channels let alarm and test each keep their own sound and vibration. From API
        // 26 on, channel settings take precedence over the builder's sound, vibration and
        // priority.
        String ChannelId = (isAlarm) ? "FIRE_ALARM" : "TEST_ALARM";
        String title = (isAlarm) ? getString(R.string.fire_alarm) : getString(R.string.test_alarm);
        String text = String.format(getString(R.string.statusbar_notificatation), Main.getDate(ts, "HH:mm"), Main.getDate(ts, getString(R.string.date_dd_mm_yy)));
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        String uri = "android.resource://" + getPackageName() + "/";
        // Ressourcen-IDs der Alarm- bzw. Testtöne
        String alarmSound = (isAlarm) ? (uri + R.raw.fire_alarm) : (uri + R.raw.test_alarm);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelId);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setLargeIcon(bm);
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setSound(Uri.parse(alarmSound));
        builder.setVibrate(Main.vibratePattern(isAlarm));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.mipmap.ic_trans_fire);
        else
            builder.setSmallIcon(R.mipmap.ic_launcher);

        // No timeout (0): the alarm stays until it is opened or dismissed.
        builder.setTimeoutAfter(0L);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            // The channel is created on every call. Once it exists, Android keeps its original
            // sound and vibration, so changes here do not reach installed channels.
            NotificationChannel notificationChannel = new NotificationChannel(ChannelId, "FFW Alarm", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(Main.vibratePattern(isAlarm));
            notificationChannel.setSound(Uri.parse(alarmSound), attributes);
            notificationChannel.enableLights(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 1710 differs from createNotification's id 0, so sounding alarms and status
        // notices do not replace each other, while a new alarm replaces the previous sounding one.
        notificationManager.notify(1710, builder.build());
    }
}
