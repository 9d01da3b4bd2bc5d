/*
 * Installs a provider with at most one contact and answers the app's contact picks through
 * Robolectric's record of started activities.
 */
package dev.cyvelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone's contacts app, which Robolectric lacks: the one contact named at the
 * start (-Dcontact=NAME). It answers an activity's pick of a contact (ACTION_PICK on
 * ContactsContract.Contacts.CONTENT_URI) as a user choosing that contact, with RESULT_OK and the
 * contact's URI, or cancels the pick when no contact is named; and, as a provider for the authority
 * com.android.contacts, it answers the display_name of that contact's URI.
 */
public final class ContactsStandIn extends ContentProvider {
    private static final long ID = 1;
    private String name;

    /** Installs the contacts app with the one contact {@code name} (null or "": none). */
    public static ContactsStandIn install(String name) {
        ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        contacts.name = name == null || name.isEmpty() ? null : name;
        return contacts;
    }

    /** Answers each pick of a contact that {@code activity} started since the last call. */
    public void answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (!Intent.ACTION_PICK.equals(started.intent.getAction())
                    || !ContactsContract.Contacts.CONTENT_URI.equals(started.intent.getData())) continue;
            if (name == null) shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            else shadow.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ID)));
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] values, String order) {
        // With no contact named, the contact's URI gives null here, where the Android contacts
        // provider returns an empty cursor.
        if (name == null || !uri.equals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ID))) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int c = 0; c < row.length; c++) {
            if (projection[c].equals(ContactsContract.Contacts.DISPLAY_NAME)) row[c] = name;
            else throw new IllegalArgumentException("contacts stand-in: no column " + projection[c]);
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("the contacts stand-in is read-only"); }
    @Override public int delete(Uri uri, String selection, String[] values) { throw new UnsupportedOperationException("the contacts stand-in is read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("the contacts stand-in is read-only"); }
}
