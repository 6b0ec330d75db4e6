/*
 * Receives incoming SMS and WAP-push MMS broadcasts as queued work and filters each one by the
 * user's preferences, an optional Bluetooth headset requirement, the READ_SMS permission, message
 * class, emptiness and the phone's call state. Messages that pass are handed to
 * TextMessageReaderService. onHandleWork routes by action to handleSmsReceived or
 * handleMmsReceived. Both build a TextMessageDetails and pass it to notifyMessageReceived, which
 * calls readText. The context and firebaseAnalytics fields are set in onCreate before any work
 * runs, and every later step reads them.
 */
package au.com.welberel.readtext2me.services;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import au.com.welberel.readtext2me.entities.TextMessageDetails;
import au.com.welberel.readtext2me.utils.AdMobUtils;
import au.com.welberel.readtext2me.utils.LogUtils;
import au.com.welberel.readtext2me.utils.MmsMessages;
import au.com.welberel.readtext2me.utils.PreferencesUtils;
import au.com.welberel.readtext2me.utils.SmsUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SmsReceiverService extends JobIntentService {

    private static final String LOG_TAG = "SmsReceiverService";

    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * An MMS arrives as a WAP push, and onHandleWork also requires MMS_DATA_TYPE, so WAP pushes
     * with any other type are ignored.
     */
    private static final String ACTION_MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onHandleWork, so these fields are ready for every job this service
        // handles.
        context = getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        LogUtils.i(LOG_TAG, "Received SMS/MMS - action=" + action + ", type=" + type);

        // Each branch checks its own preference first. When the preference is off, the message is
        // only logged and then dropped.
        if (ACTION_SMS_RECEIVED.equals(action)) {
            boolean readNewSmsMessages = PreferencesUtils.readNewSmsMessages(context);
            LogUtils.i(LOG_TAG, "ReadNewSms=" + readNewSmsMessages);
            if (readNewSmsMessages) {
                handleSmsReceived(intent);
            }
        } else if (ACTION_MMS_RECEIVED.equals(action) && MMS_DATA_TYPE.equals(type)) {
            boolean readNewMmsMessages = PreferencesUtils.readNewMmsMessages(context);
            LogUtils.i(LOG_TAG, "ReadNewMms=" + readNewMmsMessages);
            if (readNewMmsMessages) {
                handleMmsReceived(intent);
            }
        }
    }

    private void handleSmsReceived(Intent intent) {
        if (PreferencesUtils.requiresBluetooth(getApplicationContext())) {
            LogUtils.d(LOG_TAG, "Sms Received - requires Bluetooth, checking connection...");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter yields -1, which never equals STATE_CONNECTED. On a device without
            // Bluetooth, every message is dropped while the Bluetooth setting is on.
            int currentState = bluetoothAdapter != null ? bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) : -1;
            if (currentState != BluetoothHeadset.STATE_CONNECTED) {
                LogUtils.d(LOG_TAG, "No Bluetooth connection - current state: " + currentState);
                return;
            }
        }

        // Without the permission, the message is only logged, never read.
        if (!hasPermissionToReadSms()) {
            LogUtils.w(LOG_TAG, "No permissions enabled to read SMS!");
        } else {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                SmsMessage[] messages = null;
                // From KitKat the platform parser is used, and older releases fall back to
                // SmsUtils. A multipart SMS gives several SmsMessage parts, which become one
                // TextMessageDetails stamped with the current time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                } else {
                    messages = SmsUtils.getMessagesFromIntent(intent);
                }

                // When parsing returns null, nothing is logged or read.
                if (null != messages) {
                    LogUtils.d(LOG_TAG, "Received " + messages.length + " messages");
                    TextMessageDetails details = new TextMessageDetails(context, messages, System.currentTimeMillis());
                    notifyMessageReceived(details);
                }
            } else {
                LogUtils.w(LOG_TAG, "Broadcast intent has empty bundle!");
            }
        }
    }

    private void handleMmsReceived(Intent intent) {
        if (PreferencesUtils.requiresBluetooth(getApplicationContext())) {
            LogUtils.d(LOG_TAG, "Mms Received - requires Bluetooth, checking connection...");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int currentState = bluetoothAdapter != null ? bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) : -1;
            if (currentState != BluetoothHeadset.STATE_CONNECTED) {
                LogUtils.d(LOG_TAG, "No Bluetooth connection - current state: " + currentState);
                return;
            }
        }

        if (!hasPermissionToReadSms()) {
            LogUtils.w(LOG_TAG, "No permissions enabled to read MMS!");
        } else {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // The bundle is only checked for presence. MmsMessages is given the service itself
                // rather than the intent, and a null result is logged and dropped.
                TextMessageDetails details = MmsMessages.getMmsFromIntent(this);
                if (null != details) {
                    LogUtils.d(LOG_TAG, "Received MMS message");
                    notifyMessageReceived(details);
                } else {
                    LogUtils.w(LOG_TAG, "Unable to create TextMessageDetails from MMS!");
                }
            } else {
                LogUtils.w(LOG_TAG, "Broadcast intent has empty bundle!");
            }
        }
    }

    private boolean hasPermissionToReadSms() {
        // Runtime permissions start at Marshmallow. Below that, the install-time grant is assumed,
        // so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void notifyMessageReceived(TextMessageDetails details) {
        // Class 0 SMS are skipped. The isSms test keeps this check from applying to MMS details.
        if (details.isSms() && details.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
            LogUtils.i(LOG_TAG, "Ignoring SMS of message class 0");
        } else if (context.getString(android.R.string.unknownName).equals(details.getContactName()) &&
          "".equals(details.getMessageBody())) {
            // Reached when the contact name equals the platform's unknown-name string and the body
            // is exactly empty. Both conditions must hold, so an unknown sender with text is still
            // read.
            LogUtils.d(LOG_TAG, "Empty SMS");
        } else {
            boolean isIdle;
            // When TelephonyManager is unavailable, the phone is treated as idle and the message
            // is read. A ringing or off-hook state skips the message outright, and it is not kept
            // for later.
            TelephonyManager mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTM != null) {
                isIdle = mTM.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            } else {
                isIdle = true;
            }

            if (isIdle) {
                readText(details);
            } else {
                LogUtils.i(LOG_TAG, "Call In Progress - skipping...");
            }
        }
    }

    private void readText(TextMessageDetails details) {
        if (details != null) {
            if (details.isMms()) {
                // The analytics event records whether an MMS or an SMS is about to be read, before
                // the read request is sent.
                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_SMS, AdMobUtils.FIREBASE_ITEM_ID_READ_NEW_MMS);
            } else {
                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_SMS, AdMobUtils.FIREBASE_ITEM_ID_READ_NEW_SMS);
            }

            Intent readIntent = new Intent(context, TextMessageReaderService.class);
            // The details travel as a bundle under the TextMessageDetails class name, so the
            // reader service must read the extra with that same key.
            readIntent.putExtra(TextMessageDetails.class.getName(), details.toBundle());
            WakefulService.sendWakefulWork(context, readIntent);
        }
    }

}
