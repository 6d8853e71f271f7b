/*
 * Tests the chat screen under Robolectric, with OtherUser instances as the other people in each
 * conversation. A typical test signs in a fresh phone and has an OtherUser send a text. It waits
 * until client.dialogs holds a top message for that peer, then opens DialogActivity and acts on
 * its views, menus and popups. It checks the message list, the dialog's cursor, or the updates the
 * OtherUser receives. Recorder.until polls for a condition. awaitHere also polls, but it does not
 * handle what is posted to the UI thread, so a test can catch the moment after the network thread
 * has changed a cursor and before the list is told. Some tests hold TestApp.server's monitor to
 * delay its answers and freeze a pending state.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.adapter.ORMCursor;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.stub.ContactsProviderStub;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.LocationPickerActivity;
import com.ixrero.vkchat.activity.SelectDialogsActivity;
import com.ixrero.vkchat.contacts.AccountParams;
import com.ixrero.vkchat.widget.DialogActionbarWidget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The chat screen, through its activity, menus, popups and views, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The host's media provider as far as a camera intent needs it: Android scans the file that a
     * camera is to write (for apps of an old target), and Robolectric has no provider for that.
     * This one gives back the file's own uri.
     */
    public static class MediaScan extends ContentProvider {
        /**
         * Ignores the method name and the extras, and returns EXTRA_STREAM set to a file uri built
         * from the path in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the other members return no rows and
            // change nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The app signed up, with a conversation that this other user started. */
    private static TelegramClient withMessageFrom(OtherUser other, String text) throws Exception {
        // The phone is new, so this signs up a fresh self user; the returned id is the address for
        // the OtherUser's text.
        int me = TestApp.signIn(TestApp.newPhone());
        other.sendText(me, text);
        return awaitMessage(other.id);
    }

    /** Waits until the app holds a message of the conversation with this user. */
    private static TelegramClient awaitMessage(int userId) throws Exception {
        TelegramClient client = TestApp.client();
        // Relies on getDialog returning a dialog even before any message has arrived, whose top
        // stays null until one does; the wait gives up after 10000 ms.
        assertTrue(Recorder.until(() -> client.dialogs.getDialog(user(userId)).getTopMessage() != null, 10000));
        return client;
    }

    private static Peer user(int id) {
        return new Peer(Peer.Type.USER, id);
    }

    /** The conversation with this user, opened as the conversation list opens it. */
    private DialogActivity open(int userId) throws Exception {
        Screens.preload();
        DialogActivity chat = Screens.open(DialogActivity.class, new Intent().putExtra("PEER", user(userId)));
        // The condition never turns true, so this is a fixed pause of about 100 ms for the
        // screen's first loads, and its result is ignored.
        Recorder.until(() -> false, 100);
        return chat;
    }

    /** The screens close, as they leave the bus of the next test's app. */
    @After
    public void close() {
        Screens.closeAll();
        // Resets the server's message date to null after each test, since one test fixes it to a
        // single second.
        TestApp.server.setMessageDate(null);
    }

    private static ListView messages(Activity activity) {
        return (ListView) activity.findViewById(R.id.dialog_messages_list);
    }

    private static Message last(ListView list) {
        // The adapter's last item is the newest row of the conversation.
        return (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    /** The status icon shown in the last row. */
    private static int statusIcon(ListView list) {
        // Returns 0 when the last row is not on screen, because only laid-out rows have child
        // views to search.
        if (list.getLastVisiblePosition() != list.getAdapter().getCount() - 1) {
            return 0;
        }
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the icon on the
        // right. The shadow gives back the resource id the drawable came from, so callers compare
        // it with ids such as R.drawable.msg_clock.
        View status = Screens.find(Collections.singletonList(list.getChildAt(list.getChildCount() - 1)),
                v -> v instanceof TextView && ((TextView) v).getCompoundDrawables()[2] != null);
        return status == null ? 0 : shadowOf(((TextView) status).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private static String text(ListView list, int position) {
        return ((Message) list.getAdapter().getItem(position)).getContent().getMessage();
    }

    /** Taps the shown row of this message text and picks this action in the popup list. */
    private static void action(ListView list, String text, String action) throws Exception {
        // Waits until the text is in the visible range; the adapter position then maps to a child
        // index. For example, position 5 with the first visible row at 2 is child 3.
        assertTrue(Recorder.until(() -> row(list, text) >= 0, 10000));
        int position = row(list, text);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // The popup is the latest dialog, and its first ListView holds the actions, which are
        // matched by their toString against the label. An action that is not there fails the test.
        ListView actions = (ListView) Screens.find(Collections.singletonList(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()), v -> v instanceof ListView);
        for (int i = 0; i < actions.getCount(); i++) {
            if (actions.getAdapter().getItem(i).toString().equals(action)) {
                actions.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    private static int row(ListView list, String text) {
        // Scans only the visible rows, bounded also by the adapter's count, so rows scrolled away
        // are not found.
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition() && i < list.getAdapter().getCount(); i++) {
            if (text.equals(text(list, i))) {
                return i;
            }
        }
        return -1;
    }

    /** Picks an item of the conversation's menu as a tap on it does. */
    private static void menu(Activity activity, int id) {
        ActionMenuView bar = (ActionMenuView) Screens.find(Collections.singletonList(activity.getWindow().getDecorView()),
                v -> v instanceof ActionMenuView);
        // performIdentifierAction returns true only when an item with this id handles the tap.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
    }

    /** The media of the next message pushed to this user. */
    private static TLObject receivedMedia(OtherUser other) throws Exception {
        TLObject update = other.await("updateNewMessage");
        // A missing update fails here with a clear message instead of a null pointer on the next
        // line.
        assertNotNull(update);
        return update.getObject("message").getObject("media");
    }

    /** Lays the list out now, as a frame or a scroll does, before the posted notices are handled. */
    private static void layOut(ListView list) {
        // Invalidating, then measuring and laying out at the current size, makes the list rebind
        // its rows from the adapter now. This is where an adapter out of step with its cursor
        // would throw.
        list.invalidateViews();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Waits without handling what is posted to the UI thread. */
    private static void awaitHere(Callable<Boolean> condition) throws Exception {
        // Checks every 10 ms and fails once 10 seconds pass without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void deletedRowsLeaveTheOpenChatOnlyWhenItIsTold() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        TelegramClient client = withMessageFrom(other, "m1");
        // Sends m2 to m5 after m1, so the list should read m1 to m5 in order.
        for (int i = 2; i <= 5; i++) {
            other.sendText(client.users.getSelfId(), "m" + i);
        }
        DialogActivity activity = open(other.id);
        ListView list = messages(activity);
        assertTrue(Recorder.until(() -> list.getCount() == 5, 10000));
        Dialog dialog = client.dialogs.getDialog(user(other.id));

        // the two newest deleted with the action mode's Delete; the network thread removes them
        // before the list is told
        list.getChildAt(3 - list.getFirstVisiblePosition()).performLongClick();
        list.performItemClick(list.getChildAt(4 - list.getFirstVisiblePosition()), 4, 4);
        ActionMenuView mode = (ActionMenuView) Screens.await(v -> v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(13) != null);
        // the stand-in answers no call while the test holds it, so the mode has ended first
        synchronized (TestApp.server) {
            assertTrue(mode.getMenu().performIdentifierAction(13, 0));
        }
        // The cursor has lost the two rows, but the list has not handled its notice yet. The
        // layout next must cope with that gap.
        awaitHere(() -> dialog.getCursor().getCount() == 3);
        layOut(list);
        assertTrue(Recorder.until(() -> list.getCount() == 3, 10000));
        // The three oldest rows stay, in sending order.
        for (int i = 0; i < 3; i++) {
            assertEquals("m" + (i + 1), text(list, i));
        }
        other.close();
    }

    @Test
    public void aSentContactShowsOnceAsTheServersCopy() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        TelegramClient client = withMessageFrom(other, "hello");
        DialogActivity activity = open(other.id);
        ListView list = messages(activity);
        assertTrue(Recorder.until(() -> list.getCount() == 1, 10000));
        Dialog dialog = client.dialogs.getDialog(user(other.id));

        // the server's copy joins and its notice is handled before the temporary row leaves
        CountDownLatch copyAdded = new CountDownLatch(1), told = new CountDownLatch(1);
        EventDispatcher between = event -> {
            List<Message> rows = dialog.getCursor().getVirtualElements();
            Message newest = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            // Fires once, on a thread other than the main one, when the newest row in the cursor
            // has contact media and a message id. The temporary row has no message id yet, so the
            // id marks the server's copy. The dispatcher then blocks for up to 10 seconds on told,
            // so the temporary row stays until the test lets it go.
            if (Looper.myLooper() != Looper.getMainLooper() && newest != null && newest.getMessageId() != null
                    && newest.getContent().getMedia() != null && newest.getContent().getMedia().getType() == MessageMedia.Type.CONTACT
                    && copyAdded.getCount() > 0) {
                copyAdded.countDown();
                try {
                    told.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        Event.Type[] changes = {Event.Type.DIALOGS_DATA_CHANGED};
        GlobalEventManager.register(between, ThreadType.IN, changes);
        try {
            Screens.await(Screens.clickable(activity.getString(R.string.ShareMyContact))).performClick();
            awaitHere(() -> copyAdded.getCount() == 0);
            // While the network thread is held, the list shows the first message, the temporary
            // row and the copy.
            assertTrue(Recorder.until(() -> list.getCount() == 3, 10000));
            told.countDown();
            awaitHere(() -> dialog.getCursor().getCount() == 2);
            layOut(list);
        } finally {
            // Releases the latch again in case an assertion failed first, so the blocked
            // dispatcher is not left waiting; a second countDown does nothing.
            told.countDown();
            GlobalEventManager.unregister(between, changes);
        }
        assertTrue(Recorder.until(() -> list.getCount() == 2 && last(list).getMessageId() != null, 10000));
        assertEquals(MessageMedia.Type.CONTACT, last(list).getContent().getMedia().getType());
        assertEquals("hello", text(list, 0));
        other.close();
    }

    @Test
    public void historyOfOneSecondShowsInSendingOrderLoadsOnScrollUpAndReadingMarksRead() throws Exception {
        String phone = TestApp.newPhone();
        OtherUser before = new OtherUser(phone);
        OtherUser other = new OtherUser(TestApp.newPhone());
        OtherUser third = new OtherUser(TestApp.newPhone());
        // Fixes every message date to the current second, so the order of the 120 history rows can
        // come only from the order they were sent.
        TestApp.server.setMessageDate((int) (System.currentTimeMillis() / 1000));
        for (int i = 1; i <= 120; i++) {
            other.sendText(before.id, "old " + i);
        }
        // The phone belongs to before, so signing in with it makes the app that user and gives it
        // the 120 messages as history.
        before.close();
        TestApp.signIn(phone);
        // of two conversations the one with the later message is on top
        third.sendText(before.id, "third");
        TelegramClient client = awaitMessage(third.id);
        other.sendText(before.id, "new");
        assertTrue(Recorder.until(() -> client.dialogs.getDialogs().get(0).getPeer().equals(user(other.id)), 10000));
        third.sendText(before.id, "third again");
        assertTrue(Recorder.until(() -> client.dialogs.getDialogs().get(0).getPeer().equals(user(third.id)), 10000));

        ListView list = messages(open(other.id));
        assertTrue(Recorder.until(() -> list.getCount() > 1, 10000));
        assertEquals("new", text(list, list.getCount() - 1));
        // Opening the chat marks its messages read, and the sender gets updateReadMessages.
        assertNotNull(other.await("updateReadMessages"));

        // Each pass selects the top row to load older history. The count must grow and the row
        // that was on top must stay first visible. The 120 old rows plus "new" make 121.
        while (list.getCount() < 121) {
            int count = list.getCount();
            String top = text(list, 0);
            list.setSelection(0);
            assertTrue(Recorder.until(() -> list.getCount() > count, 10000));
            // the row that was on top stays there
            assertTrue(Recorder.until(() -> top.equals(text(list, list.getFirstVisiblePosition())), 10000));
        }
        for (int i = 0; i < 120; i++) {
            assertEquals("old " + (i + 1), text(list, i));
        }
        assertEquals(121, list.getCount());
        other.close();
        third.close();
    }

    @Test
    public void textWithAnEmojiFromThePanelIsPendingThenSentAndArrives() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        withMessageFrom(other, "hello");
        DialogActivity activity = open(other.id);
        EditText editor = (EditText) activity.findViewById(R.id.chat_editor);
        editor.setText("hi ");
        // Puts the cursor after "hi " so the emoji is inserted there.
        editor.setSelection(3);
        activity.findViewById(R.id.chat_smile_button).performClick();
        // The panel's emoji items are ImageViews tagged with a Long.
        Screens.await(v -> v instanceof ImageView && v.getTag() instanceof Long).performClick();
        String typed = editor.getText().toString();
        assertTrue(typed.length() > 3 && typed.startsWith("hi "));

        ListView list = messages(activity);
        // the stand-in answers no call while the test holds it
        synchronized (TestApp.server) {
            activity.findViewById(R.id.chat_send_button).performClick();
            assertEquals("", editor.getText().toString());
            // While the server is held, the new row shows the clock icon and the typed text.
            assertTrue(Recorder.until(() -> statusIcon(list) == R.drawable.msg_clock, 10000));
            assertEquals(typed, last(list).getContent().getMessage());
        }
        // Once the server answers, the icon turns to a check and the state becomes OUTPUT_UNREAD.
        assertTrue(Recorder.until(() -> statusIcon(list) == R.drawable.msg_check, 10000));
        assertEquals(Message.State.OUTPUT_UNREAD, last(list).getState());
        assertEquals(typed, other.await("updateNewMessage").getObject("message").getString("message"));
        other.close();
    }

    @Test
    public void theEmojiPanelGivesTheChatItsHeightBackWhenTheScreenPauses() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        withMessageFrom(other, "hello");
        Screens.preload();
        ActivityController<DialogActivity> chat = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("PEER", user(other.id))).setup();
        try {
            View wrapper = chat.get().findViewById(R.id.dialog_fragment_wrapper);
            // The height with no panel open, which pause and resume must restore.
            int height = wrapper.getLayoutParams().height;
            // with no keyboard up, the panel takes the keyboard's place from the chat
            chat.get().findViewById(R.id.chat_smile_button).performClick();
            assertNotEquals(height, wrapper.getLayoutParams().height);
            chat.pause();
            assertEquals(height, wrapper.getLayoutParams().height);
            chat.resume();
            assertEquals(height, wrapper.getLayoutParams().height);
        } finally {
            // Ends the activity's lifecycle even when an assertion fails.
            chat.pause().stop().destroy();
        }
        other.close();
    }

    @Test
    public void aMessageShowsInTheOpenChatAndOneOfAnotherChatPopsUpAndOpensIt() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        OtherUser third = new OtherUser(TestApp.newPhone());
        TelegramClient client = withMessageFrom(other, "hello");
        DialogActivity activity = open(other.id);
        ListView list = messages(activity);

        // The message joins the chat's cursor on the network thread, before the list is told; a
        // layout in between must not throw.
        ORMCursor<Message> cursor = client.dialogs.getDialog(user(other.id)).getCursor();
        int shown = cursor.getCount();
        other.sendText(client.users.getSelfId(), "how are you");
        // The cursor has grown on the network thread, and the list has not been told yet.
        awaitHere(() -> cursor.getCount() > shown);
        layOut(list);
        assertTrue(Recorder.until(() -> "how are you".equals(last(list).getContent().getMessage()), 10000));
        third.sendText(client.users.getSelfId(), "ping");
        // The text from a third user shows as a clickable popup; a click on it must open that
        // chat.
        Screens.await(Screens.clickable("ping")).performClick();
        List<String> stack = new ArrayList<>();
        Peer opened = null;
        // Drains every started activity, keeping the peer of the one that carries PEER.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            stack.add(next.getComponent().getClassName());
            if (next.hasExtra("PEER")) {
                opened = (Peer) next.getSerializableExtra("PEER");
            }
        }
        // the chat, with the conversation list under it
        assertTrue(stack.toString(), stack.contains(DialogActivity.class.getName()) && stack.size() == 2);
        assertEquals(user(third.id), opened);
        other.close();
        third.close();
    }

    @Test
    public void aPhotoTakenWhileTheChatIsRecreatedIsSent() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        withMessageFrom(other, "hello");
        Screens.preload();
        // Registers MediaScan for the media authority so the scan of the camera's output file gets
        // an answer.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("PEER", user(other.id))).setup();
        try {
            menu(controller.get(), R.id.dialog_attach_photo);
            Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
            // The camera intent names the output file in EXTRA_OUTPUT, and the test writes a 48 by
            // 64 JPEG there as a camera would.
            File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpg", shot);
            // The result goes to the recreated activity, so the new instance must still know the
            // output file for the photo to be sent.
            controller.recreate();
            shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
            assertEquals("messageMediaPhoto", receivedMedia(other).getPredicate());
        } finally {
            controller.pause().stop().destroy();
            other.close();
        }
    }

    @Test
    public void photosAVideoAndALocationAreSentShownAndReceived() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        withMessageFrom(other, "hello");
        DialogActivity activity = open(other.id);
        ListView list = messages(activity);
        ShadowActivity shadow = shadowOf(activity);
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);

        File picture = File.createTempFile("picture", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        menu(activity, R.id.dialog_attach_gallery);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery answers GET_CONTENT with the temp file's uri as the data.
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("messageMediaPhoto", receivedMedia(other).getPredicate());

        menu(activity, R.id.dialog_attach_photo);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("messageMediaPhoto", receivedMedia(other).getPredicate());

        menu(activity, R.id.dialog_attach_video);
        Intent recorder = shadow.getNextStartedActivityForResult().intent;
        String clip = ((Uri) recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        FileOutputStream out = new FileOutputStream(clip);
        // The clip holds 3000 zero bytes; the metadata registered for its path gives a 2000 ms
        // duration and a 320 by 240 size.
        out.write(new byte[3000]);
        out.close();
        DataSource source = DataSource.toDataSource(clip);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        shadow.receiveResult(recorder, Activity.RESULT_OK, new Intent());
        assertEquals("messageMediaVideo", receivedMedia(other).getPredicate());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        here.setTime(System.currentTimeMillis());
        // With fine location granted and a GPS fix simulated, the location picker returns the fix
        // and finishes straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        menu(activity, R.id.dialog_attach_location);
        Intent share = shadow.getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, share).setup().get();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the chat by hand.
        shadow.receiveResult(share, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TLObject geo = receivedMedia(other).getObject("geo");
        assertEquals(52.5, geo.getDouble("lat"), 1e-9);
        assertEquals(13.25, geo.getDouble("long"), 1e-9);

        // Polls until the five rows are there (the first text, two photos, a video and a location)
        // and PHOTO, VIDEO and GEO all show; a row with no media counts as EMPTY.
        Set<MessageMedia.Type> shown = new HashSet<>();
        assertTrue(Recorder.until(() -> {
            shown.clear();
            for (int i = 0; i < list.getCount(); i++) {
                MessageMedia media = ((Message) list.getAdapter().getItem(i)).getContent().getMedia();
                shown.add(media == null ? MessageMedia.Type.EMPTY : media.getType());
            }
            return shown.contains(MessageMedia.Type.PHOTO) && shown.contains(MessageMedia.Type.VIDEO)
                    && shown.contains(MessageMedia.Type.GEO) && list.getCount() == 5;
        }, 10000));

        // Selects the last row, the location, so its ViewLocation button is on screen.
        list.setSelection(list.getCount() - 1);
        Screens.await(Screens.clickable(activity.getString(R.string.ViewLocation))).performClick();
        Intent show = shadow.getNextStartedActivity();
        assertEquals("SHOW", show.getAction());
        // The SHOW intent opens the picker, which prints the coordinates as "52.5, 13.25".
        LocationPickerActivity coordinates = Robolectric.buildActivity(LocationPickerActivity.class, show).setup().get();
        assertTrue(Screens.texts(coordinates.getWindow().getDecorView()).contains("52.5, 13.25"));
        other.close();
    }

    @Test
    public void aMessageIsForwardedToAPickedConversationCopiedAndDeleted() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        OtherUser third = new OtherUser(TestApp.newPhone());
        // The message from third gives the picker a conversation to choose.
        TelegramClient client = withMessageFrom(third, "from third");
        other.sendText(client.users.getSelfId(), "forward me");
        awaitMessage(other.id);
        DialogActivity activity = open(other.id);
        ListView list = messages(activity);

        action(list, "forward me", activity.getString(R.string.Forward));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectDialogsActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectDialogsActivity picker = Robolectric.buildActivity(SelectDialogsActivity.class, pick.intent).setup().get();
        // The picker's conversation rows are the direct children of its ListView; the row showing
        // "from third" is clicked by its position.
        View chat = Screens.await(v -> v.getParent() instanceof ListView && Screens.texts(v).contains("from third"));
        ListView chats = (ListView) chat.getParent();
        int position = chats.getPositionForView(chat);
        chats.performItemClick(chat, position, chats.getItemIdAtPosition(position));
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TLObject forwarded = third.await("updateNewMessage").getObject("message");
        assertEquals("forward me", forwarded.getString("message"));
        // The forwarded copy names the original sender in fwd_from_id.
        assertEquals(other.id, forwarded.getInt("fwd_from_id"));

        action(list, "forward me", activity.getString(R.string.Copy));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("forward me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        action(list, "forward me", activity.getString(R.string.Delete));
        // Success means the row has gone from the visible rows.
        assertTrue(Recorder.until(() -> row(list, "forward me") < 0, 10000));
        other.close();
        third.close();
    }

    @Test
    public void typingReachesTheOtherClientAndOnlyTheChatsUserShowsTyping() throws Exception {
        OtherUser other = new OtherUser(TestApp.newPhone());
        OtherUser third = new OtherUser(TestApp.newPhone());
        TelegramClient client = withMessageFrom(other, "hello");
        third.sendText(client.users.getSelfId(), "hi");
        awaitMessage(third.id);
        DialogActivity activity = open(other.id);
        View bar = activity.getSupportActionBar().getCustomView();
        View typing = bar.findViewById(R.id.custom_ab_typing);

        ((EditText) activity.findViewById(R.id.chat_editor)).setText("t");
        TLObject typed = other.await("updateUserTyping");
        assertEquals(client.users.getSelfId(), typed.getInt("user_id"));

        TLObject inputSelf = TL.makeObject("inputPeerContact").put("user_id", client.users.getSelfId());
        // The app gets a typing update from a user whose chat is not open; the indicator must stay
        // hidden.
        third.call(TL.makeApicall("messages.setTyping").put("peer", inputSelf).put("typing", TL.makeObject("boolTrue")));
        // the stand-in pushed it before answering, so it is in once a later call of the app is answered
        TestApp.barrier();
        // A fixed 200 ms pause so that update is handled before visibility is checked.
        Recorder.until(() -> false, 200);
        assertEquals(View.GONE, typing.getVisibility());
        // A typing update from the open chat's user must show the indicator and the Typing
        // subtitle.
        other.call(TL.makeApicall("messages.setTyping").put("peer", inputSelf).put("typing", TL.makeObject("boolTrue")));
        assertTrue(Recorder.until(() -> typing.getVisibility() == View.VISIBLE, 10000));
        assertEquals(activity.getString(R.string.Typing),
                ((TextView) bar.findViewById(R.id.custom_ab_subtitle)).getText().toString());
        other.close();
        third.close();
    }

    @Test
    public void myContactIsSharedAndAUserWhoKnowsMeIsAddedToContacts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers ContactsProviderStub for the contacts authority; the account is added under
        // the app's own phone and AccountParams.ACCOUNT_TYPE.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        OtherUser stranger = new OtherUser(TestApp.newPhone());
        TelegramClient client = withMessageFrom(stranger, "hello");
        AccountManager.get(context).addAccountExplicitly(new Account(client.users.getUserSelf().getPhone(), AccountParams.ACCOUNT_TYPE), AccountParams.ACCOUNT_TYPE, null);

        open(stranger.id);
        Screens.await(Screens.clickable(context.getString(R.string.ShareMyContact))).performClick();
        TLObject contact = receivedMedia(stranger);
        assertEquals("messageMediaContact", contact.getPredicate());
        assertEquals(client.users.getSelfId(), contact.getInt("user_id"));

        OtherUser knowsMe = new OtherUser(TestApp.newPhone());
        // knowsMe imports the app's phone as a contact, so it knows the app's user while the app
        // does not know it back.
        knowsMe.call(TL.makeApicall("contacts.importContacts").put("contacts", TL.makeObject("vector").putList(Collections.singletonList(TL.makeObject("inputPhoneContact")
                .put("client_id", 1L).put("phone", client.users.getUserSelf().getPhone()).put("first_name", "App").put("last_name", ""))))
                .put("replace", TL.makeObject("boolFalse")));
        knowsMe.sendText(client.users.getSelfId(), "add me");
        awaitMessage(knowsMe.id);
        // A message from a user who has the app as a contact, and whom the app has not added,
        // makes that user a REQUEST.
        assertEquals(User.Type.REQUEST, client.users.getUser(knowsMe.id).getType());
        DialogActivity chat = open(knowsMe.id);
        Screens.await(Screens.clickable(context.getString(R.string.AddToContacts))).performClick();
        ShadowActivity.IntentForResult insert = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        // An OK result from the contacts insert screen must turn the user into a CONTACT.
        shadowOf(chat).receiveResult(insert.intent, Activity.RESULT_OK, new Intent());
        assertTrue(Recorder.until(() -> client.users.getUser(knowsMe.id).getType() == User.Type.CONTACT, 10000));
        stranger.close();
        knowsMe.close();
    }

    @Test
    public void theChatTitleBarMadeFromALayoutShowsItsTitles() throws Exception {
        Screens.preload();
        // as a layout inflater makes it, with the layout's attributes
        DialogActionbarWidget bar = new DialogActionbarWidget(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        bar.setTitleText("Amy Cole");
        bar.setSubTitleText("online");
        // The title and subtitle are the bar's texts, in that order.
        assertEquals(Arrays.asList("Amy Cole", "online"), Screens.texts(bar));
    }
}
