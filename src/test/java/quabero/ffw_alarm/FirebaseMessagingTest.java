/*
 * Feeds data messages into the FirebaseMessaging service the way the messaging SDK does. Each test
 * checks what a message type leaves behind: history entries, notifications, Main's static flags,
 * the started alarm activity and the message ids queued for the server. setUp resets those flags
 * and grants overlay permission so every test starts from the same state. deliver builds and hands
 * over the intent, and awaitReport drains the main looper until the stored id list reaches the
 * expected value. Two tests start a local AlarmServer to see what actually arrives over HTTPS.
 */
package quabero.ffw_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import alarmserver.AlarmServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The three preference files are read directly: "alarm" for flags and settings, "history" for
     * entries and "msgids" for ids still to be reported.
     */
    private final SharedPreferences alarm = app.getSharedPreferences("alarm", 0);
    private final SharedPreferences history = app.getSharedPreferences("history", 0);
    private final SharedPreferences msgids = app.getSharedPreferences("msgids", 0);

    @Before
    public void setUp() {
        Main.AlertActiveFlag = false;
        Main.AuthStatus = false;
        Main.AuthAlarm = false;
        Main.AuthSuccessful = false;
        Main.wakelock = null;
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void alarmStartsMain() {
        // Sent one minute ago, which still counts as current; oldAlarmGetsOnlySilentNotification
        // shows that ten minutes does not.
        long sent = System.currentTimeMillis() - 60000L;
        // Extras are given as key/value pairs. The "elect" value 7 is appended to the stored
        // message after a blank line as "An ID: 7".
        deliver(sent, "typ", "alarm", "msg", "Brand", "elect", "7", "mid", "m1234");

        assertEquals(1, history.getInt("h0", -1));
        assertEquals("Brand\n\nAn ID: 7", history.getString("msg0", null));
        assertTrue(Main.AlertActiveFlag);
        assertEquals("Feueralarm", title(shadowOf(notifications).getNotification(0)));
        // getLatestWakeLock returns the last wake lock created, so this shows the alarm path
        // acquired one and still holds it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // getNextStartedActivity pops the next recorded start and returns null once none are left.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("typ", -1));
        assertEquals(sent, started.getLongExtra("ts", 0));
        // Server nicht erreichbar: die ID bleibt für die nächste Meldung
        awaitReport("m1234");
    }

    @Test
    public void alarmWithoutOverlayPermissionSoundsNotification() {
        // Without overlay permission no activity is started; instead notification 1710 on the
        // FIRE_ALARM channel carries the alarm.
        ShadowSettings.setCanDrawOverlays(false);
        deliver(System.currentTimeMillis(), "typ", "alarm", "msg", "Brand");

        Notification sounding = shadowOf(notifications).getNotification(1710);
        assertEquals("FIRE_ALARM", sounding.getChannelId());
        assertEquals("Feueralarm", title(sounding));
        assertEquals(0, sounding.getTimeoutAfter());   // bleibt stehen, bis sie geöffnet wird
        assertNotNull(notifications.getNotificationChannel("FIRE_ALARM"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oldAlarmGetsOnlySilentNotification() {
        // Ten minutes old, the alarm is recorded and shown as an ordinary notification, but there
        // is no alarm notification and no activity.
        deliver(System.currentTimeMillis() - 10 * 60000L, "typ", "alarm", "msg", "Brand");

        assertEquals(1, history.getInt("h0", -1));
        assertEquals("Feueralarm", title(shadowOf(notifications).getNotification(0)));
        assertNull(shadowOf(notifications).getNotification(1710));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void testAlarmOnlyForListedIds() {
        long now = System.currentTimeMillis();
        // With notifyTest still off, a test alarm leaves no trace at all.
        deliver(now, "typ", "test", "msg", "Probe");
        assertFalse(history.contains("h0"));   // notifyTest aus

        // With notifyTest on and own ID 12, a test alarm only passes when 12 is in the
        // comma-separated elect list: "3,4" is dropped, while "3,12" is stored as type 0 and
        // starts Main with typ 0.
        alarm.edit().putBoolean("notifyTest", true).putInt("myID", 12).commit();
        deliver(now, "typ", "test", "msg", "Probe", "elect", "3,4");
        assertFalse(history.contains("h0"));
        assertNull(shadowOf(app).getNextStartedActivity());

        deliver(now, "typ", "test", "msg", "Probe", "elect", "3,12");
        assertEquals(0, history.getInt("h0", -1));
        assertEquals("Probe\n\nAn ID: 3,12", history.getString("msg0", null));
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("typ", -1));

        // An elect value that is a single blank counts as no list, so the test alarm is accepted
        // as the next entry, h1.
        deliver(now, "typ", "test", "msg", "Probe", "elect", " ");
        assertEquals(0, history.getInt("h1", -1));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverAndInfoMessagesSplitAtLineFeed() {
        long now = System.currentTimeMillis();
        // A server message is split at the line feed into title and body; without a line feed the
        // title falls back to a fixed label.
        deliver(now, "typ", "server", "msg", "Wartung\nHeute ab 20 Uhr");
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Wartung", title(n));
        assertEquals("Heute ab 20 Uhr", n.extras.getString(Notification.EXTRA_TEXT));

        deliver(now, "typ", "server", "msg", "Neustart");
        assertEquals("Nachricht vom Server:", title(shadowOf(notifications).getNotification(0)));

        deliver(now, "typ", "info", "msg", "Übung am Freitag");
        n = shadowOf(notifications).getNotification(0);
        assertEquals("Info:", title(n));
        assertEquals("Übung am Freitag", n.extras.getString(Notification.EXTRA_TEXT));
        // The third entry, index 2, is the info message, stored as type 5.
        assertEquals(5, history.getInt("h2", -1));

        // An info message without msg gets the body "n.a.".
        deliver(now, "typ", "info");
        n = shadowOf(notifications).getNotification(0);
        assertEquals("Info:", title(n));
        assertEquals("n.a.", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void checkMessageStoredOnlyTheFirstTime() {
        long now = System.currentTimeMillis();
        // check "0" sets AuthStatus both in memory and as AUTH_STATUS, is stored as type 6, and
        // uses its first line as the title.
        deliver(now, "typ", "check", "check", "0", "msg", "Status\nverbunden");
        assertTrue(Main.AuthStatus);
        assertTrue(alarm.getBoolean("AUTH_STATUS", false));
        assertEquals(6, history.getInt("h0", -1));
        assertEquals("Status", title(shadowOf(notifications).getNotification(0)));

        // cancelAll clears the first notification so that a repeated post would be visible. The
        // same check then adds no entry, leaving HistoryHeap at 1, and posts nothing.
        notifications.cancelAll();
        deliver(now, "typ", "check", "check", "0", "msg", "Status\nverbunden");
        assertEquals(1, alarm.getInt("HistoryHeap", 0));
        assertNull(shadowOf(notifications).getNotification(0));

        // check "1" sets the alarm check and overall success; a message without a line feed gets
        // the generic title.
        deliver(now, "typ", "check", "check", "1", "msg", "Alarm geprüft");
        assertTrue(alarm.getBoolean("AUTH_ALARM", false));
        assertTrue(alarm.getBoolean("AuthSuccessful", false));
        assertTrue(Main.AuthSuccessful);
        assertEquals("Nachricht:", title(shadowOf(notifications).getNotification(0)));
    }

    @Test
    public void aliveOnlyWritesHistoryAndReportsKeepingIdsWhileServerDown() {
        // An id left from an earlier report is queued before the alive message arrives.
        FirebaseMessaging.saveMsgIDs(app, "m0001");
        deliver(System.currentTimeMillis(), "typ", "alive", "mid", "m0002");

        assertEquals(3, history.getInt("h0", -1));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // With no server reachable, both ids stay queued in one string, with an "i" between them.
        awaitReport("m0001im0002");
    }

    @Test
    public void reportReachesAlarmServer() throws Exception {
        FirebaseMessaging.saveMsgIDs(app, "m0001");
        AlarmServer.receivedIds.clear();
        // Starts AlarmServer on port 443 with the keystore under target; once the report gets
        // through, the stored list becomes empty.
        HttpsServer server = AlarmServer.start(443, "target/alarmserver.p12", "alarmserver");
        try {
            deliver(System.currentTimeMillis(), "typ", "alive", "mid", "m0002");
            awaitReport("");
        } finally {
            server.stop(0);
        }
        // Both ids arrived together in one report.
        assertEquals("[m0001im0002]", AlarmServer.receivedIds.toString());
    }

    @Test
    public void requestsKeepTheirQuery() throws Exception {
        AlarmServer.receivedIds.clear();
        HttpsServer server = AlarmServer.start(443, "target/alarmserver.p12", "alarmserver");
        try {
            // One request is built with URLConnection and added parameters, the other is passed to
            // UrlC.SimpleGET with the query already in the URL; both must reach the server with
            // their msg_id.
            URLConnection get = new URLConnection();
            get.setHost("service.example");
            get.setGETMethod();
            get.addParams("action", "valid_fcm");
            get.addParams("msg_id", "m0003");
            assertTrue(get.connect("alarmmodul_auth3.php"));

            new UrlC(app).SimpleGET("https://service.example/alarmmodul_auth3.php?action=valid_fcm&msg_id=m0004", true);
            // Polls up to 400 times at 50 ms, about 20 seconds, until both ids have arrived.
            for (int i = 0; i < 400 && AlarmServer.receivedIds.size() < 2; i++)
                Thread.sleep(50);
        } finally {
            server.stop(0);
        }
        assertEquals("[m0003, m0004]", AlarmServer.receivedIds.toString());
    }

    /** Stellt die Nachricht zu, wie das FCM-SDK es tut: der im Manifest eingetragene Dienst bekommt sie in handleIntent. */
    private void deliver(long sentTime, String... data) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Fails if the manifest no longer routes MESSAGING_EVENT to FirebaseMessaging.
        assertEquals(FirebaseMessaging.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "/topics/ffw_nord_ALARM");
        // The tests vary only the sent time to switch between a current and an old alarm; the
        // sender topic stays fixed.
        intent.putExtra("google.sent_time", sentTime);
        // data holds alternating keys and values; an odd count would throw on data[i + 1].
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // A fresh service instance is created for each message.
        Robolectric.buildService(FirebaseMessaging.class).create().get().handleIntent(intent);
    }

    /** Wartet, bis UrlC die Antwort auf die Meldung im Haupt-Thread abgegeben und die Liste gespeichert hat. */
    private void awaitReport(String storedIds) {
        // Allows the report up to 20 seconds. Each round runs the tasks queued on the main looper,
        // where the reply is handled, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 20000L;
        while (!storedIds.equals(msgids.getString("MsgIDs", null)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        // If time ran out, this assertion reports the list that is actually stored.
        assertEquals(storedIds, msgids.getString("MsgIDs", null));
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }
}
