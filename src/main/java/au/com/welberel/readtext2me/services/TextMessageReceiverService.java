/*
 * Runs as a foreground service started from the SMS receiver, decides whether a received SMS or
 * MMS should be read aloud, and hands it to TextMessageReaderService. doWakefulWork picks a
 * handler by the intent action (and, for MMS, the WAP push MIME type), gated by the per-type read
 * preference. Each handler checks the optional Bluetooth headset requirement and the READ_SMS
 * permission, then builds a TextMessageDetails. notifyMessageReceived drops class 0 SMS, empty
 * messages from unknown senders and messages during calls, before readText logs an analytics event
 * and starts the reader service. doWakefulWork ends with stopWakefulWork whichever branch ran.
 */
package au.com.welberel.readtext2me.services;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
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

/**
 * Background service to process a New Text (SMS/MMS) Message.
 */
public class TextMessageReceiverService extends WakefulService {

    private static final String LOG_TAG = "TextMessageReceiverService";

    private static final String ACTION_SMS_RECEIVED = Telephony.Sms.Intents.SMS_RECEIVED_ACTION;
    private static final String ACTION_MMS_RECEIVED = Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION;

    /**
     * A WAP push must carry this MIME type to be treated as MMS; other WAP push payloads fall
     * through to the "Nothing to process" branch.
     */
    private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

    /**
     * Set in onCreate, which runs before onStartCommand, so readText can use it.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void doWakefulWork(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();

        LogUtils.i(LOG_TAG, "Received SMS/MMS - action=" + action + ", type=" + type);

        if (ACTION_SMS_RECEIVED.equals(action)) {

            boolean readSmsEnabled = PreferencesUtils.readNewSmsMessages(this);

            LogUtils.i(LOG_TAG, "ReadNewSms=" + readSmsEnabled);

            if (readSmsEnabled) {
                handleSmsReceived(intent);
            }

        } else if (ACTION_MMS_RECEIVED.equals(action) && MMS_DATA_TYPE.equals(type)) {

            boolean readMmsEnabled = PreferencesUtils.readNewMmsMessages(this);

            LogUtils.i(LOG_TAG, "ReadNewMms=" + readMmsEnabled);

            if (readMmsEnabled) {
                handleMmsReceived(intent);
            }

        } else {
            LogUtils.d(LOG_TAG, "Nothing to process");
        }

        // The handlers return early without stopping anything, relying on this call to remove the
        // notification and stop the service after this one intent.
        stopWakefulWork();
    }

    /**
     * Handle the "SMS_RECEIVED" intent.
     *
     * @param intent Broadcast intent.
     */
    private void handleSmsReceived(Intent intent) {

        if (PreferencesUtils.requiresBluetooth(getApplicationContext())) {

            LogUtils.d(LOG_TAG, "Sms Received - requires Bluetooth, checking connection...");

            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            // -1 when there is no Bluetooth adapter
            int profile = -1;
            if (bta != null) {
                // Only STATE_CONNECTED passes the check below, so a connecting or disconnected
                // headset, or -1 with no adapter, drops the message.
                profile = bta.getProfileConnectionState(BluetoothHeadset.HEADSET);
            }

            if (profile != BluetoothHeadset.STATE_CONNECTED) {
                LogUtils.d(LOG_TAG, "No Bluetooth connection - current state: " + profile);
                return;
            }
        }

        if (!hasPermissionToReadSms()) {
            LogUtils.w(LOG_TAG, "No permissions enabled to read SMS!");
            return;
        }

        if (intent.getExtras() != null) {

            SmsMessage[] messages = null;
            // From KitKat the platform parses the PDUs in the intent; older releases use the
            // SmsUtils helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            } else {
                messages = SmsUtils.getMessagesFromIntent(intent);
            }

            if (messages != null) {
                LogUtils.d(LOG_TAG, "Received " + messages.length + " messages");

                // All parts delivered in one broadcast become a single TextMessageDetails, stamped
                // with the time it was handled here.
                notifyMessageReceived(new TextMessageDetails(this, messages, System.currentTimeMillis()));
            }

        } else {
            LogUtils.w(LOG_TAG, "Broadcast intent has empty bundle!");
        }
    }

    /**
     * Handle the "WAP_PUSH_RECEIVED" intent.
     *
     * @param intent Broadcast intent.
     */
    private void handleMmsReceived(Intent intent) {

        if (PreferencesUtils.requiresBluetooth(getApplicationContext())) {

            LogUtils.d(LOG_TAG, "Mms Received - requires Bluetooth, checking connection...");

            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            // -1 when there is no Bluetooth adapter
            int profile = -1;
            if (bta != null) {
                profile = bta.getProfileConnectionState(BluetoothHeadset.HEADSET);
            }

            if (profile != BluetoothHeadset.STATE_CONNECTED) {
                LogUtils.d(LOG_TAG, "No Bluetooth connection - current state: " + profile);
                return;
            }
        }

        if (!hasPermissionToReadSms()) {
            LogUtils.w(LOG_TAG, "No permissions enabled to read MMS!");
            return;
        }

        if (intent.getExtras() != null) {

            // The MMS content is fetched through the service context rather than parsed from the
            // intent; the extras check above only guards that the broadcast had a bundle.
            TextMessageDetails mms = MmsMessages.getMmsFromIntent(this);

            if (mms != null) {
                LogUtils.d(LOG_TAG, "Received MMS message");
                notifyMessageReceived(mms);
            } else {
                LogUtils.w(LOG_TAG, "Unable to create TextMessageDetails from MMS!");
            }

        } else {
            LogUtils.w(LOG_TAG, "Broadcast intent has empty bundle!");
        }
    }

    /**
     * Check to see if we have the permission to read SMS/MMS messages.
     *
     * @return True if we have the permission
     */
    private boolean hasPermissionToReadSms() {
        // Before Marshmallow permissions are granted at install, so only M and later need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkRC = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            if (checkRC != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Text message received.
     *
     * @param textMessageDetails Text message details
     */
    private void notifyMessageReceived(TextMessageDetails textMessageDetails) {

        // Class 0 messages are skipped; the isSms test keeps MMS details from being judged by
        // message class.
        if (textMessageDetails.isSms() && textMessageDetails.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
            LogUtils.i(LOG_TAG, "Ignoring SMS of message class 0");
            return;
        }

        // A message whose contact resolved to the platform's unknown-name string and whose body is
        // exactly "" is dropped; a null body does not match and goes on.
        if (getString(android.R.string.unknownName).equals(textMessageDetails.getContactName())
                && "".equals(textMessageDetails.getMessageBody())) {
            LogUtils.d(LOG_TAG, "Empty SMS");
            return;
        }

        TelephonyManager telephonyManger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // With no telephony service the message is still read; otherwise it is read only when the
        // call state is CALL_STATE_IDLE, so a ringing or active call skips it.
        boolean canSpeakNotification = telephonyManger == null || telephonyManger.getCallState() == TelephonyManager.CALL_STATE_IDLE;

        if (canSpeakNotification) {
            readText(textMessageDetails);
        } else {
            LogUtils.i(LOG_TAG, "Call In Progress - skipping...");
        }
    }

    /**
     * Read the text message.
     *
     * @param textMessageDetails Text message details
     */
    private void readText(TextMessageDetails textMessageDetails) {
        if (textMessageDetails != null) {

            if (textMessageDetails.isMms()) {
                // Logs MMS and SMS reads under separate item ids of the same feature.
                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_SMS, AdMobUtils.FIREBASE_ITEM_ID_READ_NEW_MMS);
            } else {
                AdMobUtils.logFirebaseEvent(firebaseAnalytics, AdMobUtils.FIREBASE_FEATURE_SMS, AdMobUtils.FIREBASE_ITEM_ID_READ_NEW_SMS);
            }

            // start the reader service
            Intent readTextIntent = new Intent(this, TextMessageReaderService.class);
            // The details travel as a Bundle keyed by the full class name of TextMessageDetails.
            readTextIntent.putExtra(TextMessageDetails.class.getName(), textMessageDetails.toBundle());
            // Going through sendWakefulWork starts the reader as a foreground service on Android O
            // and later as well.
            WakefulService.sendWakefulWork(this, readTextIntent);
        }
    }
}
