/*
 * Built by one of two factories and then chained. createNewContact queues the raw contact insert
 * and remembers its batch index, while updateExistingContact only remembers a raw contact id. Each
 * add method queues a Data insert tied to that raw contact, and each update method queues a Data
 * update holding only the columns that changed. Nothing is written until the shared BatchOperation
 * executes, so all operations for one contact must be queued in the same batch before execute
 * empties it. With isSyncOperation set, every URI is marked as coming from a sync adapter.
 */
package com.ixrero.vkchat.contacts.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.ixrero.vkchat.R;
import com.ixrero.vkchat.contacts.AccountParams;

/**
 * Queues the writes of one raw contact of this account into a {@link BatchOperation}: either a new
 * raw contact, whose data rows refer back to its insert, or an existing one by id.
 */
public class ContactOperations {
    private final Context context;
    private final boolean isSyncOperation;
    private final BatchOperation batchOperation;
    /**
     * Used only when backReference is -1; for a new contact it stays at its default of 0.
     */
    private long rawContactId;
    // index of the raw contact insert in the batch, or -1 for an existing raw contact
    private int backReference = -1;

    private ContactOperations(Context context, boolean isSyncOperation, BatchOperation batchOperation) {
        this.context = context;
        this.isSyncOperation = isSyncOperation;
        this.batchOperation = batchOperation;
    }

    /**
     * Queues a new raw contact of this account whose source id is the user id.
     */
    public static ContactOperations createNewContact(Context context, int userId, String accountName, boolean isSyncOperation, BatchOperation batchOperation) {
        ContactOperations contactOp = new ContactOperations(context, isSyncOperation, batchOperation);
        // The batch size before the add is the index this insert takes: if the batch holds 3
        // operations, the insert lands at index 3, and later data rows read the new raw contact id
        // from result 3.
        contactOp.backReference = batchOperation.size();
        batchOperation.add(ContentProviderOperation.newInsert(contactOp.uri(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_TYPE, AccountParams.ACCOUNT_TYPE)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.SOURCE_ID, String.valueOf(userId))
                .build());
        return contactOp;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, boolean isSyncOperation, BatchOperation batchOperation) {
        ContactOperations contactOp = new ContactOperations(context, isSyncOperation, batchOperation);
        contactOp.rawContactId = rawContactId;
        return contactOp;
    }

    public ContactOperations addName(String fullName, String firstName, String lastName) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // A null full name leaves the display-name column out of the row; the given and family
        // names are put even when they are null.
        if (fullName != null) {
            values.put(StructuredName.DISPLAY_NAME, fullName);
        }
        values.put(StructuredName.GIVEN_NAME, firstName);
        values.put(StructuredName.FAMILY_NAME, lastName);
        return addData(values);
    }

    public ContactOperations addPhone(String phone, int phoneType) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phone);
        // Phone.TYPE takes the contract's Phone.TYPE_* values.
        values.put(Phone.TYPE, phoneType);
        return addData(values);
    }

    /**
     * Adds the profile row that links the raw contact to the user: data1 holds the user id, data2
     * the app name and data3 the text (the summary and detail columns of xml/contacts.xml).
     */
    public ContactOperations addProfileAction(int userId, String text) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, AccountParams.Columns.MIME_PROFILE);
        values.put(AccountParams.Columns.DATA_USERID, userId);
        values.put(Data.DATA2, context.getString(R.string.AppName));
        values.put(Data.DATA3, text);
        return addData(values);
    }

    public ContactOperations updateName(Uri dataUri, String existingGiven, String existingFamily, String given, String family) {
        ContentValues values = new ContentValues();
        // TextUtils.equals treats two nulls as equal, so only columns that changed are written:
        // going from ("Ann","Lee") to ("Ann","Lees") updates the family name alone.
        if (!TextUtils.equals(existingGiven, given)) {
            values.put(StructuredName.GIVEN_NAME, given);
        }
        if (!TextUtils.equals(existingFamily, family)) {
            values.put(StructuredName.FAMILY_NAME, family);
        }
        // When nothing changed, updateData queues nothing.
        return updateData(dataUri, values);
    }

    /**
     * Takes the data URI last, unlike updateName, which takes it first.
     */
    public ContactOperations updatePhone(String existingNumber, String phone, Uri dataUri) {
        ContentValues values = new ContentValues();
        if (!TextUtils.equals(existingNumber, phone)) {
            values.put(Phone.NUMBER, phone);
        }
        return updateData(dataUri, values);
    }

    private ContactOperations addData(ContentValues values) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri(Data.CONTENT_URI)).withValues(values);
        // Rows of a new contact take the raw contact id from the insert's result at backReference;
        // rows of an existing contact take the stored id directly.
        if (backReference >= 0) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        batchOperation.add(builder.build());
        return this;
    }

    private ContactOperations updateData(Uri dataUri, ContentValues values) {
        // Empty value sets are skipped, so no update that writes no columns is queued.
        if (values.size() > 0) {
            batchOperation.add(ContentProviderOperation.newUpdate(uri(dataUri)).withValues(values).build());
        }
        return this;
    }

    private Uri uri(Uri uri) {
        // CALLER_IS_SYNCADAPTER=true marks the change as coming from the sync adapter, so the
        // contacts provider does not flag the raw contact as dirty for another sync.
        return isSyncOperation ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }
}
