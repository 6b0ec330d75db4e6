/*
 * Resolves a sender address to a contact's id, lookup key and display name, and rebuilds
 * SmsMessage objects from the raw PDUs of a received SMS broadcast. The contact lookup queries the
 * PhoneLookup filter URI only after a preference check, and closes its cursor on every path. Both
 * helpers are static, keep no state, and return null when there is nothing to give, so callers
 * must check for null.
 */
package au.com.welberel.readtext2me.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;

public class SmsUtils {

    private static final String LOG_TAG = "SmsUtils";

    /**
     * The contact found for a phone number.
     */
    public static class ContactIdentification {
        /**
         * These three are filled from columns 0, 1 and 2 of the lookup's projection, so they must
         * stay in the order _ID, LOOKUP_KEY, DISPLAY_NAME; any of them is null if the provider's
         * row holds null.
         */
        public final String contactId;
        public final String contactLookup;
        public final String contactName;

        ContactIdentification(String contactId, String contactLookup, String contactName) {
            this.contactId = contactId;
            this.contactLookup = contactLookup;
            this.contactName = contactName;
        }
    }

    /**
     * Looks the number up in the contacts; null when there is no address, no permission to read
     * the contacts, or no contact with that number.
     */
    public static ContactIdentification getPersonIdFromPhoneNumber(Context context, String address) {
        // Returning here keeps a null address away from Uri.encode and means no query is made
        // without the permission check passing.
        if (TextUtils.isEmpty(address) || !PreferencesUtils.canUseContactDetails(context)) {
            return null;
        }

        // Uri.encode keeps the whole number in one path segment, escaping characters such as '+'
        // and spaces; for example "+61 412" becomes "%2B61%20412".
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // An empty cursor fails moveToFirst and falls through to null; when several contacts
            // share the number, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                return new ContactIdentification(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException from the resolver, is logged and swallowed,
            // and the method returns null.
            LogUtils.e(LOG_TAG, "Contact lookup failed", e);
        } finally {
            // The finally block closes the cursor on the early return, on the exception path and
            // on the no-match path alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Parses the "pdus" of an SMS_RECEIVED broadcast, for releases without
     * Telephony.Sms.Intents.getMessagesFromIntent; null when the intent carries none.
     */
    @SuppressWarnings("deprecation")
    public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null) {
            return null;
        }
        // One SmsMessage is built per PDU, in broadcast order, so the parts of a long message
        // arrive as separate entries.
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            // This is the deprecated single-argument createFromPdu, which takes no format
            // argument; that is why the method suppresses deprecation warnings.
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }
}
