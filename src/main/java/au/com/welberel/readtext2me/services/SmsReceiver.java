/*
 * Receives new-message broadcasts and, only when the preferences enable the service, the current
 * day and the current time, forwards a copy of the broadcast to TextMessageReceiverService through
 * WakefulService.sendWakefulWork. Otherwise it only logs why the message was dropped.
 */
package au.com.welberel.readtext2me.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.welberel.readtext2me.utils.LogUtils;
import au.com.welberel.readtext2me.utils.PreferencesUtils;

/**
 * New Text (SMS/MMS) Message Received Receiver.
 * <p>
 * Passes the received broadcast on to {@link TextMessageReceiverService} when the
 * service is enabled for the current day and time.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean enabled = PreferencesUtils.enabled(context);

        LogUtils.checkDiagnostics(context);

        LogUtils.d("SmsReceiver", "New message received - enabled=" + enabled);

        if (enabled) {
            if (PreferencesUtils.checkEnabledForDayOfWeek(context)) {
                if (PreferencesUtils.checkEnabledForTimeOfDay(context)) {
                    // The result code goes on the original intent before it is copied, so the copy
                    // handed to the service carries it under the "result" key.
                    intent.putExtra("result", getResultCode());
                    Intent localIntent = new Intent(intent);
                    // setClass turns the copied broadcast into an explicit service intent while
                    // keeping its action, type and extras, which the service uses to tell SMS from
                    // MMS.
                    localIntent.setClass(context, TextMessageReceiverService.class);
                    WakefulService.sendWakefulWork(context, localIntent);
                } else {
                    LogUtils.i("SmsReceiver", "Services disabled during current time");
                }
            } else {
                LogUtils.i("SmsReceiver", "Services disabled during current day");
            }
        }
    }
}
