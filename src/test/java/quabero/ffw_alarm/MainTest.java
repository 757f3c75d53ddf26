/*
 * Checks Main from two entry points. An SMS alarm intent must show the panel above the lock
 * screen, with looping sound and vibration until acknowledged. A launcher start must show only the
 * history, newest first, refreshed on resume. setUp clears the alarm flag and lets
 * ShadowMediaPlayer accept any source and hand each created player to the test.
 */
package quabero.ffw_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;

    @Before
    public void setUp() {
        Main.AlertActiveFlag = false;
        // Default media info for every source lets prepare succeed without real audio; the create
        // listener keeps the latest player, the one showAlarm made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    @Test
    public void smsAlarmShowsScreenUntilQuittiert() {
        long ts = System.currentTimeMillis();
        // setUp cleared the flag, so the test relies on this call to set AlertActiveFlag and
        // lastAlarmAddInfo; without them showAlarm would return early.
        new SMS().saveHistory(app, "SMS (0171): \nBrand Hauptstraße", ts);

        // so wie SMS.doAlarm Main startet
        Intent intent = new Intent(app, Main.class).setFlags(876806144).putExtra("typ", 11).putExtra("ts", ts);
        // setup runs create, start and resume, so showAlarm and showHistory have both run by the
        // time get returns.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();

        assertEquals("Feueralarm", text(main, R.id.alarm_title));
        // The date pattern resource resolves to dd.MM.yy here.
        assertEquals("Alarmierung um " + Main.getDate(ts, "HH:mm") + " Uhr am " + Main.getDate(ts, "dd.MM.yy"), text(main, R.id.alarm_time));
        assertEquals("SMS (0171): \nBrand Hauptstraße", text(main, R.id.alarm_info));
        assertEquals(View.VISIBLE, main.findViewById(R.id.alarm_panel).getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse("android.resource://quabero.ffw_alarm/" + R.raw.fire_alarm), shadowOf(player).getSourceUri());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Comparing only the length still tells the alarm pattern (7 entries) from the test-alarm
        // pattern (3).
        assertEquals(Main.vibratePattern(true).length, shadowOf(vibrator).getPattern().length);

        main.findViewById(R.id.quittieren).performClick();

        assertFalse(Main.AlertActiveFlag);
        assertFalse(app.getSharedPreferences("alarm", 0).getBoolean("AlertActiveFlag", true));
        // END is the state after release, so stopAlarm released the player rather than pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(View.GONE, main.findViewById(R.id.alarm_panel).getVisibility());
    }

    @Test
    public void historyListsNewestFirst() throws Exception {
        FirebaseMessaging fcm = Robolectric.buildService(FirebaseMessaging.class).create().get();
        // Fixed timestamps keep the order clear: 1700000600000 is 600000 ms, ten minutes, after
        // 1700000000000.
        fcm.saveHistory(5, "Übung\nam Gerätehaus", 1700000000000L, "/topics/ffw_nord_STATUS");
        new SMS().saveHistory(app, "SMS (0171): Brand", 1700000600000L);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launch).setup();
        Main main = controller.get();

        // kein Alarm über den Launcher: die Alarmanzeige bleibt verborgen
        assertEquals(View.GONE, main.findViewById(R.id.alarm_panel).getVisibility());
        ListView history = main.findViewById(R.id.history);
        assertEquals(2, history.getAdapter().getCount());
        // The later SMS comes first, and the info message's line feed has become a space.
        assertEquals(Main.getDate(1700000600000L, "dd.MM.yy HH:mm") + "  SMS-Alarm: SMS (0171): Brand", history.getAdapter().getItem(0));
        assertEquals(Main.getDate(1700000000000L, "dd.MM.yy HH:mm") + "  Info: Übung am Gerätehaus", history.getAdapter().getItem(1));

        // ein neuer Eintrag, während Main läuft
        fcm.saveHistory(3, null, 1700001200000L, null);
        // Pause and resume rerun showHistory, which sets a new adapter on the same ListView
        // fetched above.
        controller.pause().resume();
        assertEquals(Main.getDate(1700001200000L, "dd.MM.yy HH:mm") + "  Alive", history.getAdapter().getItem(0));
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
