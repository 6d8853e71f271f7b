/*
 * Sends each kind of media through a Dialog of a freshly signed-in client and checks both ends. On
 * the other user's connection, the updateNewMessage must carry the expected predicate and fields.
 * In the dialog, the top message must become the server's copy with the same media type. The sent
 * helper also waits until every cursor row has a message id, so no row is left unconfirmed. The
 * single test goes through photo, video, location, contact, a re-shared photo and video, and
 * finally a photo whose upload fails.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Photo and video (uploaded, then sent), location, contact, and a photo and video shared again,
 * through the Dialog as the conversation screen calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** Waits until the dialog's newest message is the server's copy with this media type, and no temporary one is left. */
    private static MessageMedia sent(final Dialog dialog, final MessageMedia.Type type) throws Exception {
        MessagesTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A row with a null message id has not been confirmed by the server yet, so any
                // such row keeps the wait going.
                for (Message message : dialog.getCursor().getVirtualElements()) {
                    if (message.getMessageId() == null) {
                        return false;
                    }
                }
                Message top = dialog.getTopMessage().getMessage();
                return top.getMessageId() != null && top.getContent().getMedia() != null
                        && top.getContent().getMedia().getType() == type;
            }
        });
        return dialog.getTopMessage().getMessage().getContent().getMedia();
    }

    private static TLObject received(OtherUser other, String mediaPredicate) throws Exception {
        // Fails at once unless the media in the other user's next awaited updateNewMessage has the
        // expected predicate.
        TLObject media = other.await("updateNewMessage").getObject("message").getObject("media");
        assertEquals(mediaPredicate, media.getPredicate());
        return media;
    }

    @Test
    public void mediaIsSentAndReachesThePeer() throws Exception {
        TelegramClient client = TestApp.client();
        int me = TestApp.signIn(TestApp.newPhone());
        OtherUser other = new OtherUser(TestApp.newPhone());
        // The incoming text creates the dialog, which dialogWith waits for.
        other.sendText(me, "send me something");
        Dialog dialog = MessagesTest.dialogWith(client, other.id);

        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        // A 40x30 bitmap compressed to JPEG at quality 90 gives sendPhoto a real image file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        dialog.sendPhoto(jpeg);
        TLObject photoMedia = received(other, "messageMediaPhoto");
        Photo photo = sent(dialog, MessageMedia.Type.PHOTO).getPhoto();
        // The photo id the peer received must equal the one stored locally, so both ends name the
        // same server photo.
        assertEquals(photoMedia.getObject("photo").getLong("id"), photo.getId());
        Recorder loader = new Recorder();
        // Loading the first stored size's location through the files service must end with
        // IMAGE_LOADED.
        client.files.loadImage(photo.getSizes().get(0).getLocation(), Subscriber.ui(loader));
        assertNotNull(loader.await(Event.Type.IMAGE_LOADED));

        File mp4 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        out = new FileOutputStream(mp4);
        out.write(new byte[3000]);
        out.close();
        // Robolectric's MediaMetadataRetriever shadow returns these values for this path, so the
        // 3000 zero bytes pass as a 320x240 video with duration 1500.
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(mp4.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        dialog.sendVideo(mp4);
        TLObject videoMedia = received(other, "messageMediaVideo");
        // The peer gets the duration 1500 unchanged and a size equal to the 3000 bytes written.
        assertEquals(1500, videoMedia.getObject("video").getInt("duration"));
        assertEquals(3000, videoMedia.getObject("video").getInt("size"));
        Video video = sent(dialog, MessageMedia.Type.VIDEO).getVideo();
        assertEquals(3000, video.getSize());

        // GeoPoint takes the longitude first here: 13.4 comes back as lng locally and 52.5 as lat
        // at the peer.
        dialog.sendLocation(new GeoPoint(13.4, 52.5));
        assertEquals(52.5, received(other, "messageMediaGeo").getObject("geo").getDouble("lat"), 0);
        assertEquals(13.4, sent(dialog, MessageMedia.Type.GEO).getGeo().getLng(), 0);

        dialog.sendContact(client.users.getUserSelf());
        assertEquals(me, received(other, "messageMediaContact").getInt("user_id"));
        assertEquals(me, sent(dialog, MessageMedia.Type.CONTACT).getContact().getUserId());

        // Re-sharing the stored photo and video must reach the peer with the same ids as before.
        dialog.sharePhoto(photo);
        assertEquals(photo.getId(), received(other, "messageMediaPhoto").getObject("photo").getLong("id"));
        dialog.shareVideo(video);
        assertEquals(video.getId(), received(other, "messageMediaVideo").getObject("video").getLong("id"));
        // Waits for the re-shared video to be confirmed so the count below includes it.
        sent(dialog, MessageMedia.Type.VIDEO);
        dialog.refresh();
        // Seven rows: the incoming text, photo, video, location, contact, re-shared photo and
        // re-shared video.
        assertEquals(7, dialog.getCursor().getCount());

        // A photo whose upload fails stays in the chat as not sent.
        TestApp.server.erring = "upload.saveFilePart";
        try {
            dialog.sendPhoto(jpeg);
            MessagesTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    List<Message> rows = dialog.getCursor().getVirtualElements();
                    // The newest row sits last in the cursor and must end in OUTPUT_ERROR.
                    return !rows.isEmpty() && rows.get(rows.size() - 1).getState() == Message.State.OUTPUT_ERROR;
                }
            });
        } finally {
            TestApp.server.erring = null;
        }
        other.close();
    }
}
