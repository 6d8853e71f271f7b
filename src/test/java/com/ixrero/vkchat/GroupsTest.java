/*
 * Drives the group chat screens under Robolectric and checks both what they show and what
 * TestApp.server records. Before each test, signInAndSync creates two server users, adds them as
 * device contacts, signs in a third user and syncs, so the screens list "Amy Cole" and "Zed Ray".
 * TestApp.server.getChat is read as a list of title, member ids in order, and photo flag. The
 * helpers row, tap, find and memberMenu locate views by their text and click them. row polls for
 * up to ten seconds because the lists fill asynchronously.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.stub.ContactsProviderStub;
import com.ixrero.vkchat.activity.ChatEditActivity;
import com.ixrero.vkchat.activity.ChatNameEditActivity;
import com.ixrero.vkchat.activity.ContactListActivity;
import com.ixrero.vkchat.activity.CreateChatActivity;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.DialogListActivity;
import com.ixrero.vkchat.contacts.AccountParams;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Group chats through their screens against the stand-in: the device knows Amy Cole and Zed Ray,
 * both users there.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The application context, used for the content resolver, the account manager and the cache
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The two users created for each test; they are closed after the screens are closed.
     */
    private OtherUser amy, zed;
    /**
     * The signed-in user's id, compared against the member lists and used to key server lookups.
     */
    private int me;

    @Before
    public void signInAndSync() throws Exception {
        Screens.preload();
        // The provider must be registered before deviceContact inserts the two contacts.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        String amyPhone = TestApp.newPhone(), zedPhone = TestApp.newPhone(), phone = TestApp.newPhone();
        amy = new OtherUser(amyPhone);
        zed = new OtherUser(zedPhone);
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Amy", "Cole", amyPhone);
        ContactsSyncTest.deviceContact(context.getContentResolver(), "Zed", "Ray", zedPhone);
        // Signing in precedes the sync, which then turns both device numbers into contacts of this
        // user.
        me = TestApp.signIn(phone);
        ContactsSyncTest.sync(context, phone);
    }

    @After
    public void close() {
        // Screens are closed before the users they may still be showing.
        Screens.closeAll();
        amy.close();
        zed.close();
    }

    /** A group that the app's user makes through the client with these members. */
    private Peer group(String title, int... members) throws Exception {
        TelegramClient client = TestApp.client();
        List<User> users = new ArrayList<>();
        for (int id : members) {
            // getUser reads the client's copy of each user, so every id passed in must already be
            // known to the client; the synced contacts are.
            users.add(client.users.getUser(id));
        }
        Recorder recorder = new Recorder();
        client.chats.createChat(users, title, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.<Event.OnCreateGroupChatResponse>await(Event.Type.CREATE_GROUP_CHAT_RESPONSE).getResult());
        // The group's peer is found by scanning the dialogs for a chat with this title, so titles
        // must differ within one test; the first match is returned.
        for (com.ixrero.mtproto.service.newnetwork.other.Dialog dialog : client.dialogs.getDialogs()) {
            Peer peer = dialog.getPeer();
            if (peer.getType() == Peer.Type.CHAT && client.chats.getChat(peer.getChatId()).getTitle().equals(title)) {
                return peer;
            }
        }
        throw new AssertionError("no group " + title);
    }

    /** The row of a list that shows this text, once it does. */
    static View row(ListView list, String text) throws Exception {
        // A one-element array lets the polling lambda hand the matching row back out.
        View[] found = new View[1];
        // Polls until a child row's texts contain the text, for up to ten seconds; a timeout fails
        // with the text as the message.
        assertTrue(text, Recorder.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Screens.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        return found[0];
    }

    static void tap(ListView list, View row) {
        // The position and item id are taken from the list itself, so the click reaches
        // onItemClick with the same arguments a real tap would give.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The first view of this class under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order that checks root itself first; returns null when no
        // view of the class exists.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A 60x30 JPEG of one colour, as a gallery holds it. */
    static File picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // The bitmap is saved as JPEG at quality 90, and the stream is closed so the file is
        // complete before it is picked.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The member's long-press menu of the group screen: its title and entries. */
    private static ListView memberMenu(ListView members, String name) throws Exception {
        // Long-pressing the member row opens a dialog, which is read as the latest one shown.
        row(members, name).performLongClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView entries = find(menu, ListView.class);
        // The entries are waited for because the dialog's list has no children until it is laid
        // out.
        assertTrue(Recorder.until(() -> entries.getChildCount() > 0, 5000));
        // The dialog's texts must include the member's name, which is how the menu is tied to the
        // member pressed.
        assertTrue(Screens.texts(menu).contains(name));
        return entries;
    }

    @Test
    public void createGroupOfTwoPickedContacts() throws Exception {
        CreateChatActivity create = ContactsScreensTest.openWhileTheContactsLoad(CreateChatActivity.class, null);
        ListView contacts = (ListView) create.findViewById(R.id.contacts_list);
        // Each tap toggles a contact's checkbox, so each contact is tapped exactly once to leave
        // both checked.
        tap(contacts, row(contacts, "Amy Cole"));
        tap(contacts, row(contacts, "Zed Ray"));
        for (String name : Arrays.asList("Amy Cole", "Zed Ray")) {
            assertTrue(name, ((CheckBox) row(contacts, name).findViewById(R.id.contact_select_checkbox)).isChecked());
        }
        // Menu item 1 moves from picking contacts to the title step; pressing it again after the
        // title is entered creates the group and finishes the wizard.
        shadowOf(create).clickMenuItem(1);
        assertTrue(Recorder.until(() -> create.findViewById(R.id.setup_chat_title) != null, 5000));
        ((EditText) create.findViewById(R.id.setup_chat_title)).setText("Hikers");
        shadowOf(create).clickMenuItem(1);
        assertTrue(create.isFinishing());

        DialogListActivity list = Screens.open(DialogListActivity.class, null);
        ListView chats = (ListView) list.findViewById(R.id.chats_list);
        tap(chats, row(chats, "Hikers"));
        // Tapping the group's row starts a screen whose intent carries its Peer under "PEER",
        // which gives the chat id to look up at the server.
        Peer peer = (Peer) shadowOf(list).getNextStartedActivity().getSerializableExtra("PEER");
        // The server holds the creator first and then the picked members in order, and no photo.
        assertEquals(Arrays.asList("Hikers", Arrays.asList(me, amy.id, zed.id), false), TestApp.server.getChat(peer.getChatId()));
    }

    @Test
    public void aRecreatedGroupWizardTakesTheRestoredSteps() throws Exception {
        // setup runs the activity to resumed, and the recreate right after checks that the first
        // step comes back with the "New group" title and a working list.
        ActivityController<CreateChatActivity> controller = Robolectric.buildActivity(CreateChatActivity.class).setup();
        try {
            controller.recreate();
            CreateChatActivity create = controller.get();
            assertEquals("New group", create.getSupportActionBar().getTitle());
            ListView contacts = (ListView) create.findViewById(R.id.contacts_list);
            tap(contacts, row(contacts, "Amy Cole"));
            shadowOf(create).clickMenuItem(1);
            assertTrue(Recorder.until(() -> create.findViewById(R.id.setup_chat_title) != null, 5000));
            // recreated on the second step, the wizard keeps the picked contact
            controller.recreate();
            CreateChatActivity setup = controller.get();
            ((EditText) setup.findViewById(R.id.setup_chat_title)).setText("Walkers");
            shadowOf(setup).clickMenuItem(1);
            assertTrue(setup.isFinishing());
            TelegramClient client = TestApp.client();
            // chat[0] stays 0 until a "Walkers" chat shows up among the dialogs, and the poll ends
            // on the first nonzero id.
            int[] chat = new int[1];
            assertTrue(Recorder.until(() -> {
                for (com.ixrero.mtproto.service.newnetwork.other.Dialog dialog : client.dialogs.getDialogs()) {
                    Peer peer = dialog.getPeer();
                    if (peer.getType() == Peer.Type.CHAT && client.chats.getChat(peer.getChatId()).getTitle().equals("Walkers")) {
                        chat[0] = peer.getChatId();
                    }
                }
                return chat[0] != 0;
            }, 10000));
            assertEquals(Arrays.asList("Walkers", Arrays.asList(me, amy.id), false), TestApp.server.getChat(chat[0]));
        } finally {
            // The controller is torn down in finally so the activity ends whether or not the
            // assertions pass.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void groupInfoShowsMembersAndTheirActions() throws Exception {
        Peer peer = group("Crew", amy.id, zed.id);
        ChatEditActivity edit = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", peer));
        assertEquals("Crew", ((TextView) edit.findViewById(R.id.chat_edit_name)).getText().toString());
        // Three members means the creator plus the two people picked.
        assertEquals("3 members", ((TextView) edit.findViewById(R.id.chat_edit_status)).getText().toString());
        ListView members = (ListView) edit.findViewById(R.id.chat_edit_users_list);
        // Waiting for Zed's row makes sure the list has filled before all of its texts are
        // checked.
        row(members, "Zed Ray");
        assertTrue(Screens.texts(members).toString(), Screens.texts(members).containsAll(Arrays.asList("Amy Cole", "Add member")));

        ListView menu = memberMenu(members, "Amy Cole");
        // In the user's own group a member's menu offers three entries, and the last of them
        // removes the member.
        assertEquals(Arrays.asList("Contact info", "Message", "Delete"), Screens.texts(menu));
        tap(menu, menu.getChildAt(0));
        Intent info = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.ixrero.vkchat.activity.UserProfileViewActivity", info.getComponent().getClassName());
        assertEquals(new Peer(Peer.Type.USER, amy.id), info.getSerializableExtra("PEER"));
        // The menu is opened afresh for the second entry, which starts a conversation with Amy.
        menu = memberMenu(members, "Amy Cole");
        tap(menu, menu.getChildAt(1));
        Intent message = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.ixrero.vkchat.activity.DialogActivity", message.getComponent().getClassName());
        assertEquals(new Peer(Peer.Type.USER, amy.id), message.getSerializableExtra("PEER"));

        // in Amy's group the app's user is no admin: no removal
        int amys = amy.call(TL.makeApicall("messages.createChat").put("title", "Amy's").put("users", TL.makeObject("vector")
                .putListObjects(Arrays.asList(TL.makeObject("inputUserContact").put("user_id", me)))))
                .getObject("message").getObject("to_id").getInt("chat_id");
        // The screen is opened only after the client knows that chat, so its title and members can
        // load.
        assertTrue(Recorder.until(() -> "Amy's".equals(TestApp.client().chats.getChat(amys).getTitle()), 10000));
        ChatEditActivity other = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", new Peer(Peer.Type.CHAT, amys)));
        menu = memberMenu((ListView) other.findViewById(R.id.chat_edit_users_list), "Amy Cole");
        // With Amy as the creator, the menu has no Delete entry.
        assertEquals(Arrays.asList("Contact info", "Message"), Screens.texts(menu));
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void renameSetPhotoAddRemoveAndLeave() throws Exception {
        // The group starts with only Amy, so Zed can be added later.
        int chat = group("Crew", amy.id).getChatId();
        ChatEditActivity edit = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", new Peer(Peer.Type.CHAT, chat)));
        ListView members = (ListView) edit.findViewById(R.id.chat_edit_users_list);
        row(members, "Amy Cole");

        edit.findViewById(R.id.chat_edit_name_button).performClick();
        Intent rename = shadowOf(edit).getNextStartedActivity();
        // The rename screen is opened with the started intent, and its result is fed back to the
        // group screen through receiveResult, which is what makes the group screen send the new
        // title.
        ChatNameEditActivity name = Screens.open(ChatNameEditActivity.class, rename);
        EditText field = (EditText) name.findViewById(R.id.chat_name_edit);
        assertEquals("Crew", field.getText().toString());
        field.setText("Walkers");
        name.findViewById(R.id.nameedit_done).performClick();
        shadowOf(edit).receiveResult(rename, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        TextView title = (TextView) edit.findViewById(R.id.chat_edit_name);
        assertTrue(Recorder.until(() -> title.getText().toString().equals("Walkers"), 10000));
        // Index 0 of the server's chat record is the title.
        assertEquals("Walkers", TestApp.server.getChat(chat).get(0));

        File picture = picture(new File(context.getCacheDir(), "picked.jpg"), Color.BLUE);
        edit.findViewById(R.id.chat_edit_avatar).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file's URI is returned as the pick result, which makes the group screen start
        // the crop screen; the crop screen's result is returned the same way.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Index 2 of the chat record turns true once the photo has been uploaded.
        assertTrue(Recorder.until(() -> (Boolean) TestApp.server.getChat(chat).get(2), 10000));

        tap(members, row(members, "Add member"));
        Intent add = shadowOf(edit).getNextStartedActivity();
        // The contact picker is opened with the intent that "Add member" started, and tapping Zed
        // sets its result, which is returned to the group screen.
        ContactListActivity picker = Screens.open(ContactListActivity.class, add);
        ListView contacts = (ListView) picker.findViewById(R.id.contacts_list);
        tap(contacts, row(contacts, "Zed Ray"));
        shadowOf(edit).receiveResult(add, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        row(members, "Zed Ray");
        // The new member is appended after the existing ones.
        assertEquals(Arrays.asList(me, amy.id, zed.id), TestApp.server.getChat(chat).get(1));

        ListView menu = memberMenu(members, "Zed Ray");
        // Entry 2 of the menu is Delete, which removes Zed here and at the server.
        tap(menu, menu.getChildAt(2));
        assertTrue(Recorder.until(() -> !Screens.texts(members).contains("Zed Ray"), 10000));
        assertEquals(Arrays.asList(me, amy.id), TestApp.server.getChat(chat).get(1));

        edit.findViewById(R.id.chat_edit_leave).performClick();
        // Leaving first starts the conversation list; a second start carrying
        // FLAG_ACTIVITY_NEW_TASK follows later, so it is polled for.
        assertEquals(DialogListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        Intent[] left = new Intent[1];
        assertTrue(Recorder.until(() -> (left[0] = shadowOf(edit).getNextStartedActivity()) != null, 10000));
        assertTrue((left[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Once the user has left, only Amy remains in the chat.
        assertEquals(Arrays.asList(amy.id), TestApp.server.getChat(chat).get(1));
    }

    @Test
    public void aMemberWhoLeavesIsShownAsLeftInTheListAndTheChat() throws Exception {
        Peer peer = group("Crew", amy.id, zed.id);
        // Amy removes herself by passing inputUserSelf as the user.
        amy.call(TL.makeApicall("messages.deleteChatUser").put("chat_id", peer.getChatId()).put("user_id", TL.makeObject("inputUserSelf")));
        ListView chats = (ListView) Screens.open(DialogListActivity.class, null).findViewById(R.id.chats_list);
        // The conversation row shows the leave as its last message, and the conversation shows it
        // with Amy's contact name.
        row(chats, "left the group");
        ListView messages = (ListView) Screens.open(DialogActivity.class, new Intent().putExtra("PEER", peer))
                .findViewById(R.id.dialog_messages_list);
        row(messages, "Amy Cole left the group");
    }

    @Test
    public void groupNotificationsAreReadAndChangedAtTheStandIn() throws Exception {
        Peer peer = group("Quiet", amy.id);
        Recorder recorder = new Recorder();
        // The group is muted with Integer.MAX_VALUE, so the screen should show alerts off.
        TestApp.client().settings.updateNotifySettings(new InputNotifyPeer(peer), Integer.MAX_VALUE, "default", true, Subscriber.ui(recorder));
        recorder.await(Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE);
        ChatEditActivity edit = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", peer));
        PreferenceFragment settings = (PreferenceFragment) edit.getSupportFragmentManager().findFragmentById(R.id.chat_settings_fragment);
        CheckBoxPreference alerts = (CheckBoxPreference) settings.findPreference(R.id.chat_notification);
        // The checkbox is disabled while the settings load or change, so it is polled until it is
        // enabled before being read.
        assertTrue(Recorder.until(alerts::isEnabled, 10000));
        assertFalse(alerts.isChecked());

        ListView list = find(settings.getView(), ListView.class);
        tap(list, row(list, "Notifications"));
        assertTrue(Recorder.until(alerts::isEnabled, 10000));
        assertTrue(alerts.isChecked());
        // After the tap turns alerts on, the server's mute value for the group's key ("chat" plus
        // the id) is 0.
        assertEquals(0, TestApp.server.getNotifySettings(me, "chat" + peer.getChatId()).get(0));
    }

    @Test
    public void groupNotificationsKeepTheGroupsSoundAndComeBackAfterAFailedChange() throws Exception {
        // A sound URI for the group, distinct from "default", so it is visible whether the mute
        // keeps it.
        String bell = "content://media/internal/audio/media/5";
        Peer peer = group("Bells", amy.id);
        Recorder recorder = new Recorder();
        TestApp.client().settings.updateNotifySettings(new InputNotifyPeer(peer), 0, bell, true, Subscriber.ui(recorder));
        recorder.await(Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE);
        ChatEditActivity edit = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", peer));
        PreferenceFragment settings = (PreferenceFragment) edit.getSupportFragmentManager().findFragmentById(R.id.chat_settings_fragment);
        CheckBoxPreference alerts = (CheckBoxPreference) settings.findPreference(R.id.chat_notification);
        assertTrue(Recorder.until(alerts::isEnabled, 10000));
        ListView list = find(settings.getView(), ListView.class);

        // muted, the group keeps its own sound
        tap(list, row(list, "Notifications"));
        assertTrue(Recorder.until(alerts::isEnabled, 10000));
        // The server record is the mute value, the sound and the flag, in that order.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, bell, true), TestApp.server.getNotifySettings(me, "chat" + peer.getChatId()));

        // a change that the stand-in fails gives the controls back
        TestApp.server.erring = "account.updateNotifySettings";
        tap(list, row(list, "Notifications"));
        // The checkbox is disabled as soon as the change is sent, and it is enabled again once the
        // failure comes back.
        assertFalse(alerts.isEnabled());
        assertTrue(Recorder.until(alerts::isEnabled, 10000));
        // The error is cleared before the remaining checks, so nothing after this meets a failing
        // call.
        TestApp.server.erring = null;
        assertEquals("Unable to change preference. Connection error", ShadowToast.getTextOfLatestToast());
        // The failed change leaves the server's settings as they were before it.
        assertEquals(Arrays.asList(Integer.MAX_VALUE, bell, true), TestApp.server.getNotifySettings(me, "chat" + peer.getChatId()));
    }
}
