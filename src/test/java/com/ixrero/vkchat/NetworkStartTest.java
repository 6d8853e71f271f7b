/*
 * Starts the client as the app does and checks, against the local test server, four things. A
 * queued call gets an answer. The config answer leaves five data centers and the auth key in the
 * saved session, and a fresh start reads them back. Uploads work, and an image download is fetched
 * once and then served from cache. A session built from text that is not JSON starts empty. The
 * tests wait on call futures with fixed timeouts, or on Recorder, which idles the main looper
 * while it polls for events.
 */
package com.ixrero.vkchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network as TelegramApp starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStartTest {

    @Test
    public void startConnectsAndQueuedCallGoesOut() throws Exception {
        TelegramClient client = TestApp.client();
        // The 20 s bound on get makes a call that never gets an answer fail with a
        // TimeoutException instead of hanging the run.
        assertEquals(Result.SUCCESS, client.submit(TL.makeApicall("help.getConfig")).get(20, TimeUnit.SECONDS).getResult());
    }

    @Test
    public void configReplacesDataCentersAndNewStartReadsSessionBack() throws Exception {
        TelegramClient client = TestApp.client();
        client.submit(TL.makeApicall("help.getConfig")).get(20, TimeUnit.SECONDS);
        TelegramSession saved = TestApp.savedSession();
        // The saved session can be written after the future has completed. So it is re-read every
        // 50 ms for up to 10 s until it lists five data centers. The assertion after the loop then
        // reports the real count if that never happens.
        long deadline = System.currentTimeMillis() + 10000;
        while (saved.getDataCenters().size() != 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            saved = TestApp.savedSession();
        }
        assertEquals(5, saved.getDataCenters().size());
        // The restart below connects with whatever key the saved current data center holds, so
        // that key must equal the one TestApp gave the server.
        assertArrayEquals(TestApp.authKey, saved.getCurrentDC().authKey);

        // A new start reads that file back and connects with its key.
        TestApp.stop();
        // stop comes first, so the client obtained next belongs to the newly initialised instance
        // and not to the one that saved the file.
        TelegramInstance.init(RuntimeEnvironment.getApplication());
        TelegramClient restarted = TestApp.client();
        assertEquals(Result.SUCCESS, restarted.submit(TL.makeApicall("help.getConfig")).get(20, TimeUnit.SECONDS).getResult());
    }

    @Test
    public void filesAreUploadedAndImagesDownloadedOnceThenCached() throws Exception {
        TelegramClient client = TestApp.client();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed at quality 90 gives a small but real JPEG. The same bytes serve
        // as the upload content and as the file the server returns for the download, so both
        // directions compare byte for byte.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.jpg");
        FileOutputStream out = new FileOutputStream(upload);
        out.write(jpeg.toByteArray());
        out.close();
        Recorder uploader = new Recorder();
        client.files.uploadFile(upload, Subscriber.inNotWeak(uploader));
        Event.OnNewUploadedFile uploaded = uploader.<Event.OnNewUploadedFile>await(Event.Type.NEW_UPLOADED_FILE);
        // The uploaded-file event carries the input file id. The server keyed the received bytes
        // by that id, so fetching by it must give back exactly what was written.
        assertArrayEquals(jpeg.toByteArray(), TestApp.server.getUploadedFile(uploaded.getInputFile().getId()));

        // The server stores the bytes under volume 11, local id 12 and secret 13. The location
        // built below names the same three values on data center 1, so loadImage resolves to these
        // bytes.
        TestApp.server.putFile(11L, 12, 13L, jpeg.toByteArray());
        FileLocation location = new FileLocation();
        location.setDcId(1);
        location.setVolumeId(11L);
        location.setLocalId(12);
        location.setSecret(13L);
        Recorder view = new Recorder();
        Recorder bus = new Recorder();
        Event.Type[] busTypes = {Event.Type.DOWNLOADED_IMAGE};
        // The bus recorder only hears DOWNLOADED_IMAGE, which marks a real fetch. The view
        // recorder gets IMAGE_LOADED either way, which lets the test tell a network fetch from a
        // cache hit.
        GlobalEventManager.register(bus, ThreadType.UI, busTypes);
        client.files.loadImage(location, Subscriber.ui(view));
        assertNotNull(view.await(Event.Type.IMAGE_LOADED));
        assertNotNull(bus.await(Event.Type.DOWNLOADED_IMAGE));
        assertTrue(client.files.getFileByLocation(location).exists());

        // A second load of the same location must still answer the view. It must also send no
        // DOWNLOADED_IMAGE within 500 ms, meaning the cached file is used and nothing is fetched
        // again.
        client.files.loadImage(location, Subscriber.ui(view));
        assertNotNull(view.await(Event.Type.IMAGE_LOADED));
        assertNull(bus.await(Event.Type.DOWNLOADED_IMAGE, 500));
        // Unregistering stops the bus recorder from collecting events after this test.
        GlobalEventManager.unregister(bus, busTypes);

        // An empty file is an upload of no parts; a missing one is reported, not made.
        File empty = new File(upload.getParentFile(), "empty.jpg");
        assertTrue(empty.createNewFile());
        client.files.uploadFile(empty, Subscriber.inNotWeak(uploader));
        // The empty file still produces an uploaded-file event, and its part count is 0.
        assertEquals(0, uploader.<Event.OnNewUploadedFile>await(Event.Type.NEW_UPLOADED_FILE).getInputFile().getParts());
        File missing = new File(upload.getParentFile(), "missing.jpg");
        client.files.uploadFile(missing, Subscriber.inNotWeak(uploader));
        // A path with no file behind it yields no uploaded-file event within 2 s. The upload also
        // leaves no file behind at that path.
        assertNull(uploader.await(Event.Type.NEW_UPLOADED_FILE, 2000));
        assertFalse(missing.exists());
    }

    @Test
    public void sessionFromTextThatIsNotJsonStartsEmpty() throws Exception {
        // With text that is not JSON, the session falls back to data center 1 as current, but
        // holds no data center object for it or for id 2. Serialising that empty session with
        // toJson and parsing it again still yields an empty list.
        TelegramSession session = new TelegramSession("not json");
        assertEquals(1, session.getCurrentDcId());
        assertNull(session.getCurrentDC());
        assertNull(session.getDC(2));
        assertEquals(0, session.getDataCenters().size());
        assertEquals(0, new TelegramSession(session.toJson()).getDataCenters().size());
    }
}
