/*
 * Stand-in for the Android Contacts provider (authority com.android.contacts), which Robolectric
 * lacks; not the real provider. Tests and the start example register it as the host's part. It
 * keeps raw contacts, data rows and settings in an in-memory SQLite database and answers only the
 * queries, inserts and updates that ContactManagerNG and ContactOperations make. Raw contacts with
 * the same name join one contact, as the real provider's aggregator would join them.
 */
package com.ixrero.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class ContactsProviderStub extends ContentProvider {
    private static final String NAME = "'vnd.android.cursor.item/name'";
    private static final String PHONE = "'vnd.android.cursor.item/phone_v2'";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT" + data + ", data_sync1 TEXT)");
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id, r.sourceid, r.account_name, r.account_type"
                + " FROM data_rows d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, count(d._id) > 0 AS has_phone_number"
                + " FROM raw_contacts r LEFT JOIN data_rows d ON d.raw_contact_id = r._id AND d.mimetype = " + PHONE
                + " GROUP BY r.contact_id");
        db.execSQL("CREATE VIEW entities AS SELECT r._id, r.sourceid, d._id AS data_id, d.mimetype, d.data1"
                + " FROM raw_contacts r LEFT JOIN data_rows d ON d.raw_contact_id = r._id");
        db.execSQL("CREATE VIEW names AS SELECT raw_contact_id, trim(ifnull(data2, '') || ' ' || ifnull(data3, '')) AS name"
                + " FROM data_rows WHERE mimetype = " + NAME);
        return true;
    }

    /**
     * contacts; data, data/phones, data/#; raw_contacts (with account_name and account_type
     * parameters), raw_contacts/#/entity; settings.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        String where = null;
        if (table.equals("data") && path.size() > 1) {
            where = path.get(1).equals("phones") ? "mimetype = " + PHONE : "_id = " + ContentUris.parseId(uri);
        } else if (table.equals("raw_contacts") && path.size() == 3) {
            table = "entities";
            where = "_id = " + Long.parseLong(path.get(1));
        } else if (table.equals("raw_contacts") && uri.getQueryParameter("account_name") != null) {
            where = "account_name = " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_name"))
                    + " AND account_type = " + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_type"));
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return db.query(table, projection, where, selectionArgs, null, null, sortOrder);
    }

    /**
     * raw_contacts, data and settings.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insert(table.equals("data") ? "data_rows" : table, "_id", values);
        aggregate();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /**
     * data/#.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored here and only a data/# URI is expected,
        // while the real Contacts provider applies the selection.
        int count = db.update("data_rows", values, "_id = " + ContentUris.parseId(uri), null);
        aggregate();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws in this stub, whereas the real provider deletes rows.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, whereas the real Contacts provider returns a MIME type
        // for its contact URIs.
        return null;
    }

    // each raw contact belongs to the contact of the first raw contact with the same name
    private void aggregate() {
        db.execSQL("UPDATE raw_contacts SET contact_id = ifnull((SELECT min(o.raw_contact_id) FROM names o, names n"
                + " WHERE n.raw_contact_id = raw_contacts._id AND n.name <> '' AND o.name = n.name), _id)");
    }
}
