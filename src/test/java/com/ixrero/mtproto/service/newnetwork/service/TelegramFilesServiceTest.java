package com.ixrero.mtproto.service.newnetwork.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TelegramFilesServiceTest {

    static class Recorder implements EventDispatcher {
        volatile Event event;

        @Override
        public void dispatch(Event event) {
            this.event = event;
        }
    }

    @Test
    public void cachedImageIsDecodedAndFiredToTheCaller() throws Exception {
        TelegramApplication.setApplication(RuntimeEnvironment.getApplication());
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        try {
            TelegramClient client = new TelegramClient(new TelegramSession(), db);
            FileLocation location = new FileLocation();
            location.setDcId(1);
            location.setVolumeId(2L);
            location.setLocalId(3);
            location.setSecret(4L);
            File cached = client.files.getFileByLocation(location);
            assertEquals(TelegramApplication.getCacheDir(), cached.getParentFile());
            assertNotEquals("1.3.2.4.temp", cached.getName());
            FileOutputStream out = new FileOutputStream(cached);
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            Recorder recorder = new Recorder();
            client.files.loadImage(location, Subscriber.ui(recorder));
            long deadline = System.currentTimeMillis() + 5000;
            while (recorder.event == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertNotNull(recorder.event);
            assertEquals(Event.Type.IMAGE_LOADED, recorder.event.getType());
            assertNotNull(((Event.OnImageLoadedEvent) recorder.event).getBitmap());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
