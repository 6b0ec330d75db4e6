/*
 * Builds the details of the newest inbox MMS from three content provider queries run in turn. The
 * inbox sorted by date gives the message id and time. The message's address table gives the
 * sender. The part table gives the text and the kinds of media attached. Each cursor is closed
 * before the variable is reused for the next query. An error in the first query is logged and
 * yields null. The result is tagged as a new MMS and carries the media flags.
 */
package au.com.welberel.readtext2me.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import au.com.welberel.readtext2me.entities.TextMessageDetails;

/**
 * Reads the newest MMS in the inbox from the MMS content provider.
 */
public class MmsMessages {

    private static final String LOG_TAG = "MmsMessages";

    private static final Uri MMS_INBOX = Uri.parse("content://mms/inbox");
    private static final Uri MMS_PARTS = Uri.parse("content://mms/part");
    /**
     * The PDU header field of the sender's address (PduHeaders.FROM).
     */
    private static final String ADDRESS_TYPE_FROM = "137";

    /**
     * The sender, the text parts joined by spaces and whether image, audio or video parts are
     * attached; null when the inbox is empty or cannot be read.
     */
    public static TextMessageDetails getMmsFromIntent(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long messageId;
        long timestamp;

        Cursor cursor = null;
        try {
            // Sorting by date, newest first, makes the first row the latest message.
            cursor = resolver.query(MMS_INBOX, new String[] { "_id", "date" }, null, null, "date DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // This id ties together the address and part queries below.
            messageId = cursor.getLong(0);
            // MMS dates are stored in seconds
            timestamp = cursor.getLong(1) * 1000;
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "Unable to read the MMS inbox", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String address = null;
        try {
            // Rows are filtered by address type; if no row matches, the address stays null.
            cursor = resolver.query(Uri.parse("content://mms/" + messageId + "/addr"), new String[] { "address" },
                    "type=?", new String[] { ADDRESS_TYPE_FROM }, null);
            if (cursor != null && cursor.moveToFirst()) {
                address = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        StringBuilder body = new StringBuilder();
        boolean hasImage = false;
        boolean hasAudio = false;
        boolean hasVideo = false;
        try {
            cursor = resolver.query(MMS_PARTS, new String[] { "ct", "text" },
                    "mid=?", new String[] { String.valueOf(messageId) }, null);
            // The null check sits in the loop condition, so a null cursor leaves the body empty
            // and every media flag false.
            while (cursor != null && cursor.moveToNext()) {
                String contentType = cursor.getString(0);
                // Parts without a content type are skipped.
                if (contentType == null) {
                    continue;
                }
                // Text parts are joined in the order the provider returns them, with single spaces
                // between them; parts "Hi" and "there" give "Hi there".
                if ("text/plain".equals(contentType) && cursor.getString(1) != null) {
                    if (body.length() > 0) {
                        body.append(' ');
                    }
                    body.append(cursor.getString(1));
                } else if (contentType.startsWith("image/")) {
                    hasImage = true;
                } else if (contentType.startsWith("audio/")) {
                    hasAudio = true;
                } else if (contentType.startsWith("video/")) {
                    hasVideo = true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A message with no text parts still yields details, with an empty body.
        TextMessageDetails details = new TextMessageDetails(context, address, body.toString(), timestamp, messageId,
                TextMessageDetails.MESSAGE_TYPE_MMS_NEW);
        details.setContainsImage(hasImage);
        details.setContainsAudio(hasAudio);
        details.setContainsVideo(hasVideo);
        return details;
    }
}
