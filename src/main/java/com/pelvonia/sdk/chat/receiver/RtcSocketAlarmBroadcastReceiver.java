/*
 * Schedules and cancels a one-minute wake-up alarm that closes the CommunicationService socket.
 * setAlarm records APP_IS_IN_BACKGROUND as true in the PREFS_APP preferences, then arms an
 * RTC_WAKEUP alarm that targets this receiver. cancelAlarm records the flag as false and cancels
 * the matching PendingIntent. When the alarm fires, onReceive closes the socket unless the intent
 * carries the STOP_ALARM extra.
 */
package com.pelvonia.sdk.chat.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.pelvonia.sdk.chat.service.CommunicationService;

public final class RtcSocketAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key that marks an intent built by cancelAlarm, so stopCommunicationService can tell it
     * apart from a fired alarm.
     */
    private static final String STOP_ALARM = "com.pelvonia.sdk.SOCKET_EXTRA_NEEDED_TO_CANCEL_ALARM";
    /**
     * 1000 ms × 60 = 60,000 ms, added to the current wall-clock time when the alarm is armed.
     */
    private static final long ONE_MINUTE_SOCKET_CLOSE_DELAY = 1000 * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        stopCommunicationService(context, intent);
    }

    /**
     * Synchronized on the receiver instance; the socket is closed only when the STOP_ALARM key is
     * absent from the extras.
     */
    private synchronized void stopCommunicationService(Context context,
                                                       Intent intent) {
        Bundle extras = intent.getExtras();
        // Only a fired alarm closes the socket; cancel requests carry the STOP_ALARM extra
        if (!extras.containsKey(STOP_ALARM)) {
            CommunicationService.closeSocket();
        }
    }

    /**
     * Marks the app as backgrounded before arming the alarm, so the stored flag is already true
     * when the socket-close alarm is pending.
     */
    public void setAlarm(Context context) {

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        setAppInBackground(context, true);
        Intent intent = new Intent(context, RtcSocketAlarmBroadcastReceiver.class);
        // Request code 0 and a plain component intent; cancelAlarm must build an equal
        // PendingIntent for its cancel to reach this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // From KitKat on, set() may be deferred or batched, so setExact keeps the close at one
        // minute; earlier versions fire set() at the given time.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + ONE_MINUTE_SOCKET_CLOSE_DELAY, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + ONE_MINUTE_SOCKET_CLOSE_DELAY, pi);
        }
    }

    /**
     * commit() writes synchronously, so the flag is stored before setAlarm or cancelAlarm
     * continues.
     */
    private void setAppInBackground(Context context, boolean isBackground) {
        SharedPreferences sp = context.getSharedPreferences("PREFS_APP", Context.MODE_PRIVATE);
        sp.edit().putBoolean("APP_IS_IN_BACKGROUND", isBackground).commit();
    }

    /**
     * Extras are ignored when PendingIntents are matched, so this intent still matches the one
     * from setAlarm and cancels it despite the added STOP_ALARM extra.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, RtcSocketAlarmBroadcastReceiver.class);
        intent.putExtra(STOP_ALARM, true);
        setAppInBackground(context, false);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
