/*
 * Drives the chat, media viewer, media grid, profile and chat settings screens under Robolectric
 * after another user has sent the signed-in user one photo and one video. The @Before method signs
 * in a fresh phone. It then has an OtherUser upload each file as one part and send it with
 * messages.sendMedia, and waits until the dialog's cursor holds both rows; the tests count pages
 * and rows from that two. Screens opens activities from the intents their starters recorded, and
 * Recorder.until polls a condition with a time limit. @After closes every opened screen and the
 * other user's connection.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.ChatEditActivity;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.MediaGridActivity;
import com.ixrero.vkchat.activity.MediaViewActivity;
import com.ixrero.vkchat.activity.SelectDialogsActivity;
import com.ixrero.vkchat.activity.UserProfileViewActivity;
import com.ixrero.vkchat.fragment.settings.UserProfileSettingsFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

import org.holoeverywhere.preference.PreferenceFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media viewer, the media grid and received videos, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * The sending side: its id is the peer of every dialog the tests open, and its phone forms the
     * sender name shown as "Other <phone>".
     */
    private OtherUser other;
    /**
     * User id returned by TestApp.signIn; both media are sent to it, and
     * TestApp.server.getMessages is asked for its messages.
     */
    private int me;
    private TelegramClient client;

    /** The other user sends a photo, then a video, to the app's user; the app holds both. */
    @Before
    public void receivePhotoAndVideo() throws Exception {
        Screens.preload();
        me = TestApp.signIn(TestApp.newPhone());
        client = TestApp.client();
        other = new OtherUser(TestApp.newPhone());
        // A 64x48 RGB image encoded by ImageIO gives the photo real JPEG bytes; the video is only
        // 3000 zero bytes, whose length the video test checks after download.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        send(TL.makeObject("inputMediaUploadedPhoto").put("file", upload(jpeg.toByteArray())));
        send(TL.makeObject("inputMediaUploadedVideo").put("file", upload(new byte[3000])).put("duration", 2).put("w", 320).put("h", 240));
        // Both sends must have landed before any test runs, since the viewer tests expect two
        // pages and the delete tests count down from two rows.
        assertTrue(Recorder.until(() -> client.dialogs.getDialog(user(other.id)).getCursor().getCount() == 2, 10000));
    }

    /**
     * JUnit runs this after failing tests too, so no screen or OtherUser connection carries into
     * the next test.
     */
    @After
    public void close() {
        Screens.closeAll();
        other.close();
    }

    /**
     * Uploads the bytes as part 0 under a fresh random file id, then describes them as an
     * inputFile whose parts value of 1 matches that single saveFilePart call, ready to be put in a
     * media object.
     */
    private TLObject upload(byte[] data) throws Exception {
        long id = Stuff.random.nextLong();
        other.call(TL.makeApicall("upload.saveFilePart").put("file_id", id).put("file_part", 0).put("bytes", data));
        return TL.makeObject("inputFile").put("id", id).put("parts", 1).put("name", "file").put("md5_checksum", "");
    }

    /**
     * Sends the media from the other user to the app's user as an inputPeerContact, with a new
     * random_id drawn for each call.
     */
    private void send(TLObject media) throws Exception {
        other.call(TL.makeApicall("messages.sendMedia").put("peer", TL.makeObject("inputPeerContact").put("user_id", me))
                .put("media", media).put("random_id", Stuff.random.nextLong()));
    }

    private static Peer user(int id) {
        return new Peer(Peer.Type.USER, id);
    }

    /** The chat with the other user, its photo bubble tapped: the viewer, once it holds the peer's two media. */
    private MediaViewActivity viewerFromChat() throws Exception {
        DialogActivity chat = Screens.open(DialogActivity.class, new Intent().putExtra("PEER", user(other.id)));
        // Clicks the view labelled with the ViewPhoto string once Screens.await finds it; under
        // Robolectric the click only records the viewer intent on the chat's shadow, so the viewer
        // is opened from it by hand.
        Screens.await(Screens.clickable(chat.getString(R.string.ViewPhoto))).performClick();
        MediaViewActivity viewer = Screens.open(MediaViewActivity.class, shadowOf(chat).getNextStartedActivity());
        // Returning only once both pages exist lets every caller rely on the photo and the video
        // being in the pager.
        assertTrue(Recorder.until(() -> pager(viewer).getAdapter().getCount() == 2, 10000));
        return viewer;
    }

    private static ViewPager pager(Activity activity) {
        // Looks for a ViewPager anywhere under the window's decor view, since the tests hold no id
        // for it.
        return (ViewPager) Screens.find(Collections.singletonList(activity.getWindow().getDecorView()), v -> v instanceof ViewPager);
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theViewerPagesThroughTheConversationsPhotosAndVideosWithSenderAndDate() throws Exception {
        MediaViewActivity viewer = viewerFromChat();
        String sender = "Other " + other.phone;
        // both were sent in the same second, so either may come first; the opened photo stays shown
        int photo = pager(viewer).getCurrentItem();
        // The title is one-based: the photo at index 0 reads "1 of 2", at index 1 "2 of 2".
        assertEquals((photo + 1) + " of 2", viewer.getSupportActionBar().getTitle());
        assertEquals(sender, shown(viewer, R.id.media_view_photo_user));
        assertFalse(shown(viewer, R.id.media_view_date).isEmpty());
        // 1 - photo flips between indices 0 and 1, moving to the video; the title then is (2 -
        // photo) of 2, so a photo at index 1 leaves the video at 0 titled "1 of 2".
        pager(viewer).setCurrentItem(1 - photo);
        assertEquals((2 - photo) + " of 2", viewer.getSupportActionBar().getTitle());
        assertEquals(sender, shown(viewer, R.id.media_view_photo_user));
        assertFalse(shown(viewer, R.id.media_view_date).isEmpty());
    }

    @Test
    public void deletingTheShownPhotoRemovesItFromTheStandInAndTheChat() throws Exception {
        MediaViewActivity viewer = viewerFromChat();
        // Server-side message list before the delete, later compared only by size.
        List<Integer> before = TestApp.server.getMessages(me);
        viewer.findViewById(R.id.media_view_delete).performClick();
        // The delete must reach the server, take the page out of the adapter and leave the
        // dialog's cursor with one row instead of two.
        assertTrue(Recorder.until(() -> TestApp.server.getMessages(me).size() == before.size() - 1, 10000));
        assertTrue(Recorder.until(() -> pager(viewer).getAdapter().getCount() == 1, 10000));
        assertEquals(1, client.dialogs.getDialog(user(other.id)).getCursor().getCount());
    }

    @Test
    public void theViewerStaysOnThePageSwipedToAndClosesWithItsLastMediaDeleted() throws Exception {
        MediaViewActivity viewer = viewerFromChat();
        // The MESSAGE extra is the message the viewer was opened on, the tapped photo, whose image
        // location the fired event names.
        Message opened = (Message) viewer.getIntent().getSerializableExtra("MESSAGE");
        int swiped = 1 - pager(viewer).getCurrentItem();
        pager(viewer).setCurrentItem(swiped);
        // an image download ends, as the files service tells it
        GlobalEventManager.fire(new Event.OnDownloadedImage(MediaViewActivity.getOptimalPhotoSize(opened.getContent().getMedia()).getLocation()));
        // Polls a condition that never holds, so this only lets 200 ms of event handling pass; the
        // download event must not move the pager off the swiped page.
        Recorder.until(() -> false, 200);
        assertEquals(swiped, pager(viewer).getCurrentItem());

        viewer.findViewById(R.id.media_view_delete).performClick();
        assertTrue(Recorder.until(() -> pager(viewer).getAdapter().getCount() == 1, 10000));
        // The second delete removes the last remaining page, after which the viewer has to finish
        // itself.
        viewer.findViewById(R.id.media_view_delete).performClick();
        assertTrue(Recorder.until(viewer::isFinishing, 10000));
    }

    @Test
    public void theShownPhotoIsSharedToAConversationPickedInSelectDialogs() throws Exception {
        // A third user writes first so that a dialog with them exists and can be picked in
        // SelectDialogsActivity.
        OtherUser third = new OtherUser(TestApp.newPhone());
        third.sendText(me, "hi");
        assertTrue(Recorder.until(() -> client.dialogs.getDialog(user(third.id)).getTopMessage() != null, 10000));
        MediaViewActivity viewer = viewerFromChat();
        ActionMenuView bar = (ActionMenuView) Screens.find(Collections.singletonList(viewer.getWindow().getDecorView()),
                v -> v instanceof ActionMenuView);
        // Triggers share_in_chat through the action bar's menu, as a tap on that item would.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.share_in_chat, 0));
        // The viewer starts the picker for a result, so that result is handed back by hand after
        // the pick.
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        SelectDialogsActivity dialogs = Screens.open(SelectDialogsActivity.class, pick);
        // Waits for a list row whose texts include the third user's name, then clicks it through
        // its ListView at its own position so the picker sets its result.
        View row = Screens.await(v -> v.getParent() instanceof ListView && Screens.texts(v).contains("Other " + third.phone));
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        // Delivers the picker's result code and intent to the viewer, which then sends the photo
        // to the picked dialog.
        shadowOf(viewer).receiveResult(pick, shadowOf(dialogs).getResultCode(), shadowOf(dialogs).getResultIntent());
        assertEquals("messageMediaPhoto", third.await("updateNewMessage").getObject("message").getObject("media").getPredicate());
        third.close();
    }

    @Test
    public void theShareButtonHandsTheShownPhotosFileToTheChooser() throws Exception {
        MediaViewActivity viewer = viewerFromChat();
        Message shown = (Message) viewer.getIntent().getSerializableExtra("MESSAGE");
        // Uses the same size choice as the viewer, so the file is the one shown; the share is only
        // checked once its download has finished.
        File file = client.files.getFileByLocation(MediaViewActivity.getOptimalPhotoSize(shown.getContent().getMedia()).getLocation());
        assertTrue(Recorder.until(file::exists, 10000));
        viewer.findViewById(R.id.media_view_shareandroid).performClick();
        // The share button starts a chooser wrapping an ACTION_SEND intent that carries the file's
        // uri as EXTRA_STREAM and the image/jpeg type.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
    }

    /** A grid, started as its preference starts it, shows this many media; its first cell opens the viewer. */
    private static void gridOpensViewer(Activity from, int count) throws Exception {
        // The preference click only recorded the grid's intent on the starting activity's shadow,
        // so the grid is opened from it here.
        MediaGridActivity grid = Screens.open(MediaGridActivity.class, shadowOf(from).getNextStartedActivity());
        GridView cells = (GridView) grid.findViewById(R.id.media_grid);
        // getChildCount counts the cells laid out as views, which for these one or two media is
        // every medium.
        assertTrue(Recorder.until(() -> cells.getChildCount() == count, 10000));
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        Intent view = shadowOf(grid).getNextStartedActivity();
        assertEquals(MediaViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getSerializableExtra("MESSAGE") instanceof Message);
    }

    @Test
    public void theMediaGridsOfAUserAndOfAGroupShowTheirMediaAndOpenTheViewer() throws Exception {
        UserProfileViewActivity profile = Screens.open(UserProfileViewActivity.class, new Intent().putExtra("PEER", user(other.id)));
        UserProfileSettingsFragment settings = (UserProfileSettingsFragment) profile.getSupportFragmentManager()
                .findFragmentById(R.id.userprofile_settings_wrapper);
        // Calls the fragment's click handler directly with the media_in_chat preference; the
        // user's grid then holds the photo and the video.
        settings.onPreferenceClick(settings.findPreference(R.id.media_in_chat));
        gridOpensViewer(profile, 2);

        Recorder recorder = new Recorder();
        // Creates a group with the other user; Recorder.await blocks until
        // CREATE_GROUP_CHAT_RESPONSE arrives on the UI subscriber.
        client.chats.createChat(Collections.<User>singletonList(client.users.getUser(other.id)), "Photos", Subscriber.ui(recorder));
        recorder.await(Event.Type.CREATE_GROUP_CHAT_RESPONSE);
        Peer group = null;
        // Keeps the last dialog of type CHAT in getDialogs order as the group to use.
        for (com.ixrero.mtproto.service.newnetwork.other.Dialog dialog : client.dialogs.getDialogs()) {
            if (dialog.getPeer().getType() == Peer.Type.CHAT) {
                group = dialog.getPeer();
            }
        }
        other.call(TL.makeApicall("messages.sendMedia").put("peer", TL.makeObject("inputPeerChat").put("chat_id", group.getChatId()))
                .put("media", TL.makeObject("inputMediaUploadedVideo").put("file", upload(new byte[100])).put("duration", 1).put("w", 8).put("h", 8))
                .put("random_id", Stuff.random.nextLong()));
        // Copied into a local that is never reassigned so the lambda can read it, since group
        // changes inside the loop.
        Peer chat = group;
        // The group's cursor reaches two rows while its grid below shows one media, the video the
        // other user sent there.
        assertTrue(Recorder.until(() -> client.dialogs.getDialog(chat).getCursor().getCount() == 2, 10000));
        ChatEditActivity edit = Screens.open(ChatEditActivity.class, new Intent().putExtra("PEER", group));
        // The chat settings fragment is cast to the holoeverywhere click listener so that the
        // chat_media preference click, which starts the grid, can be made directly.
        PreferenceFragment chatSettings = (PreferenceFragment) edit.getSupportFragmentManager().findFragmentById(R.id.chat_settings_fragment);
        ((org.holoeverywhere.preference.Preference.OnPreferenceClickListener) chatSettings)
                .onPreferenceClick(chatSettings.findPreference(R.id.chat_media));
        gridOpensViewer(edit, 1);
    }

    @Test
    public void aReceivedVideoDownloadsOnATapAndOpensInAPlayer() throws Exception {
        DialogActivity chat = Screens.open(DialogActivity.class, new Intent().putExtra("PEER", user(other.id)));
        // Tapping the DownloadVideo control starts the download; the player intent appears only
        // later, hence the poll.
        Screens.await(Screens.clickable(chat.getString(R.string.DownloadVideo))).performClick();
        // A one-element array lets the lambda keep the intent it polls for.
        Intent[] play = new Intent[1];
        assertTrue(Recorder.until(() -> (play[0] = shadowOf(chat).getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, play[0].getAction());
        assertEquals("video/mp4", play[0].getType());
        // The downloaded file's length must equal the 3000 bytes uploaded in setup.
        assertEquals(3000, new File(play[0].getData().getPath()).length());
    }
}
