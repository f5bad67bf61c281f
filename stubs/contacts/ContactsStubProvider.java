/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have; it is on the test class path only. It keeps the numbers and names inserted into it
 * and answers ContactsContract.PhoneLookup queries for a number with that contact's DISPLAY_NAME.
 * Like the phone's provider, it refuses callers that do not hold READ_CONTACTS.
 */
package contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.Map;

public class ContactsStubProvider extends ContentProvider {

    private final Map<String, String> names = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Stores the contact given by the values' PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.put(values.getAsString(PhoneLookup.NUMBER), values.getAsString(PhoneLookup.DISPLAY_NAME));
        return uri;
    }

    /** Answers a PhoneLookup.CONTENT_FILTER_URI query: one row for a known number, none otherwise. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires READ_CONTACTS");
        }
        String number = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        // Only an exact match of the number gives a row here, while the phone's PhoneLookup
        // matches numbers loosely.
        if (names.containsKey(number)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns other than name and number get the fixed value 1 here; the phone's
                // provider returns each column's real value.
                row[i] = PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? names.get(number)
                        : PhoneLookup.NUMBER.equals(projection[i]) ? number : 1;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
