/*
 * Carries one text message (sender, body, time, type code, contact details and media flags) for
 * display and speech. It is built from raw values, from the SmsMessage parts of a received SMS, or
 * from a Bundle. The first two resolve the sender to a contact through SmsUtils. toBundle and the
 * Bundle constructor carry every field except the message class, so the details can travel in
 * intent extras. Getters substitute defaults for a missing name or body and keep them.
 */
package au.com.welberel.readtext2me.entities;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.format.DateUtils;

import au.com.welberel.readtext2me.utils.SmsUtils;

public class TextMessageDetails {
    private static final String EXTRAS_CONTACT_ID = "au.com.welberel.readtext2me.EXTRAS_CONTACT_ID";
    private static final String EXTRAS_CONTACT_LOOKUP = "au.com.welberel.readtext2me.EXTRAS_CONTACT_LOOKUP";
    private static final String EXTRAS_CONTACT_NAME = "au.com.welberel.readtext2me.EXTRAS_CONTACT_NAME";
    private static final String EXTRAS_FROM_ADDRESS = "au.com.welberel.readtext2me.EXTRAS_FROM_ADDRESS";
    private static final String EXTRAS_HAS_AUDIO = "au.com.welberel.readtext2me.EXTRAS_HAS_AUDIO";
    private static final String EXTRAS_HAS_IMAGE = "au.com.welberel.readtext2me.EXTRAS_HAS_IMAGE";
    private static final String EXTRAS_HAS_VIDEO = "au.com.welberel.readtext2me.EXTRAS_HAS_VIDEO";
    private static final String EXTRAS_MESSAGE_BODY = "au.com.welberel.readtext2me.EXTRAS_MESSAGE_BODY";
    private static final String EXTRAS_MESSAGE_ID = "au.com.welberel.readtext2me.EXTRAS_MESSAGE_ID";
    private static final String EXTRAS_MESSAGE_TYPE = "au.com.welberel.readtext2me.EXTRAS_MESSAGE_TYPE";
    private static final String EXTRAS_TIMESTAMP = "au.com.welberel.readtext2me.EXTRAS_TIMESTAMP";
    /**
     * Type codes: 0 and 1 are SMS, 2 and 3 are MMS, and the odd value of each pair marks a newly
     * arrived message, as isSms, isNewSms, isMms and isNewMms test.
     */
    public static final int MESSAGE_TYPE_MMS = 2;
    public static final int MESSAGE_TYPE_MMS_NEW = 3;
    public static final int MESSAGE_TYPE_SMS = 0;
    private static final int MESSAGE_TYPE_SMS_NEW = 1;
    private static final String PREFIX = "au.com.welberel.readtext2me.";
    private final Context context;
    private String fromAddress = null;
    private String messageBody = null;
    private long timestamp = 0;
    private String contactId = null;
    private String contactLookupKey = null;
    private String contactName = null;
    private int messageType = 0;
    private long messageId = 0;
    private SmsMessage.MessageClass messageClass = null;
    private boolean containsImage = false;
    private boolean containsAudio = false;
    private boolean containsVideo = false;

    /**
     * Contact lookup runs only when a sender address is given; with a null address the contact
     * fields stay null and getContactName later falls back to the unknown-name string.
     */
    public TextMessageDetails(Context context, String fromAddress, String messageBody, long timestamp, long messageId, int messageType) {
        this.context = context;
        this.fromAddress = fromAddress;
        this.messageBody = messageBody;
        this.timestamp = timestamp;
        this.messageType = messageType;
        if (this.fromAddress != null) {
            determineContactIdentification();
        }
        this.messageId = messageId;
    }

    /**
     * Builds from the PDUs of one received SMS; msgs must hold at least one element, since the
     * sender, class and replace flag all come from the first part.
     */
    public TextMessageDetails(Context context, SmsMessage[] msgs, long smsTimestamp) {
        SmsMessage sms = msgs[0];
        this.context = context;
        this.timestamp = smsTimestamp;
        this.messageType = MESSAGE_TYPE_SMS_NEW;
        this.fromAddress = sms.getDisplayOriginatingAddress();
        this.messageClass = sms.getMessageClass();
        try {
            // A single part, or a replacement message, uses the first part's display body;
            // otherwise the raw body of every part is joined.
            if (msgs.length == 1 || sms.isReplace()) {
                this.messageBody = sms.getDisplayMessageBody();
            } else {
                // Join the parts of a multipart message
                StringBuilder sb = new StringBuilder();
                for (SmsMessage msg : msgs) {
                    // Each part is preceded by a space, so parts "See you" and "soon" give " See
                    // you soon", with a leading space.
                    sb.append(' ');
                    sb.append(msg.getMessageBody());
                }
                this.messageBody = sb.toString();
            }
        } catch (Exception e) {
            // Any failure while reading the parts leaves an empty body rather than null, so the
            // message can still be announced.
            this.messageBody = "";
        }
        determineContactIdentification();
    }

    /**
     * Restores the fields written by toBundle without a new contact lookup; the message class is
     * not in the bundle and stays null. Missing type and id read as 0, so an entry without a type
     * counts as a non-new SMS.
     */
    public TextMessageDetails(Context context, Bundle intentExtras) {
        this.context = context;
        this.fromAddress = intentExtras.getString(EXTRAS_FROM_ADDRESS);
        this.messageBody = intentExtras.getString(EXTRAS_MESSAGE_BODY);
        this.timestamp = intentExtras.getLong(EXTRAS_TIMESTAMP);
        this.contactId = intentExtras.getString(EXTRAS_CONTACT_ID);
        this.contactLookupKey = intentExtras.getString(EXTRAS_CONTACT_LOOKUP);
        this.contactName = intentExtras.getString(EXTRAS_CONTACT_NAME);
        this.messageType = intentExtras.getInt(EXTRAS_MESSAGE_TYPE, 0);
        this.messageId = intentExtras.getLong(EXTRAS_MESSAGE_ID, 0);
        this.containsImage = intentExtras.getBoolean(EXTRAS_HAS_IMAGE);
        this.containsAudio = intentExtras.getBoolean(EXTRAS_HAS_AUDIO);
        this.containsVideo = intentExtras.getBoolean(EXTRAS_HAS_VIDEO);
    }

    /**
     * The formatted number is the fallback display name; a contact match from SmsUtils replaces it
     * along with the id and lookup key, and a null result leaves only the formatted number.
     */
    private void determineContactIdentification() {
        this.contactName = PhoneNumberUtils.formatNumber(this.fromAddress);
        SmsUtils.ContactIdentification contactIdentification = SmsUtils.getPersonIdFromPhoneNumber(this.context, this.fromAddress);
        if (contactIdentification != null) {
            this.contactId = contactIdentification.contactId;
            this.contactLookupKey = contactIdentification.contactLookup;
            this.contactName = contactIdentification.contactName;
        }
    }

    /**
     * Every key written here is read back by the Bundle constructor; a new field must be added to
     * both or it is lost when the details pass through an intent.
     */
    public Bundle toBundle() {
        Bundle intentExtras = new Bundle();
        intentExtras.putString(EXTRAS_FROM_ADDRESS, this.fromAddress);
        intentExtras.putString(EXTRAS_MESSAGE_BODY, this.messageBody);
        intentExtras.putLong(EXTRAS_TIMESTAMP, this.timestamp);
        intentExtras.putString(EXTRAS_CONTACT_ID, this.contactId);
        intentExtras.putString(EXTRAS_CONTACT_LOOKUP, this.contactLookupKey);
        intentExtras.putString(EXTRAS_CONTACT_NAME, this.contactName);
        intentExtras.putInt(EXTRAS_MESSAGE_TYPE, this.messageType);
        intentExtras.putLong(EXTRAS_MESSAGE_ID, this.messageId);
        intentExtras.putBoolean(EXTRAS_HAS_IMAGE, this.containsImage);
        intentExtras.putBoolean(EXTRAS_HAS_AUDIO, this.containsAudio);
        intentExtras.putBoolean(EXTRAS_HAS_VIDEO, this.containsVideo);
        return intentExtras;
    }

    public SmsMessage.MessageClass getMessageClass() {
        return this.messageClass;
    }

    /**
     * Formatting failures yield an empty string rather than an exception.
     */
    public String getFormattedTimestamp() {
        try {
            // Messages from today show only the time; older ones also show the date and year.
            if (DateUtils.isToday(this.timestamp)) {
                return DateUtils.formatDateTime(this.context, this.timestamp, DateUtils.FORMAT_SHOW_TIME);
            }
            return DateUtils.formatDateTime(this.context, this.timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fills a missing name with the system's unknown-name string on first call and keeps it, so
     * later calls return the same value.
     */
    public String getContactName() {
        if (this.contactName == null) {
            this.contactName = this.context.getString(android.R.string.unknownName);
        }
        return this.contactName;
    }

    /**
     * A null body becomes an empty string and is stored, so callers never receive null.
     */
    public String getMessageBody() {
        if (this.messageBody == null) {
            this.messageBody = "";
        }
        return this.messageBody;
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    public boolean isSms() {
        return this.messageType == MESSAGE_TYPE_SMS || this.messageType == MESSAGE_TYPE_SMS_NEW;
    }

    public boolean isNewSms() {
        return this.messageType == MESSAGE_TYPE_SMS_NEW;
    }

    public boolean isMms() {
        return this.messageType == MESSAGE_TYPE_MMS || this.messageType == MESSAGE_TYPE_MMS_NEW;
    }

    public boolean isNewMms() {
        return this.messageType == MESSAGE_TYPE_MMS_NEW;
    }

    public boolean isContainsImage() {
        return this.containsImage;
    }

    public void setContainsImage(boolean containsImage) {
        this.containsImage = containsImage;
    }

    public boolean isContainsAudio() {
        return this.containsAudio;
    }

    public void setContainsAudio(boolean containsAudio) {
        this.containsAudio = containsAudio;
    }

    public boolean isContainsVideo() {
        return this.containsVideo;
    }

    public void setContainsVideo(boolean containsVideo) {
        this.containsVideo = containsVideo;
    }
}
