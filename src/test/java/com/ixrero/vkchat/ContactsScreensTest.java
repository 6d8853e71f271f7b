package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.widget.ListView;

import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.stub.ContactsProviderStub;
import com.ixrero.vkchat.activity.ContactListActivity;
import com.ixrero.vkchat.contacts.AccountParams;
import com.ixrero.vkchat.contacts.SyncAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The contact list, the contacts app's profile row, a user's profile and blocking, through the
 * screens, against the stand-in server and the stand-in Contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Users at the stand-in that the device knows as Zed Ray and Amy Cole; Bob Lee is no user. */
    private OtherUser zed, amy;

    @Before
    public void signInAndSync() throws Exception {
        Screens.preload();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        String zedPhone = TestApp.newPhone(), amyPhone = TestApp.newPhone();
        zed = new OtherUser(zedPhone);
        amy = new OtherUser(amyPhone);
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Zed", "Ray", zedPhone);
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Bob", "Lee", TestApp.newPhone());
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Amy", "Cole", amyPhone);
        String phone = TestApp.newPhone();
        TestApp.signUp(phone);
        Account account = new Account(phone, AccountParams.ACCOUNT_TYPE);
        AccountManager.get(context).addAccountExplicitly(account, AccountParams.ACCOUNT_TYPE, null);
        ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        new SyncAdapter(context, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, provider, new SyncResult());
        provider.release();
    }

    @After
    public void close() {
        zed.close();
        amy.close();
    }

    /** The contact list, its rows shown once loaded. */
    private static ListView contactList(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        assertTrue(Recorder.until(() -> list.getChildCount() == 3, 10000));
        return list;
    }

    @Test
    public void contactListShowsUsersFirstSortedAndOpensOrPicksThem() throws Exception {
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = contactList(activity);
        assertEquals(Arrays.asList("VKChat", "Amy Cole", "online", "Zed Ray", "online", "L", "Bob Lee"), Screens.texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixrero.vkchat.activity.DialogActivity", chat.getComponent().getClassName());
        assertEquals(new Peer(Peer.Type.USER, amy.id), chat.getSerializableExtra("PEER"));

        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, new Intent("pick")).setup().get();
        list = contactList(picker);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new Peer(Peer.Type.USER, zed.id), shadowOf(picker).getResultIntent().getSerializableExtra("PEER"));
    }

    @Test
    public void contactsAppProfileRowOpensTheChat() throws Exception {
        Cursor row = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[]{AccountParams.Columns.MIME_PROFILE, String.valueOf(amy.id)}, null);
        assertTrue(row.moveToFirst());
        // as the Contacts app opens a data row of the kind that xml/contacts.xml declares
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, row.getLong(0)),
                AccountParams.Columns.MIME_PROFILE);
        row.close();
        ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
        assertEquals("com.ixrero.vkchat.activity.DialogActivity", target.activityInfo.name);
        // what DialogActivity reads from the row as the user of the chat
        Cursor data = context.getContentResolver().query(view.getData(), null, null, null, null);
        assertTrue(data.moveToFirst());
        assertEquals(amy.id, data.getInt(data.getColumnIndex("data1")));
        data.close();
    }
}
