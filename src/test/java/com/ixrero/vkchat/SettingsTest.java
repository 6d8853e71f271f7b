/*
 * Runs one signed-in client through a fixed sequence of settings calls and checks each outcome,
 * either on the client's cached self user or on TestApp.server. Each asynchronous call is handed
 * Subscriber.ui(recorder) and then awaited by its event type before the next call starts, so
 * replies never overlap. Logout comes last because every later request is refused.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profile, avatar, notify settings, wallpapers, invite text, push registration and logout,
 * through client.settings and client.auth.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One recorder serves every call in the test, so each request has to be awaited before the
     * next one is issued.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Issues the request and blocks until the matching response event arrives, then returns that
     * event so callers can read its sound, mute time and preview flag.
     */
    private Event.OnGetNotifySettingsResponse notifySettings(TelegramClient client, InputNotifyPeer peer) throws Exception {
        client.settings.getNotifySettings(peer, Subscriber.ui(recorder));
        return recorder.await(Event.Type.GET_NOTIFY_SETTINGS_RESPONSE);
    }

    @Test
    public void profileNotificationsWallpapersInviteTextPushAndLogout() throws Exception {
        final TelegramClient client = TestApp.client();
        // The id of the signed-in user, used later as the message recipient and as the key for the
        // server's device token.
        final int me = TestApp.signIn(TestApp.newPhone());

        client.settings.updateProfile("Zoe", "Quinn", Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.UPDATE_PROFILE_RESPONSE));
        // The cached self user has to show the new last name once the success event has been
        // recorded.
        assertEquals("Quinn", client.users.getUserSelf().getLastName());

        // Writes a real 20x20 JPEG into the app cache so that editAvatar uploads an actual file.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        client.settings.editAvatar(jpeg, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.UPLOAD_PROFILE_PHOTO_RESPONSE));
        // The big size of the uploaded photo has to report dc id 1.
        assertEquals(1, (int) client.users.getUserSelf().getPhoto().getPhotoBig().getDcId());

        // Settings for all, and for one peer, apart; defaults again after a reset.
        OtherUser other = new OtherUser(TestApp.newPhone());
        // The message gives the client a dialog with this user, so a per-peer setting has a peer
        // to attach to.
        other.sendText(me, "hi");
        MessagesTest.dialogWith(client, other.id);
        other.close();
        InputNotifyPeer all = new InputNotifyPeer(InputNotifyPeer.Type.ALL);
        InputNotifyPeer peer = new InputNotifyPeer(new Peer(Peer.Type.USER, other.id));
        // Before any change, the all-scope sound reads "default".
        assertEquals("default", notifySettings(client, all).getSound());
        // Sets mute-until 3600, sound "bell" and previews off for this one peer only.
        client.settings.updateNotifySettings(peer, 3600, "bell", false, Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE));
        Event.OnGetNotifySettingsResponse peerSettings = notifySettings(client, peer);
        assertEquals(3600, (int) peerSettings.getMuteUntil());
        assertEquals("bell", peerSettings.getSound());
        assertFalse(peerSettings.getShowPreviews());
        // The all-scope settings still show previews, which proves the peer change did not leak
        // into them.
        assertTrue(notifySettings(client, all).getShowPreviews());
        client.settings.resetNotifySettings(Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.RESET_NOTIFY_SETTINGS_RESPONSE));
        // After the reset, the peer's sound is back to "default".
        assertEquals("default", notifySettings(client, peer).getSound());

        client.settings.getWallpapers(Subscriber.ui(recorder));
        // The server is expected to list exactly two wallpapers.
        assertEquals(2, recorder.<Event.OnWallpapersList>await(Event.Type.WALLPAPER_LIST).getWallpapers().size());
        // getInviteText returns directly, without going through the recorder.
        assertNotNull(client.settings.getInviteText("en"));

        // Registration takes no subscriber, so the test polls the server until a token is stored
        // for this user.
        client.settings.pushNotificationsRegister();
        MessagesTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestApp.server.getDeviceToken(me) != null;
            }
        });
        assertTrue(TestApp.server.getDeviceToken(me).startsWith("stand-in-"));
        // Lets the replies already in flight arrive before unregistering.
        TestApp.barrier();
        // Unregister returns its result directly, and that result has to print as SUCCESS.
        assertEquals("SUCCESS", client.settings.pushNotificationsUnregister().toString());
        assertNull(TestApp.server.getDeviceToken(me));

        client.auth.logout(Subscriber.ui(recorder));
        assertEquals(Result.SUCCESS, recorder.result(Event.Type.ON_LOGOUT_RESPONSE));
        assertFalse(client.auth.isAuthenticated());
        // After logout, a raw updates.getState call is rejected with error code 401; the test
        // waits up to 20 seconds for it.
        assertEquals(Integer.valueOf(401), client.submit(TL.makeApicall("updates.getState")).get(20, TimeUnit.SECONDS).getErrorCode());
    }
}
