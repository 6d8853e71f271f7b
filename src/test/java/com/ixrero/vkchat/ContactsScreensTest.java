/*
 * Each test seeds the device Contacts provider with three contacts, signs in with a fresh phone
 * and syncs, so every test starts from the same list: Amy and Zed are users on the test server and
 * Bob Lee is only a device contact. The tests open screens through Screens, click rows and
 * preferences, and pass activity results back by hand with receiveResult. They check both what the
 * views show and what the test server recorded. Loads and network calls finish on other threads,
 * so checks wait with Recorder.until and a timeout. openWhileTheContactsLoad stalls the contact
 * loader on its log line to check the list's adapter while contacts arrive.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.stub.ContactsProviderStub;
import com.ixrero.vkchat.activity.BlockedContactsActivity;
import com.ixrero.vkchat.activity.ContactListActivity;
import com.ixrero.vkchat.activity.CreateChatActivity;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.SelectDialogsActivity;
import com.ixrero.vkchat.activity.UserProfileViewActivity;
import com.ixrero.vkchat.adapter.TelegramContactListAdapter;
import com.ixrero.vkchat.contacts.AccountParams;
import com.ixrero.vkchat.contacts.ContactManagerNG;
import com.ixrero.vkchat.fragment.settings.UserProfileSettingsFragment;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The contact list, the contacts app's profile row, a user's profile and blocking, through the
 * screens, against the stand-in server and the stand-in Contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Users at the stand-in that the device knows as Zed Ray and Amy Cole; Bob Lee is no user. */
    private OtherUser zed, amy;
    /**
     * Own user id from signIn; the tests compare it with the server's blocked sets.
     */
    private int me;
    /**
     * Kept so a test can sync the same account again after changing users at the server.
     */
    private String phone;

    @Before
    public void signInAndSync() throws Exception {
        Screens.preload();
        // Registers ContactsProviderStub under the Contacts authority, so deviceContact, the sync
        // and the queries below all reach it; this must come before any contact is written.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        zed = new OtherUser(TestApp.newPhone());
        amy = new OtherUser(TestApp.newPhone());
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Zed", "Ray", zed.phone);
        // Bob Lee gets a fresh phone with no OtherUser, so no account exists for him.
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Bob", "Lee", TestApp.newPhone());
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Amy", "Cole", amy.phone);
        phone = TestApp.newPhone();
        me = TestApp.signIn(phone);
        // The sync matches device contacts to server users and writes profile data rows
        // (MIME_PROFILE, DATA1 holding the user id), which the tests query.
        ContactsSyncTest.sync(context, phone);
    }

    @After
    public void close() {
        Screens.closeAll();
        zed.close();
        amy.close();
    }

    /** The contact list, its rows shown once loaded. */
    private static ListView contactList(Activity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        // Three laid-out rows are Amy, Zed and Bob Lee; the wait allows up to ten seconds.
        assertTrue(Recorder.until(() -> list.getChildCount() == 3, 10000));
        return list;
    }

    /**
     * Opens a screen whose contacts load on a worker thread, held at the loader's first log line
     * until the screen is shown; then, while the UI thread handles nothing posted to it, the
     * list's adapter must still hold what the list was told.
     */
    static <T extends Activity> T openWhileTheContactsLoad(Class<T> type, Intent intent) throws Exception {
        // Released once the screen is open; until then the loader's thread is blocked inside
        // println.
        CountDownLatch shown = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // Replaces Robolectric's log stream. Only the loader's matching line blocks, and every
        // line still goes on to the previous stream when there is one.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    if (line.contains("Looking for local contacts")) {
                        shown.await();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the line is still forwarded below.
                    Thread.currentThread().interrupt();
                }
                if (log != null) {
                    log.println(line);
                }
            }
        };
        try {
            // The screen opens while the loader is stalled, so the list is shown before any
            // contact reaches it.
            T activity = Screens.open(type, intent);
            ListView list = (ListView) activity.findViewById(R.id.contacts_list);
            shown.countDown();
            // ListView.getCount returns the count the list last took from its adapter. The loop
            // polls for up to 3 seconds and stops early as soon as the two counts differ, which
            // the assert below then reports: for example, the adapter holding 3 contacts while the
            // list still counts 0.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                    && list.getAdapter().getCount() == list.getCount(); ) {
                Thread.sleep(10);
            }
            assertEquals(list.getCount(), list.getAdapter().getCount());
            return activity;
        } finally {
            // Counting down again covers a failure before the first countDown, so the loader
            // thread is not left blocked; a latch already at zero stays there.
            shown.countDown();
            ShadowLog.stream = log;
        }
    }

    @Test
    public void contactListShowsUsersFirstSortedAndOpensOrPicksOnlyThem() throws Exception {
        // Opening through the helper also checks the adapter while the contacts load.
        ContactListActivity activity = openWhileTheContactsLoad(ContactListActivity.class, null);
        ListView list = contactList(activity);
        // Users come first, sorted by name and each followed by its status, under the first
        // section header; non-users follow under their letter, here L for Bob Lee.
        assertEquals(Arrays.asList("VKChat", "Amy Cole", "online", "Zed Ray", "online", "L", "Bob Lee"), Screens.texts(list));
        // Row 0 is Amy, so the click must start DialogActivity with her user peer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixrero.vkchat.activity.DialogActivity", chat.getComponent().getClassName());
        assertEquals(new Peer(Peer.Type.USER, amy.id), chat.getSerializableExtra("PEER"));
        // a contact who is not a user opens no chat
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An Intent with the action "pick" makes a click return the peer as an OK result instead
        // of opening a chat; row 1 is Zed.
        ContactListActivity picker = Screens.open(ContactListActivity.class, new Intent("pick"));
        list = contactList(picker);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new Peer(Peer.Type.USER, zed.id), shadowOf(picker).getResultIntent().getSerializableExtra("PEER"));
    }

    @Test
    public void contactsAppProfileRowOpensTheChat() throws Exception {
        // Finds the profile data row that the sync wrote for Amy, matched on the user id as a
        // string.
        Cursor row = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[]{AccountParams.Columns.MIME_PROFILE, String.valueOf(amy.id)}, null);
        assertTrue(row.moveToFirst());
        // as the Contacts app opens a data row of the kind that xml/contacts.xml declares
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, row.getLong(0)),
                AccountParams.Columns.MIME_PROFILE);
        row.close();
        // Resolves through the manifest, proving the profile MIME type leads to DialogActivity.
        ResolveInfo target = context.getPackageManager().resolveActivity(view, 0);
        assertEquals("com.ixrero.vkchat.activity.DialogActivity", target.activityInfo.name);
        DialogActivity chat = Screens.open(DialogActivity.class, view);
        // The chat opened from that row shows the contact's name in the custom action bar title.
        assertEquals("Amy Cole", ((TextView) chat.findViewById(R.id.custom_ab_title)).getText().toString());
    }

    @Test
    public void profileShowsTheUserRenamesSharesAndChangesNotifications() throws Exception {
        Peer peer = new Peer(Peer.Type.USER, amy.id);
        Recorder recorder = new Recorder();
        // Sets Amy's notify settings with Integer.MAX_VALUE before the profile opens, so the
        // checkbox starts unchecked; awaiting the response keeps the screen from reading the
        // settings before the server holds them.
        TestApp.client().settings.updateNotifySettings(new InputNotifyPeer(peer), Integer.MAX_VALUE, "default", true, Subscriber.ui(recorder));
        recorder.await(Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE);
        // A message from Zed creates the one conversation that SelectDialogsActivity will list
        // later, so the shared contact goes to Zed.
        zed.sendText(me, "hi");
        UserProfileViewActivity profile = Screens.open(UserProfileViewActivity.class,
                new Intent().putExtra("PEER", peer));
        // The header shows only the name and the status.
        assertEquals(Arrays.asList("Amy Cole", "online"), Screens.texts(profile.findViewById(R.id.userprofile_view_wrapper)));
        UserProfileSettingsFragment settings = (UserProfileSettingsFragment) profile.getSupportFragmentManager()
                .findFragmentById(R.id.userprofile_settings_wrapper);
        // The phone preference shows the number with a leading plus sign.
        assertEquals("+" + amy.phone, settings.findPreference(R.id.user_phone_number).getTitle().toString());

        // notifications: read as muted, then turned on at the stand-in
        CheckBoxPreference notify = (CheckBoxPreference) settings.findPreference(R.id.user_notification);
        // The checkbox is enabled only after the settings have loaded, so reading it earlier would
        // be meaningless.
        assertTrue(Recorder.until(notify::isEnabled, 10000));
        assertFalse(notify.isChecked());
        // Position 1 in the preference list is the notification checkbox. The second wait for
        // enabled means the save has finished, and the server then reports a mute-until of 0.
        settings.getListView().performItemClick(null, 1, 1);
        assertTrue(notify.isChecked());
        assertTrue(Recorder.until(notify::isEnabled, 10000));
        TestApp.client().settings.getNotifySettings(new InputNotifyPeer(peer), Subscriber.ui(recorder));
        assertEquals(0, (int) recorder.<Event.OnGetNotifySettingsResponse>await(Event.Type.GET_NOTIFY_SETTINGS_RESPONSE).getMuteUntil());

        // rename: the device contact of the profile row takes the new name
        profile.onEditContact(null);
        ((EditText) profile.findViewById(R.id.profile_edit_first_name)).setText("Amelia");
        // Done writes the new given name into the device contact; deviceName finds that contact
        // through Amy's profile row.
        profile.findViewById(R.id.userinfo_edit_done).performClick();
        assertTrue(Recorder.until(() -> Arrays.asList("Amelia", "Cole").equals(deviceName(amy.id)), 10000));

        // share: the contact goes to the conversation picked in SelectDialogsActivity
        profile.onShareContact(null);
        // Sharing starts the picker for a result. The test opens it by hand and feeds its result
        // back to the profile with receiveResult.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        SelectDialogsActivity dialogs = Screens.open(SelectDialogsActivity.class, pick);
        ListView list = (ListView) dialogs.findViewById(R.id.chats_list);
        assertTrue(Recorder.until(() -> list.getChildCount() == 1, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(profile).receiveResult(pick, shadowOf(dialogs).getResultCode(), shadowOf(dialogs).getResultIntent());
        // Zed receives a contact message whose media names Amy.
        TLObject shared = zed.await("updateNewMessage");
        assertEquals(amy.id, shared.getObject("message").getObject("media").getInt("user_id"));
    }

    @Test
    public void blockingFromTheProfileAndTheBlockedListBlocksAtTheStandIn() throws Exception {
        UserProfileViewActivity profile = Screens.open(UserProfileViewActivity.class,
                new Intent().putExtra("PEER", new Peer(Peer.Type.USER, amy.id)));
        // Blocking from the profile must reach the server's blocked set for my account.
        profile.onBlockContact(null);
        assertTrue(Recorder.until(() -> TestApp.server.getBlocked(me).contains(amy.id), 10000));

        BlockedContactsActivity blocked = Screens.open(BlockedContactsActivity.class, null);
        ListView list = (ListView) blocked.findViewById(R.id.blocked_contacts_list);
        // One row, Amy, before Zed is added.
        assertTrue(Recorder.until(() -> list.getChildCount() == 1, 10000));
        // Adding a member opens the contact list as a picker for a result; its row 1 is Zed,
        // because Amy is still listed at row 0.
        blocked.onAddMember(null);
        Intent pick = shadowOf(blocked).getNextStartedActivityForResult().intent;
        ContactListActivity picker = Screens.open(ContactListActivity.class, pick);
        ListView contacts = contactList(picker);
        contacts.performItemClick(contacts.getChildAt(1), 1, 1);
        shadowOf(blocked).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Recorder.until(() -> list.getChildCount() == 2, 10000));
        // Each blocked row shows the name and the phone without a plus sign, Amy before Zed.
        assertEquals(Arrays.asList("Amy Cole", amy.phone, "Zed Ray", zed.phone), Screens.texts(list));
        // The server's set must hold exactly these two ids.
        assertEquals(new HashSet<>(Arrays.asList(amy.id, zed.id)), TestApp.server.getBlocked(me));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnContactsNameAndStatus() throws Exception {
        // Amy hides when she was last online, Zed is signed out; a sync reads them again
        TestApp.server.hideStatus(amy.id);
        // Zed signs out; the sync after it reads both users' statuses again.
        zed.call(TL.makeApicall("auth.logOut"));
        ContactsSyncTest.sync(context, phone);
        // Cy has no family name, so the list now has four rows: Amy, Zed, Cy under C, and Bob Lee
        // under L.
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Cy", null, TestApp.newPhone());
        ContactListActivity activity = Screens.open(ContactListActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        assertTrue(Recorder.until(() -> list.getChildCount() == 4, 10000));
        // Row 1 is Zed, who is signed out, so his status must read as last seen.
        String lastSeen = Screens.texts(list.getChildAt(1)).get(1);
        assertTrue(lastSeen, lastSeen.startsWith("last seen"));
        // the rows of Zed and Bob Lee, bound again to Amy and to Cy, who has no family name
        ListAdapter adapter = list.getAdapter();
        // Zed's row, reused as position 0, must show the header and Amy's name with no leftover
        // status, because Amy's status is hidden. Bob Lee's row, reused for Cy, shows the C header
        // and "Cy " with a trailing space where the family name would be.
        assertEquals(Arrays.asList("VKChat", "Amy Cole"), Screens.texts(adapter.getView(0, list.getChildAt(1), list)));
        assertEquals(Arrays.asList("C", "Cy "), Screens.texts(adapter.getView(2, list.getChildAt(3), list)));

        // A second adapter is filled straight from ContactManagerNG for the first account of the
        // app's type, outside any screen.
        TelegramContactListAdapter contacts = new TelegramContactListAdapter(activity);
        contacts.setContacts(ContactManagerNG.getAllContactsSorted(activity,
                AccountManager.get(context).getAccountsByType(AccountParams.ACCOUNT_TYPE)[0]));
        // getView(1, null) builds a fresh row for Zed, which is then reused for position 0.
        assertEquals(Arrays.asList("VKChat", "Amy Cole"), Screens.texts(contacts.getView(0, contacts.getView(1, null, list), list)));

        // The chat-creation screen lists two rows; Zed's row reused for Amy shows only her name,
        // with no header or status.
        ListView members = (ListView) Screens.open(CreateChatActivity.class, null).findViewById(R.id.contacts_list);
        assertTrue(Recorder.until(() -> members.getChildCount() == 2, 10000));
        assertEquals(Arrays.asList("Amy Cole"), Screens.texts(members.getAdapter().getView(0, members.getChildAt(1), members)));
    }

    @Test
    public void aProfileTakesTheUserOfANewIntent() throws Exception {
        // setup drives the screen through create, start and resume before the checks.
        ActivityController<UserProfileViewActivity> controller = Robolectric.buildActivity(UserProfileViewActivity.class,
                new Intent().putExtra("PEER", new Peer(Peer.Type.USER, amy.id))).setup();
        try {
            // recreated, the screen still edits the user it shows
            controller.recreate();
            // The edit field filled with Amy proves the recreated screen kept the PEER extra.
            controller.get().onEditContact(null);
            assertEquals("Amy", ((EditText) controller.get().findViewById(R.id.profile_edit_first_name)).getText().toString());
            controller.get().onEditContact(null);
            // A new intent for Zed must switch the header, the phone preference and the block
            // target to him.
            controller.newIntent(new Intent().putExtra("PEER", new Peer(Peer.Type.USER, zed.id)));
            UserProfileViewActivity profile = controller.get();
            assertTrue(Recorder.until(() -> Screens.texts(profile.findViewById(R.id.userprofile_view_wrapper)).contains("Zed Ray"), 5000));
            UserProfileSettingsFragment settings = (UserProfileSettingsFragment) profile.getSupportFragmentManager()
                    .findFragmentById(R.id.userprofile_settings_wrapper);
            assertEquals("+" + zed.phone, settings.findPreference(R.id.user_phone_number).getTitle().toString());
            profile.onBlockContact(null);
            assertTrue(Recorder.until(() -> TestApp.server.getBlocked(me).contains(zed.id), 10000));
        } finally {
            // Runs pause, stop and destroy even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    /** Given and family name of the raw contact that holds the user's profile row. */
    private List<String> deviceName(int userId) {
        // Two lookups: the profile row gives the raw contact id, then that raw contact's
        // structured name row gives the two names. Arrays.asList keeps a missing family name as
        // null.
        Cursor profile = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[]{AccountParams.Columns.MIME_PROFILE, String.valueOf(userId)}, null);
        profile.moveToFirst();
        Cursor name = context.getContentResolver().query(Data.CONTENT_URI, new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?", new String[]{StructuredName.CONTENT_ITEM_TYPE, profile.getString(0)}, null);
        name.moveToFirst();
        List<String> names = Arrays.asList(name.getString(0), name.getString(1));
        profile.close();
        name.close();
        return names;
    }
}
