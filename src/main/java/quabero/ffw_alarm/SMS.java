/*
 * Handles the incoming-SMS broadcast. readAlarmNumbers loads the "alarm" preferences into the two
 * static fields. onReceive then joins the PDU bodies and, at the last part, tests either the
 * sender (isAlarmNr) or the text (hasAlarmContent), depending on check_content. A match is written
 * by saveHistory whatever its age, which also mirrors the latest alarm into Main's static fields.
 * Only a recent match reaches doAlarm, which takes a partial wake lock and starts Main with type
 * 11 and the message timestamp. readAlarmNumbers must run before either matcher, because both read
 * the fields it fills.
 */
package quabero.ffw_alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Receiver for incoming SMS. The parts of a broadcast (one long SMS) are matched as one text, so it
 * raises at most one alarm per broadcast, if the message is no older than five minutes. The
 * settings are static and are reread on every broadcast.
 */
public class SMS extends BroadcastReceiver {

    /**
     * In number mode this is the lowercased list wrapped in '#', so each entry can be found as
     * "#entry#". In content mode it is the raw keyword expression.
     */
    private static String alarm_numbers = "";
    /**
     * True matches only the message text; false matches only the sender. Each matcher returns
     * false when the other mode is active.
     */
    private static boolean check_content = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                // Parsing is skipped when no list of at least two characters is stored.
                if(!readAlarmNumbers(context)){
                    return; //close
                }

                try {

                    // Each element is the raw byte array of one part of the message.
                    final Object[] pdu = (Object[]) bundle.get("pdus");
                    final SmsMessage[] message = new SmsMessage[pdu.length];
                    String body = "";

                    for (int i = 0; i < pdu.length; i++) {
                        message[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                        String sender = message[i].getOriginatingAddress().trim();
                        // body accumulates every part's text, so at the last part content holds
                        // the whole message, trimmed. sender is re-read per part, and the last
                        // part's value is the one tested.
                        String content = (body += message[i].getMessageBody()).trim();
                        if (i < pdu.length - 1) continue;   // erst mit dem letzten Teil prüfen

                        if(isAlarmNr(sender) || hasAlarmContent(content)){
                            Log.e("SMS_ALERT", sender + ": " + content);
                            long alert_time = message[i].getTimestampMillis();
                            String AdditionalInfos = "SMS (" + sender + "): \n" + content;
                            saveHistory(context, AdditionalInfos, alert_time );

                            // Example: a message stamped six minutes ago gives 360000 ms, which
                            // exceeds 300000. It is saved to history but raises no alarm.
                            if(System.currentTimeMillis() - alert_time <= 5*60*1000) { //max. 5 Minute alte SMS -> Alarm
                                doAlarm(context, sender, AdditionalInfos, alert_time);
                                return;
                            }

                        }

                    }
                } catch (Exception e) {
                    Log.e("Exception caught", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns false when the list is missing, shorter than two characters, or blank in number
     * mode. check_content is updated even then, while alarm_numbers keeps its previous value.
     * Example: "0123#ABC " becomes "#0123#abc#" in number mode but stays untouched in content
     * mode.
     */
    private boolean readAlarmNumbers(Context context) {
        SharedPreferences settings = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        check_content = settings.getBoolean("SMScheckContent", false);
        String alarm_numbers_tmp = settings.getString("SMSnumbers", null);
        if (alarm_numbers_tmp == null || alarm_numbers_tmp.length() < 2) {
            return false;
        }else{
            if(check_content){
                alarm_numbers = alarm_numbers_tmp;
            }else {
                alarm_numbers_tmp = alarm_numbers_tmp.trim();
                if (alarm_numbers_tmp.length() == 0) {
                    return false;
                }
                alarm_numbers = "#" + alarm_numbers_tmp.toLowerCase() + "#";
            }
            return true;
        }
    }

    /**
     * Also tries the other form of a +49 number. Example: sender "+49123" is looked up as
     * "#+49123#" and then as "#0123#", and sender "0123" as "#0123#" and then "#+49123#".
     */
    private boolean isAlarmNr(String nr){ //setting in SharedPreferences: alarm_numbers auf "nr" überwachen
        if(check_content) return false;
        if(nr == null) return false;
        nr = nr.toLowerCase();
        if(nr.length() == 0) return false;
        if(alarm_numbers.indexOf("#" + nr + "#") != -1) {
            return true;
        }else{ //optional another number-check
            if(nr.startsWith("0")){
                if(alarm_numbers.indexOf("#+49" + nr.substring(1) + "#") != -1) return true;
            }else if(nr.startsWith("+49")){
                if(alarm_numbers.indexOf("#0" + nr.substring(3) + "#") != -1) return true;
            }
        }

        return (alarm_numbers.indexOf("#" + nr + "#") != -1);
    }

    /**
     * ':|:' separates alternatives. Each alternative may hold ':&:' terms, and each term may hold
     * ':*:' ordered pieces. Operators are honoured only when the expression is longer than four
     * characters; otherwise, or when none occurs, the whole expression must appear in the text.
     * Matching is case-sensitive. Example: "Fire:&:Street:*:5" matches "Fire in Street 5".
     */
    private boolean hasAlarmContent(String content){ //setting in SharedPreferences: alarm_numbers auf "content" überwachen
        if(!check_content) return false;
        if(null == content || alarm_numbers.length() < 2) return false;

        if(alarm_numbers.length() > 4) {
            if (alarm_numbers.contains(":|:")) { //or
                String[] alarm_keywords = alarm_numbers.split(":\\|:");
                for (String alarm_keyword : alarm_keywords) {
                    if (checkContentAND(alarm_keyword, content)) {
                        return true;
                    }
                }
                return false;
            } else if (alarm_numbers.contains(":&:")) { //and
                return checkContentAND(alarm_numbers, content);
            } else if (alarm_numbers.contains(":*:")) {
                return checkContentWILDCARD(alarm_numbers, content);
            }
        }
        //simple contains
        return content.contains(alarm_numbers);
    }

    /**
     * Pieces must appear in order without overlapping, because each search starts where the
     * previous piece ended. Example: "A:*:B" matches "xAyB" (A at 1, B searched from 2 and found
     * at 3) but not "BA". split drops trailing empty pieces, so "A:*:" yields one piece and is
     * matched literally.
     */
    private boolean checkContentWILDCARD(String alarm_keyword, String message) {
        String[] parts = alarm_keyword.split(":\\*:");
        if (parts.length < 2) {
            return message.contains(alarm_keyword);
        }
        int fromIndex = 0;
        for (String part : parts) {
            int index = message.indexOf(part, fromIndex);
            if (index == -1) {
                return false;
            }
            fromIndex = index + part.length();
        }

        return true;
    }

    /**
     * Each term is tested against the whole message independently, so the order between terms does
     * not matter.
     */
    private boolean checkContentAND(String alarm_keyword, String message) {
        String[] query = alarm_keyword.split(":&:");
        for (String part : query) {
            if (!checkContentWILDCARD(part, message)) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * The wake lock is taken before the activity starts. NEW_TASK is required because a receiver's
     * context is not an activity. The other flags bring an existing Main forward instead of
     * stacking a new one. Type 11 matches the type saveHistory stores.
     */
    private void doAlarm(Context context, String alert_source, String AdditionalInfos, long alert_time) {
        setWakeLock(context);
        Intent intent = new Intent(context, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("typ", 11);
        intent.putExtra("ts", alert_time);
        Log.d("ALC", "Firebase send Intent...");
        context.startActivity(intent);
    }

    /**
     * Reuses Main's lock while it is held. Otherwise it acquires a partial lock that releases
     * itself after 30 seconds and stores it in Main.wakelock, where the next call finds it held.
     */
    private void setWakeLock(Context context) {
        if(Main.wakelock == null || !Main.wakelock.isHeld()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelock:SMS");
                wl.acquire(30*1000);
                Main.wakelock = wl;
            }
        }
    }


    /**
     * HistoryHeap is the next free slot. Example: heap 3 writes h3 (type 11), ts3 and, for
     * non-empty text, msg3, then sets HistoryHeap to 4. The history entry is committed before the
     * counter. The latest alarm fields are both persisted and copied into Main's static fields.
     */
    public void saveHistory(Context context, String AdditionalInfos,long alert_time ){
        SharedPreferences settings = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        int heap = settings.getInt("HistoryHeap", 0);
        SharedPreferences history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_h = history.edit();
        editor_h.putInt("h" + heap, 11);
        editor_h.putLong("ts" + heap, alert_time);
        if (AdditionalInfos != null && AdditionalInfos.length() > 0) {
            editor_h.putString("msg" + heap, AdditionalInfos);
        }
        editor_h.commit();
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("HistoryHeap", heap + 1);
        editor.putLong("lastAlarm", alert_time);
        Main.lastAlarm = alert_time;
        editor.putString("lastAlarmAddInfo", AdditionalInfos);
        Main.lastAlarmAddInfo = AdditionalInfos;
        editor.putBoolean("AlertActiveFlag", true);
        Main.AlertActiveFlag = true;
        editor.commit();
        Main.increaseHeap();
    }
}
