/*
 * Builds device contacts in a Robolectric Contacts provider, signs a user in, and calls
 * SyncAdapter.onPerformSync directly. It checks that only device numbers owned by server users
 * come back as contacts, and that each such user gets one profile data row. The static helpers
 * sync and deviceContact are also used by GroupsTest. Both callers sign in through TestApp before
 * they sync. The main test then logs out, signs in a second user and syncs again, to check that
 * the number the first sync left in the provider still matches.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.stub.ContactsProviderStub;
import com.ixrero.vkchat.contacts.AccountParams;
import com.ixrero.vkchat.contacts.Authenticator;
import com.ixrero.vkchat.contacts.SyncAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android account and the contacts sync, against the stand-in server and the stand-in
 * Contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /** Adds the signed-in user's account as the sign-up screen does, and syncs it as the system would. */
    static void sync(Context context, String phone) {
        // The account is named by the phone number, and AccountParams.ACCOUNT_TYPE is passed both
        // as its type and as the password argument.
        Account account = new Account(phone, AccountParams.ACCOUNT_TYPE);
        // addAccountExplicitly returns false and changes nothing when an account with this name
        // and type already exists, so calling sync for a phone whose account was added earlier
        // does not fail.
        AccountManager.get(context).addAccountExplicitly(account, AccountParams.ACCOUNT_TYPE, null);
        // A client is acquired on each call and released once the sync returns.
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        // The adapter runs on the calling thread, so its writes are in the provider when this
        // returns; this helper ignores the SyncResult, which only the main test checks.
        new SyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, provider, new SyncResult());
        provider.release();
    }

    /** A contact of the device: a raw contact of no account with a name and a phone row. */
    static void deviceContact(ContentResolver resolver, String first, String last, String phone) {
        // Inserting empty values creates a raw contact with no account name or type, and its id is
        // parsed from the returned URI so that both data rows below join to it.
        long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, first);
        name.put(StructuredName.FAMILY_NAME, last);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.RAW_CONTACT_ID, rawId);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        // The number is stored as a mobile phone row.
        number.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, number);
    }

    @Test
    public void syncImportsDeviceContactsAndWritesAProfileRowForEachUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registering the provider class for the Contacts authority routes this test's resolver
        // calls and the adapter's provider client to it; the contacts must be inserted after this.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        String otherPhone = TestApp.newPhone();
        // OtherUser creates a server user with otherPhone; only its id and phone are used later,
        // so it is closed at once.
        OtherUser other = new OtherUser(otherPhone);
        other.close();
        // Ann's number belongs to that server user, while Bob's is a fresh number no user has, so
        // Bob must yield no profile row and the count checked below stays 1.
        deviceContact(context.getContentResolver(), "Ann", "Lee", otherPhone);
        deviceContact(context.getContentResolver(), "Bob", "Ray", TestApp.newPhone());

        String phone = TestApp.newPhone();
        TestApp.signIn(phone);
        // as SignupActivity.onSignInUpSuccess adds the signed-in user's account
        AccountManager.get(context).addAccountExplicitly(new Account(phone, AccountParams.ACCOUNT_TYPE), AccountParams.ACCOUNT_TYPE, null);
        // Index 0 is the account just added, since each Robolectric test starts from a fresh
        // application environment.
        Account account = AccountManager.get(context).getAccountsByType(AccountParams.ACCOUNT_TYPE)[0];
        // The authenticator must report the OK token for the signed-in client before the sync is
        // run.
        assertEquals(AccountParams.AUTHTOKEN_VALUE_OK, new Authenticator(context)
                .getAuthToken(null, account, AccountParams.AUTHTOKEN_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));

        SyncResult result = new SyncResult();
        // The result object is kept here so the sync can be checked for errors.
        new SyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY,
                context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY), result);
        assertFalse(result.hasError());
        // the stand-in made the user a contact of the signed-in user
        assertEquals(User.Type.CONTACT, TestApp.client().users.getUser(other.id).getType());
        // The projection mixes a Data column with a RawContacts column, and rows are picked by the
        // profile MIME type; DATA1 should hold the user id and SOURCE_ID the same id as text.
        Cursor profiles = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1, RawContacts.SOURCE_ID},
                Data.MIMETYPE + "=?", new String[]{AccountParams.Columns.MIME_PROFILE}, null);
        assertEquals(1, profiles.getCount());
        profiles.moveToFirst();
        assertEquals(other.id, profiles.getInt(0));
        assertEquals(String.valueOf(other.id), profiles.getString(1));
        profiles.close();

        // The sync wrote the number back as "+" and digits; the contact joins it, and a new
        // account's sync sends that number.
        sync(context, phone);
        Recorder recorder = new Recorder();
        // Logging out is awaited, so that the next sign-in starts from a signed-out client.
        TestApp.client().auth.logout(Subscriber.ui(recorder));
        recorder.await(Event.Type.ON_LOGOUT_RESPONSE);
        String next = TestApp.newPhone();
        TestApp.signIn(next);
        // The second user has imported nothing by hand, so the other user can only become a
        // contact here through the number this sync reads from the provider.
        sync(context, next);
        assertEquals(User.Type.CONTACT, TestApp.client().users.getUser(other.id).getType());
    }
}
