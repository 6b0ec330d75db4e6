/*
 * Content providers registered in tests under the contacts and MMS authorities. Both extend a base
 * class that reports successful creation and throws on every insert, update and delete. They
 * answer queries from static fields that a test sets before broadcasting. Contacts maps the last
 * path segment of a lookup URI to a name. Mms serves an inbox row, a sender address and a list of
 * parts for one stored message, but only for the exact paths and selections it checks. Because the
 * fields are static, they outlive a single test unless a test resets them.
 */
package au.com.welberel.readtext2me;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content providers that stand in for the phone's contacts and MMS store in tests.
 */
public class TestProviders {

    private abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes throw, so any insert, delete or update made by the code under test fails
            // loudly instead of being silently ignored.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /** Answers PhoneLookup filter queries from the numbers in {@link #names}. */
    public static class Contacts extends ReadOnlyProvider {
        /**
         * This map is static and shared by every instance and every test class; ReadAloudTest
         * clears it in setUp.
         */
        public static final Map<String, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor's columns follow the caller's projection, so the row values must be in
            // the order _ID, LOOKUP_KEY, DISPLAY_NAME. An unknown number yields an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last path segment is the decoded number. For example, a lookup of 0412345678
            // finds "Alice" once a test has put that entry.
            String name = names.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[] { "42", "lookup-42", name });
            }
            return cursor;
        }
    }

    /** An MMS store holding at most the one message set by {@link #store}. */
    public static class Mms extends ReadOnlyProvider {
        /**
         * An id of 0 means the store is empty: the inbox query returns no rows.
         */
        static long id;
        static String from;
        static final List<String[]> parts = new ArrayList<>();

        /** parts: content type and text of each part, in order. */
        public static void store(long messageId, String sender, String[]... messageParts) {
            id = messageId;
            from = sender;
            // Clearing first keeps parts from an earlier store call out of the new message.
            parts.clear();
            for (String[] part : messageParts) {
                parts.add(part);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            // The inbox row carries two values, the id and a fixed timestamp, in that order, so
            // the caller must ask for exactly two columns.
            if (path.equals("/inbox") && id != 0) {
                cursor.addRow(new Object[] { id, 1766000000L });
            } else if (path.equals("/" + id + "/addr") && "type=?".equals(selection) && "137".equals(selectionArgs[0])) {
                cursor.addRow(new Object[] { from });
            } else if (path.equals("/part") && "mid=?".equals(selection) && String.valueOf(id).equals(selectionArgs[0])) {
                for (String[] part : parts) {
                    cursor.addRow(part);
                }
            }
            return cursor;
        }
    }
}
