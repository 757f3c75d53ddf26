/*
 * Broadcasts SMS_RECEIVED with hand-built PDUs and checks whether Main was started. The settings
 * screen stores the sender list and content check, and a listed sender must match in both
 * international and national form. With content checking on, the list entries act as patterns
 * joined by :*:, :&: and :|:. receive encodes each part as its own PDU and idles the main looper
 * so the receiver has run, and alarms turns that into a yes or no.
 */
package quabero.ffw_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences alarm = app.getSharedPreferences("alarm", 0);
    private final SharedPreferences history = app.getSharedPreferences("history", 0);

    @Before
    public void setUp() {
        Main.AlertActiveFlag = false;
        Main.lastAlarmAddInfo = "";
        Main.wakelock = null;
    }

    @Test
    public void smsFromListedNumberStartsAlarm() {
        long now = System.currentTimeMillis() / 1000L * 1000L;   // die PDU kennt nur Sekunden
        receive("01711234567", now, "Brand");
        assertFalse(history.contains("h0"));   // ohne SMSnumbers passiert nichts

        // in Main einstellen
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((EditText) main.findViewById(R.id.sms_numbers)).setText("+491711234567#0309876");
        ((CheckBox) main.findViewById(R.id.notify_test)).setChecked(true);
        // The content check box was left unchecked, so SMScheckContent is stored as false.
        main.findViewById(R.id.save_settings).performClick();
        assertEquals("+491711234567#0309876", alarm.getString("SMSnumbers", null));
        assertFalse(alarm.getBoolean("SMScheckContent", true));
        assertTrue(alarm.getBoolean("notifyTest", false));

        receive("01711234567", now, "Brand Hauptstraße");
        // The sender and a line feed are prefixed to the text, and type 11 marks an SMS alarm.
        assertEquals(11, history.getInt("h0", -1));
        assertEquals(now, history.getLong("ts0", 0));
        assertEquals("SMS (01711234567): \nBrand Hauptstraße", history.getString("msg0", null));
        assertEquals(now, alarm.getLong("lastAlarm", 0));
        assertEquals("SMS (01711234567): \nBrand Hauptstraße", alarm.getString("lastAlarmAddInfo", null));
        assertTrue(alarm.getBoolean("AlertActiveFlag", false));
        assertTrue(Main.AlertActiveFlag);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals(11, started.getIntExtra("typ", -1));
        assertEquals(now, started.getLongExtra("ts", 0));

        // zu alt: nur in den Verlauf
        receive("01711234567", now - 10 * 60000L, "Brand");
        // The old message still becomes entry h1 but starts nothing.
        assertEquals(11, history.getInt("h1", -1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // fremder Absender: nichts
        receive("01719999999", now, "Brand");
        // The unknown sender adds no entry, so the count stays at two.
        assertEquals(2, alarm.getInt("HistoryHeap", 0));
    }

    @Test
    public void numberMatchesInBothForms() {
        // Entries are separated by # and surrounded by spaces. The results below treat +49 and a
        // leading 0 as the same prefix; a number one digit short, or one with neither prefix, does
        // not match.
        alarm.edit().putString("SMSnumbers", " +491711234567#0309876 ").commit();

        assertTrue(alarms("+491711234567", "x"));
        assertTrue(alarms("01711234567", "x"));
        assertTrue(alarms("0309876", "x"));
        assertTrue(alarms("+49309876", "x"));
        assertFalse(alarms("+4930987", "x"));
        assertFalse(alarms("1711234567", "x"));
    }

    @Test
    public void contentPatterns() {
        // With content checking on, SMSnumbers holds patterns; sender 0170 is on no list and still
        // raises alarms.
        alarm.edit().putBoolean("SMScheckContent", true).commit();

        setPattern("BRAND");
        assertTrue(alarms("0170", "Einsatz: BRAND 3"));
        assertFalse(alarms("0170", "Einsatz: brand 3"));
        // Matching is case-sensitive, and both parts of a two-part SMS are joined first, so BR
        // plus AND finds BRAND.
        assertTrue(alarms("0170", "Einsatz: BR", "AND 3"));   // lange SMS in zwei Teilen

        // :*: needs both words in the given order.
        setPattern("Alarm:*:Straße");
        assertTrue(alarms("0170", "Alarm in der Straße"));
        assertFalse(alarms("0170", "Straße Alarm"));

        // :&: needs both words, in any order.
        setPattern("Feuer:&:Wehr");
        assertTrue(alarms("0170", "Wehr zum Feuer"));
        assertFalse(alarms("0170", "Feuer"));

        // The expected results read as THL alone, or Brand together with B3.
        setPattern("THL:|:Brand:&:B3");
        assertTrue(alarms("0170", "THL 1"));
        assertTrue(alarms("0170", "Brand B3"));
        assertFalse(alarms("0170", "Brand B2"));
    }

    private void setPattern(String pattern) {
        alarm.edit().putString("SMSnumbers", pattern).commit();
    }

    /** true, wenn die SMS einen Alarm ausgelöst hat. */
    private boolean alarms(String sender, String... parts) {
        receive(sender, System.currentTimeMillis(), parts);
        // getNextStartedActivity also consumes the intent, so each call sees only its own start.
        return shadowOf(app).getNextStartedActivity() != null;
    }

    /** Sendet SMS_RECEIVED mit einer GSM-SMS-DELIVER-PDU je Teil, wie das System es tut. */
    private void receive(String sender, long time, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu(sender, time, parts[i], i + 1, parts.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so idling it finishes delivery before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] pdu(String sender, long time, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);   // keine SMSC-Adresse
        out.write(parts > 1 ? 0x44 : 0x04);   // SMS-DELIVER, mehrteilig mit Kopf
        String digits = sender.replace("+", "");
        // The address length counts digits, not bytes, after the plus is removed.
        out.write(digits.length());
        // 0x91 is written for a sender given with a plus, 0x81 otherwise.
        out.write(sender.startsWith("+") ? 0x91 : 0x81);
        semiOctets(out, digits);
        out.write(0x00);   // PID
        out.write(0x08);   // DCS: UCS-2
        // The timestamp is formatted in UTC, and "00" is appended as the time-zone field, giving
        // 14 digits in 7 bytes. Seconds are the finest unit, which is why the test rounds now.
        SimpleDateFormat scts = new SimpleDateFormat("yyMMddHHmmss");
        scts.setTimeZone(TimeZone.getTimeZone("UTC"));
        semiOctets(out, scts.format(new Date(time)) + "00");
        // Two bytes per character, matching the UCS-2 coding byte; for this coding the length byte
        // counts bytes.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // For more than one part, a six-byte header carries the part count and this part's number;
        // 42 is the same for every part of one message.
        byte[] udh = parts > 1 ? new byte[] {5, 0, 3, 42, (byte) parts, (byte) part} : new byte[0];
        // Covers header and text in one byte, so together they must stay under 256 bytes.
        out.write(udh.length + ud.length);
        out.write(udh, 0, udh.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        // Swaps each digit pair and pads an odd count with F: "12345" becomes 0x21, 0x43, 0xF5.
        if (digits.length() % 2 == 1)
            digits += "F";
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
    }
}
