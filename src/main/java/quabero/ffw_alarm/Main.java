/*
 * Shows a pending alarm on this screen, along with the settings for SMS alarms and the message
 * history. onCreate restores AlertActiveFlag, lastAlarmAddInfo and HistoryHeap from the "alarm"
 * preferences and wires the save and acknowledge buttons. It then passes the starting intent to
 * showAlarm; onNewIntent does the same for an intent that reaches a running instance. Nothing
 * rings unless the flag is true and the intent carries a "typ" extra. Sound and vibration run
 * until quittieren or onDestroy calls stopAlarm, and onResume rebuilds the history list each time
 * the screen comes back.
 */
package quabero.ffw_alarm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Hauptbildschirm: die Alarmanzeige (nur solange ein Alarm aktiv ist), die Einstellungen, die SMS
 * und FirebaseMessaging lesen, und der Verlauf, neueste Einträge zuerst.
 */
public class Main extends Activity {

    // Werden von FirebaseMessaging und SMS gesetzt
    public static long lastTest = 0;
    public static long lastAlarm = 0;
    public static String lastAlarmAddInfo = "";
    /**
     * Restored from the "alarm" preferences in onCreate and cleared together with that stored
     * value in quittieren; showAlarm does nothing while it is false.
     */
    public static boolean AlertActiveFlag = false;
    public static boolean AuthStatus = false;
    public static boolean AuthAlarm = false;
    public static boolean AuthSuccessful = false;
    public static PowerManager.WakeLock wakelock = null;

    // Anzahl der Einträge im Verlauf
    private static int HistoryHeap = 0;

    /**
     * Only one player and one vibrator are tracked, so showAlarm calls stopAlarm first; otherwise
     * a second alarm intent would leave the earlier player looping.
     */
    private MediaPlayer player = null;
    private Vibrator vibrator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // One preference file holds the alert flag, the SMS settings and the history counter.
        // HistoryHeap is read from it only here; afterwards this class changes it only through
        // increaseHeap.
        final SharedPreferences settings = getSharedPreferences("alarm", MODE_PRIVATE);
        AlertActiveFlag = settings.getBoolean("AlertActiveFlag", false);
        lastAlarmAddInfo = settings.getString("lastAlarmAddInfo", "");
        HistoryHeap = settings.getInt("HistoryHeap", 0);

        // Kanal für FirebaseMessaging.createNotification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not fail, so this can run on every
            // onCreate.
            NotificationChannel channel = new NotificationChannel("Alarm-Notify", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Einstellungen für SMS und Probealarm
        final EditText numbers = findViewById(R.id.sms_numbers);
        final CheckBox checkContent = findViewById(R.id.sms_check_content);
        final CheckBox notifyTest = findViewById(R.id.notify_test);
        numbers.setText(settings.getString("SMSnumbers", ""));
        checkContent.setChecked(settings.getBoolean("SMScheckContent", false));
        notifyTest.setChecked(settings.getBoolean("notifyTest", false));

        findViewById(R.id.save_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes all three settings together. commit is synchronous, so the values are
                // stored before the click returns, which SmsTest relies on when it reads them
                // right after performClick.
                SharedPreferences.Editor edit = settings.edit();
                edit.putString("SMSnumbers", numbers.getText().toString());
                edit.putBoolean("SMScheckContent", checkContent.isChecked());
                edit.putBoolean("notifyTest", notifyTest.isChecked());
                edit.commit();
            }
        });

        findViewById(R.id.quittieren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quittieren();
            }
        });

        // A launcher intent has no "typ" extra, so on a normal start the alarm panel stays hidden.
        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest alarm intent instead of the one that
        // first created the activity.
        setIntent(intent);
        showAlarm(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so entries written while the activity was paused show up.
        showHistory();
    }

    @Override
    protected void onDestroy() {
        // Releases the player and stops vibration so neither outlives the activity.
        stopAlarm();
        super.onDestroy();
    }

    /**
     * Zeigt den Alarm über dem Sperrbildschirm, spielt den Ton und vibriert, bis quittiert wird.
     * Typ 0 ist ein Probealarm, 1 und 11 (SMS) sind Alarme.
     */
    private void showAlarm(Intent intent) {
        if (!AlertActiveFlag || intent == null || !intent.hasExtra("typ"))
            return;

        // A missing "ts" falls back to the current time. Every typ other than 0 counts as a real
        // alarm, so 1 and 11 both use the fire-alarm sound and pattern.
        final int typ = intent.getIntExtra("typ", 1);
        final long ts = intent.getLongExtra("ts", System.currentTimeMillis());
        final boolean isAlarm = (typ != 0);

        // Lets the window appear above the lock screen, switch the display on and keep it on while
        // the alarm is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((TextView) findViewById(R.id.alarm_title)).setText(isAlarm ? R.string.fire_alarm : R.string.test_alarm);
        ((TextView) findViewById(R.id.alarm_time)).setText(String.format(getString(R.string.statusbar_notificatation), getDate(ts, "HH:mm"), getDate(ts, getString(R.string.date_dd_mm_yy))));
        ((TextView) findViewById(R.id.alarm_info)).setText(lastAlarmAddInfo);
        findViewById(R.id.alarm_panel).setVisibility(View.VISIBLE);

        // Releases sound and vibration left over from an earlier alarm before new ones start.
        stopAlarm();
        // Any failure while setting up audio is only logged, so the panel and vibration still go
        // ahead without sound.
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + (isAlarm ? R.raw.fire_alarm : R.raw.test_alarm)));
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("Main", "Alarmton: " + e.getMessage());
        }

        // With no vibrator service there is simply no vibration. Repeat index 0 restarts the
        // pattern from its first element, so vibration continues until cancel.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(vibratePattern(isAlarm), 0);
    }

    /**
     * Each resource is released only if present, so this can run before every alarm, on
     * acknowledge and in onDestroy.
     */
    private void stopAlarm() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * Clears the flag both in memory and in the preferences, so a later onCreate does not bring
     * the alarm back.
     */
    private void quittieren() {
        stopAlarm();
        AlertActiveFlag = false;
        SharedPreferences.Editor edit = getSharedPreferences("alarm", MODE_PRIVATE).edit();
        edit.putBoolean("AlertActiveFlag", false);
        edit.commit();
        findViewById(R.id.alarm_panel).setVisibility(View.GONE);
    }

    /**
     * Liest den Verlauf, den FirebaseMessaging.saveHistory und SMS.saveHistory schreiben: h<n> (Typ),
     * ts<n>, msg<n> und name<n>. Eine Zeile je Eintrag, neueste zuerst.
     */
    private void showHistory() {
        // Entries live in their own "history" file under keys numbered from 0, and HistoryHeap is
        // one past the highest index.
        SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
        ArrayList<String> lines = new ArrayList<String>();

        // Counts down so the newest entry comes first; with HistoryHeap 3 it reads 2, 1, 0. An
        // index without h<n> is skipped rather than ending the loop.
        for (int i = HistoryHeap - 1; i >= 0; i--) {
            if (!history.contains("h" + i))
                continue;
            // Line layout is date and time, two spaces, then the type label. Any name follows in
            // parentheses and any msg after a colon, with line feeds turned into spaces, so
            // "Übung\nam Gerätehaus" becomes "Übung am Gerätehaus".
            String line = getDate(history.getLong("ts" + i, 0), getString(R.string.date_dd_mm_yy) + " HH:mm")
                    + "  " + getString(typName(history.getInt("h" + i, -1)));
            if (history.contains("name" + i))
                line += " (" + history.getString("name" + i, "") + ")";
            if (history.contains("msg" + i))
                line += ": " + history.getString("msg" + i, "").replace('\n', ' ');
            lines.add(line);
        }

        ((ListView) findViewById(R.id.history)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    /**
     * Any code not listed, including the -1 returned when h<n> is absent, maps to typ_unknown.
     */
    private static int typName(int typ) {
        switch (typ) {
            case 0: return R.string.test_alarm;
            case 1: return R.string.fire_alarm;
            case 3: return R.string.typ_alive;
            case 4: return R.string.typ_server;
            case 5: return R.string.typ_info;
            case 6: return R.string.typ_check;
            case 11: return R.string.typ_sms;
        }
        return R.string.typ_unknown;
    }

    // Ein neuer Eintrag im Verlauf
    public static void increaseHeap() {
        // Changes only the static counter; nothing is written to the preferences here.
        HistoryHeap++;
    }

    public static String getDate(long ts, String pattern) {
        // Builds a new formatter on each call, using the default locale and time zone; ts is in
        // milliseconds.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ts));
    }

    /**
     * Pause, Vibration, Pause, ... in Millisekunden; ein Alarm vibriert länger als ein Probealarm.
     */
    public static long[] vibratePattern(boolean isAlarm) {
        // The first element is the initial delay, then vibration and pause alternate. One alarm
        // cycle lasts 1000+500+1000+500+1000+1000 = 5000 ms; one test-alarm cycle lasts 2000 ms,
        // with 500 ms of vibration.
        if (isAlarm)
            return new long[] {0, 1000, 500, 1000, 500, 1000, 1000};
        return new long[] {0, 500, 1500};
    }
}
