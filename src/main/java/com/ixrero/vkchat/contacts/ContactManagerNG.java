/*
 * Reads and writes the device contacts database for the chat account. Local contacts with a phone
 * number are gathered as AggregatedContact objects with one name and one number each, then tagged
 * with the chat user id found in a profile data row and sorted. updateContacts maps the account's
 * raw contacts by source id, then creates raw contacts for user ids not yet present and rewrites
 * the name, mobile phone and profile rows of those that are. All those changes are queued in one
 * BatchOperation that is flushed as it grows. The nested query classes fix the projections,
 * selections and column positions these queries rely on.
 */
package com.ixrero.vkchat.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.contacts.model.AggregatedContact;
import com.ixrero.vkchat.contacts.operations.BatchOperation;
import com.ixrero.vkchat.contacts.operations.ContactOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactManagerNG {
    private static final String TAG = "CONTACT MANAGER FUCK";

    /**
     * Inserts a Settings row for this account name that sets whether its ungrouped contacts are
     * shown; the type written is the AccountParams constant, not a.type.
     */
    public static void setAccountContactsVisibility(Context context, Account a, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(Settings.ACCOUNT_NAME, a.name);
        values.put(Settings.ACCOUNT_TYPE, AccountParams.ACCOUNT_TYPE);
        values.put(Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        context.getContentResolver().insert(Settings.CONTENT_URI, values);
    }

    /**
     * Returns one AggregatedContact per aggregated contact that has a phone number, in ascending
     * contact id order; the account argument is not read. Each hit costs two more queries in
     * getAggregatedContact, so the work grows with the size of the address book.
     */
    public static List<AggregatedContact> getContacts(final Context context, Account account) {
        Log.i(TAG, "*** Looking for local contacts with phone number attached");
        final List<AggregatedContact> phoneContacts = new ArrayList<>();
        final Cursor cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
                null, ContactsContract.Contacts._ID + " ASC");
        while (true) {
            if (!cur.moveToNext()) break;
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            // The value is read as a string and parsed; since the selection already limits rows to
            // HAS_PHONE_NUMBER=1, this check passes for every row returned.
            int hasPhoneNumber = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
            if (hasPhoneNumber > 0) {
                AggregatedContact aggregatedContact = getAggregatedContact(context, Integer.parseInt(id));
                phoneContacts.add(aggregatedContact);
            }
        }
        cur.close();
        Log.d("END", "Got all Contacts");
        return phoneContacts;
    }

    /**
     * Rewrites the structured name of the raw contact that owns the profile row for userId,
     * leaving its other data rows as they are. Both lookups return 0 when no profile row carries
     * this user id, and their long results are narrowed to int.
     */
    public static void updateUserById(Context context, int userId, String firstName, String lastName) {
        int contactId = (int) lookupContact(context.getContentResolver(), userId);
        int rawContactId = (int) lookupRawContact(context.getContentResolver(), userId);
        // Reads every data row of that raw contact with the DataQuery projection, so the DataQuery
        // column constants index into this cursor.
        final Cursor c = context.getContentResolver().query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[]{String.valueOf(rawContactId)}, null);
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                final String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // updateName receives the old given and family name read from the row together
                    // with the new ones; the queued batch is executed only once, after the loop.
                    contactOp.updateName(uri,
                            c.getString(DataQuery.COLUMN_GIVEN_NAME), c.getString(DataQuery.COLUMN_FAMILY_NAME),
                            firstName, lastName);
                }
            }
        } finally {
            c.close();
        }
        // Runs after the finally block, so the cursor is already closed when the batch is
        // executed.
        batchOperation.execute();
    }

    /**
     * Loads the phone contacts, fills in each one's sort letter and chat user id, then orders the
     * list so contacts with a user id come first.
     */
    public static List<AggregatedContact> getAllContactsSorted(final Context context, Account account) {
        final List<AggregatedContact> contacts = getContacts(context, account);
        final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        for (AggregatedContact contact : contacts) {
            int contactId = contact.getContactId();
            // Sort letter precedence: first character of the last name, else of the first name,
            // else char 0 when only a phone number is present; a contact with none of the three
            // keeps whatever sort letter it already had. Example: last name "Smith" gives 'S'; an
            // empty last name with first name "Anna" gives 'A'.
            if (contact.getLastName() != null && contact.getLastName().length() != 0) {
                contact.setSortLetter(contact.getLastName().charAt(0));
            } else {
                if (contact.getFirstName() != null && contact.getFirstName().length() != 0) {
                    contact.setSortLetter(contact.getFirstName().charAt(0));
                } else {
                    if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() != 0) {
                        // Char 0 is the smallest char value, so such contacts sort ahead of named
                        // ones within their group.
                        contact.setSortLetter((char) 0);
                    }
                }
            }
            //lookup if contact is vkchat now:
            Cursor c = context.getContentResolver().query(
                    Data.CONTENT_URI,
                    new String[]{
                            Data._ID,
                            Data.DATA1
                    },
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + AccountParams.Columns.MIME_PROFILE + "'",
                    new String[]{String.valueOf(contactId)}, null);
            try {
                // DATA1 of a profile row holds the user id as text, the same value ProfileQuery
                // matches on; when a contact has several profile rows, the last one read wins.
                while (c.moveToNext()) {
                    String userId = c.getString(1);
                    //contact is a vk user
                    contact.setUserId(Integer.parseInt(userId));
                }

            } finally {
                c.close();
            }
        }
        //sort by SortLetter, but if userid != 0 first
        Collections.sort(contacts, new Comparator<AggregatedContact>() {
            @Override
            public int compare(AggregatedContact lhs, AggregatedContact rhs) {
                //a contact with vkuserid goes before one without
                if (lhs.getUserId() == 0) {
                    // Example: lhs id 0 and rhs id 42 returns 1, placing rhs first; two ids of 0,
                    // or two non-zero ids, fall through to the letter comparison.
                    if (rhs.getUserId() != 0) {
                        return 1;
                    }
                } else if (rhs.getUserId() == 0) {
                    return -1;
                }
                //if both have or both lack vkuserId then compare just by name
                if (lhs.getSortLetter() == rhs.getSortLetter()) return 0;
                // Compares raw char values, so uppercase sorts before lowercase ('B' is 66 and 'a'
                // is 97, giving -1). Collections.sort is stable, so contacts with equal letters
                // keep the ascending contact id order from getContacts.
                return lhs.getSortLetter() >= rhs.getSortLetter() ? 1 : -1;
            }
        });
        return contacts;
    }

    /**
     * Same steps as getAllContactsSorted, but only contacts with at least one profile row are
     * collected and returned; the rest of the getContacts list is dropped.
     */
    public static List<AggregatedContact> getTelegramContacts(final Context context, Account account) {
        final List<AggregatedContact> contacts = getContacts(context, account);
        final List<AggregatedContact> resultContacts = new ArrayList<>();
        final Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        for (AggregatedContact contact : contacts) {
            int contactId = contact.getContactId();
            if (contact.getLastName() != null && contact.getLastName().length() != 0) {
                contact.setSortLetter(contact.getLastName().charAt(0));
            } else {
                if (contact.getFirstName() != null && contact.getFirstName().length() != 0) {
                    contact.setSortLetter(contact.getFirstName().charAt(0));
                } else {
                    if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() != 0) {
                        contact.setSortLetter((char) 0);
                    }
                }
            }
            //lookup if contact is vkchat now:
            Cursor c = context.getContentResolver().query(
                    Data.CONTENT_URI,
                    new String[]{
                            Data._ID,
                            Data.DATA1
                    },
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + AccountParams.Columns.MIME_PROFILE + "'",
                    new String[]{String.valueOf(contactId)}, null);
            try {
                while (c.moveToNext()) {
                    String userId = c.getString(1);
                    //contact is a vk user
                    contact.setUserId(Integer.parseInt(userId));
                    // The contact is added once, at its first profile row; as in
                    // getAllContactsSorted, the last row read sets the user id.
                    if (c.isFirst()) {
                        resultContacts.add(contact);
                    }
                }

            } finally {
                c.close();
            }
        }
        //sort by SortLetter, but if userid != 0 first
        Collections.sort(resultContacts, new Comparator<AggregatedContact>() {
            @Override
            public int compare(AggregatedContact lhs, AggregatedContact rhs) {
                //a contact with vkuserid goes before one without
                if (lhs.getUserId() == 0) {
                    if (rhs.getUserId() != 0) {
                        return 1;
                    }
                } else if (rhs.getUserId() == 0) {
                    return -1;
                }
                //if both have or both lack vkuserId then compare just by name
                if (lhs.getSortLetter() == rhs.getSortLetter()) return 0;
                return lhs.getSortLetter() >= rhs.getSortLetter() ? 1 : -1;
            }
        });
        return resultContacts;
    }

    /**
     * Builds one contact from two Data queries, one for its structured name rows and one for its
     * phone rows. Names and number start as empty strings and stay so when no row exists. With
     * several rows the loops keep the last one, so the name comes from the row sorting last by
     * given name, and the number from the last phone row the provider returns.
     */
    private static AggregatedContact getAggregatedContact(Context context, int contactId) {
        AggregatedContact aggregatedContact = new AggregatedContact(0, contactId);
        String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, Long.toString((long) contactId)};
        // A null projection returns every column, and getColumnIndex then finds GIVEN_NAME and
        // FAMILY_NAME by name.
        Cursor nameCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        String firstname = "";
        String lastname = "";
        String number = "";
        while (nameCur.moveToNext()) {
            // getString yields null for a NULL column, so a name part can end up null rather than
            // empty; getAllContactsSorted checks for both.
            firstname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        nameCur.close();
        aggregatedContact.setFirstName(firstname);
        aggregatedContact.setLastName(lastname);
        aggregatedContact.setContactId(contactId);
        // getting Phone numbers
        Cursor phoneCur = context.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                new String[]{Long.toString((long) contactId)}, null);

        while (phoneCur.moveToNext()) {
            number = phoneCur.getString(phoneCur.getColumnIndex(Phone.NUMBER));
        }
        phoneCur.close();
        // end phone numbers
        aggregatedContact.setPhoneNumber(number);
        return aggregatedContact;
    }


    /**
     * Writes the imported chat users into this account's raw contacts. Each element must carry a
     * user id: ids already mapped to a raw contact of the account are updated, and the rest are
     * created.
     */
    public static void updateContacts(List<AggregatedContact> contactsToUpdate, Context context, Account account) {
        // The account name and type query parameters limit the raw contacts query to this
        // account's rows.
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        // maps vk user id (source id) to the raw contact id of this account
        Map<Integer, Integer> currentAccounts = new HashMap<>();
        Cursor c = context.getContentResolver().query(rawContactUri, null, null, null, null);
        try {
            while (c.moveToNext()) {
                int rawContactId = c.getInt(c.getColumnIndex(ContactsContract.RawContacts._ID));
                Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId);
                Uri entityUri = Uri.withAppendedPath(uri, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
                // SOURCE_ID is a raw contact column, so every entity row of one raw contact
                // carries the same value and the repeated put stores the same pair again.
                Cursor entityCursor = context.getContentResolver().query(entityUri,
                        new String[]{
                                ContactsContract.RawContacts.SOURCE_ID,
                                ContactsContract.RawContacts.Entity.DATA_ID,
                                ContactsContract.RawContacts.Entity.MIMETYPE,
                                ContactsContract.RawContacts.Entity.DATA1
                        },
                        null, null, null);
                try {
                    while (entityCursor.moveToNext()) {
                        String sourceId = entityCursor.getString(0);
                        // The source id is parsed as an int user id; if two raw contacts share a
                        // source id, the one read last stays in the map.
                        currentAccounts.put(Integer.parseInt(sourceId), rawContactId);
                    }

                } finally {
                    entityCursor.close();
                }
            }
        } finally {
            c.close();
        }
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (AggregatedContact contact : contactsToUpdate) {
            // A user id with no raw contact in this account gets a new one; otherwise the stored
            // raw contact id is set on the contact before updateContact reads it.
            if (!currentAccounts.containsKey(contact.getUserId())) {
                addContact(contact, context, account, batchOperation);
            } else {
                contact.setRawContactId(currentAccounts.get(contact.getUserId()));
                updateContact(contact, context, account, batchOperation);
            }
            // The size is checked after each contact and the batch is flushed once it holds more
            // than 20 operations, so a batch can pass 20 by the operations of one contact; the
            // final execute sends whatever remains.
            if (batchOperation.size() > 20) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    /**
     * Reconciles one existing raw contact with the chat user's data. The name rows get the user's
     * first and last name, and each mobile phone row gets "+" plus the user's phone. A mobile row
     * is added when none exists, and a profile row when lookupProfile finds none for this user id.
     * Phone rows of other types are left unchanged.
     */
    private static void updateContact(final AggregatedContact aggregatedContact, Context context, Account account, BatchOperation batchOperation) {
        boolean cellExists = false;
        final ContentResolver resolver = context.getContentResolver();
        final Cursor c = resolver.query(DataQuery.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION, new String[]{String.valueOf(aggregatedContact.getRawContactId())}, null);
        ContactOperations contactOp = ContactOperations.updateExistingContact(context, aggregatedContact.getRawContactId(), true, batchOperation);
        final User user = TelegramInstance.getClient().users.getUser(aggregatedContact.getUserId());
        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                final String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    contactOp.updateName(uri,
                            c.getString(DataQuery.COLUMN_GIVEN_NAME), c.getString(DataQuery.COLUMN_FAMILY_NAME),
                            user.getFirstName(), user.getLastName());
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    final int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    // cellExists is set only for TYPE_MOBILE rows, so a contact whose phone rows
                    // are all of other types still gets a mobile row added below.
                    if (type == Phone.TYPE_MOBILE) {
                        cellExists = true;
                        // The number written is "+" followed by user.getPhone(); a stored phone of
                        // 15551234567 becomes +15551234567, passed along with the row's current
                        // number and its uri.
                        contactOp.updatePhone(c.getString(DataQuery.COLUMN_PHONE_NUMBER), "+" + user.getPhone(), uri);
                    }
                }
            }
        } finally {
            c.close();
        }
        //add cell, if not exist
        if (!cellExists)
            contactOp.addPhone("+" + user.getPhone(), Phone.TYPE_MOBILE);
        //update profile data
        int userId = aggregatedContact.getUserId();
        // lookupProfile returns 0 when no profile row matches, which triggers addProfileAction;
        // the number passed there is formatted by PhoneNumberUtils.formatNumber.
        long profileId = lookupProfile(resolver, userId);
        if (profileId <= 0)
            contactOp.addProfileAction(userId, PhoneNumberUtils.formatNumber("+" + user.getPhone()));
    }

    /**
     * Given a user id, look for a corresponding profile row in the user's
     * contacts and return its `Data._ID` value. If no matching profile
     * row found, returns 0.
     */
    private static long lookupProfile(ContentResolver resolver, long userId) {
        long profileId = 0;
        Cursor c = resolver.query(Data.CONTENT_URI,
                ProfileQuery.PROJECTION,
                ProfileQuery.SELECTION,
                new String[]{String.valueOf(userId)}, null);
        // ContentResolver.query can return null; the id then stays 0, the same result as no
        // matching row.
        if (c != null) {
            try {
                // Only the first matching row is read; if one user id has several profile rows,
                // the provider's row order decides which id comes back.
                if (c.moveToFirst())
                    profileId = c.getLong(ProfileQuery.COLUMN_ID);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return profileId;
    }

    /**
     * Given a user id, look for a corresponding profile row in the user's
     * contacts and return its `Contacts._ID` value. If no matching profile
     * row found, returns 0.
     */
    private static long lookupContact(ContentResolver resolver, long userId) {
        long profileId = 0;
        Cursor c = resolver.query(Data.CONTENT_URI,
                ProfileQuery.PROJECTION,
                ProfileQuery.SELECTION,
                new String[]{String.valueOf(userId)}, null);
        if (c != null) {
            try {
                // Same profile query as lookupProfile, but reads the contact id column of the
                // first row.
                if (c.moveToFirst())
                    profileId = c.getLong(ProfileQuery.CONTACT_ID);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return profileId;
    }

    /**
     * Given a user id, look for a corresponding profile row in the user's
     * contacts and return its `RawContacts._ID` value. If no matching profile
     * row found, returns 0.
     */
    private static long lookupRawContact(ContentResolver resolver, long userId) {
        long profileId = 0;
        Cursor c = resolver.query(Data.CONTENT_URI,
                ProfileQuery.PROJECTION,
                ProfileQuery.SELECTION,
                new String[]{String.valueOf(userId)}, null);
        if (c != null) {
            try {
                // Reads the raw contact id column; updateUserById uses it to pick which data rows
                // to rewrite.
                if (c.moveToFirst())
                    profileId = c.getLong(ProfileQuery.RAW_CONTACT_ID);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return profileId;
    }

    /**
     * Queues creation of a new raw contact for this account, keyed by the user id, with the chat
     * user's first and last name as its name. The profile row, carrying the formatted "+" phone
     * number, is added only for a user id above zero; no phone row is added here.
     */
    private static void addContact(AggregatedContact aggregatedContact, Context context, Account account, BatchOperation batchOperation) {
        final ContactOperations contactOp = ContactOperations.createNewContact(context, aggregatedContact.getUserId(), account.name, true, batchOperation);
        final User user = TelegramInstance.getClient().users.getUser(aggregatedContact.getUserId());
        contactOp.addName(null, user.getFirstName(), user.getLastName());
        if (aggregatedContact.getUserId() > 0) {
            contactOp.addProfileAction(aggregatedContact.getUserId(), PhoneNumberUtils.formatNumber("+" + user.getPhone()));
        }
    }

    /**
     * Constants for a query to get contact data for a given rawContactId
     */
    private static final class DataQuery {
        /**
         * The index constants below point into this array, and several names share one index
         * because each data kind keeps its value in the same generic column. For example, DATA1 is
         * the phone number for Phone rows and the display name for StructuredName rows, and DATA2
         * is the phone type or the given name.
         */
        public final static String[] PROJECTION =
                {
                        Data._ID,
                        RawContacts.SOURCE_ID,
                        Data.MIMETYPE,
                        Data.DATA1,
                        Data.DATA2,
                        Data.DATA3,
                        Data.DATA15,
                        Data.SYNC1,
                };
        /**
         * These indexes must follow the PROJECTION order; reordering the array without them makes
         * every reader pick the wrong column.
         */
        public final static int COLUMN_ID = 0;
        public final static int COLUMN_SERVER_ID = 1;
        public final static int COLUMN_MIMETYPE = 2;
        public final static int COLUMN_DATA1 = 3;
        public final static int COLUMN_EMAIL_ADDRESS = 3;
        public final static int COLUMN_FULL_NAME = 3;
        public final static int COLUMN_PHONE_NUMBER = 3;
        public final static int COLUMN_DATA2 = 4;
        public final static int COLUMN_EMAIL_TYPE = 4;
        public final static int COLUMN_GIVEN_NAME = 4;
        public final static int COLUMN_PHONE_TYPE = 4;
        public final static int COLUMN_DATA3 = 5;
        public final static int COLUMN_FAMILY_NAME = 5;
        public final static int COLUMN_AVATAR_IMAGE = 6;
        public final static int COLUMN_DATA15 = 6;
        public final static int COLUMN_SYNC_DIRTY = 7;
        public final static int COLUMN_SYNC1 = 7;
        public final static Uri CONTENT_URI = Data.CONTENT_URI;

        /**
         * Matches all data rows of one raw contact; the only argument is the raw contact id as a
         * string.
         */
        public static final String SELECTION = Data.RAW_CONTACT_ID + "=?";
    }

    /**
     * Query shared by the three lookup methods: it finds profile rows by user id and returns their
     * data, contact and raw contact ids.
     */
    private static final class ProfileQuery {
        public final static String[] PROJECTION =
                {
                        Data._ID,
                        Data.CONTACT_ID,
                        Data.RAW_CONTACT_ID
                };

        public final static int COLUMN_ID = 0;
        public final static int CONTACT_ID = 1;
        public final static int RAW_CONTACT_ID = 2;

        /**
         * The MIME type is embedded as a literal in the SQL, while the user id is bound as the
         * only argument and compared with DATA1, where profile rows keep it.
         */
        public static final String SELECTION =
                Data.MIMETYPE + "='" + AccountParams.Columns.MIME_PROFILE + "' AND " +
                        Data.DATA1 + "=?";
    }
}
