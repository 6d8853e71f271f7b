package com.ixrero.mtproto.service.newnetwork.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramFileClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.DownloadFileRequest;
import com.ixrero.mtproto.service.newnetwork.other.DownloadVideoRequest;
import com.ixrero.mtproto.service.newnetwork.other.UploadFileRequest;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes uploads and downloads to one file connection per data center, made on first use, and
 * turns cached or downloaded files into bitmaps for the image views.
 */
public class TelegramFilesService {
    private static final Logger logger = LoggerFactory.getLogger(TelegramFilesService.class);

    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;
    /**
     * Keyed by data center id and guarded by itself. Entries are never removed.
     */
    private final Map<Integer, TelegramFileClient> fileClients = new HashMap<>();

    public TelegramFilesService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }

    private TelegramFileClient getFileClient(int dcId) {
        synchronized (fileClients) {
            TelegramFileClient fileClient = fileClients.get(dcId);
            if (fileClient == null) {
                fileClient = new TelegramFileClient(client, session, database, dcId);
                fileClients.put(dcId, fileClient);
            }
            return fileClient;
        }
    }

    /**
     * Closes the file sessions, as the client closes.
     */
    public void stop() {
        synchronized (fileClients) {
            for (TelegramFileClient fileClient : fileClients.values()) {
                fileClient.close();
            }
        }
    }

    /**
     * Uploads go to the current data center. The subscriber gets UPLOAD_PROGRESS, then
     * NEW_UPLOADED_FILE, whose file is null if the upload failed.
     */
    public void uploadFile(File file, Subscriber subscriber) {
        getFileClient(session.getCurrentDcId()).addRequest(new UploadFileRequest(file, subscriber));
    }

    /**
     * The cache path of a location. The file client writes to a ".temp" name first and renames
     * the finished download onto this one.
     */
    public File getFileByLocation(FileLocation fileLocation) {
        // The file name joins dc, volume, local id and secret, for example 2_100_5_77.jpg. A
        // different secret gives a different file.
        return new File(TelegramApplication.getCacheDir(),
                fileLocation.getDcId() + "_" + fileLocation.getVolumeId() + "_" + fileLocation.getLocalId() + "_" + fileLocation.getSecret() + ".jpg");
    }

    /**
     * Videos are handed to external players, so they live in the external files dir rather than
     * the private cache.
     */
    public File getVideoFile(Video video) {
        return new File(TelegramApplication.getExternalFilesDir(), "video_" + video.getId() + ".mp4");
    }

    /**
     * Downloads a video from its data center to getVideoFile; the subscriber then gets
     * FILE_DOWNLOAD_COMPLETE.
     */
    public void downloadVideo(Video video, Subscriber subscriber) {
        getFileClient(video.getDcId()).addRequest(new DownloadVideoRequest(video, subscriber));
    }

    /**
     * An unavailable location loads nothing and the placeholder stays. A cached file is decoded on
     * the pool; otherwise it is downloaded first, and the download is also posted on the bus as
     * DOWNLOADED_IMAGE.
     */
    public void loadImage(FileLocation fileLocation, Subscriber subscriber) {
        if (!fileLocation.isAvailable()) {
            return;
        }
        File file = getFileByLocation(fileLocation);
        // Unfinished downloads keep the ".temp" name, so an existing file here is complete.
        if (file.exists()) {
            decodeImage(file, 0, subscriber);
        } else {
            // Nothing else refers to the ImageDownloader, which is why it is wrapped to be held
            // strongly.
            getFileClient(fileLocation.getDcId()).addRequest(
                    new DownloadFileRequest(fileLocation, Subscriber.inNotWeak(new ImageDownloader(fileLocation, subscriber))));
        }
    }

    /**
     * Decodes a local file, down-sampled by a power of two to no less than requiredSize on each
     * side.
     */
    public void loadImage(File file, int requiredSize, Subscriber subscriber) {
        decodeImage(file, requiredSize, subscriber);
    }

    public void loadImage(GeoPoint geoPoint, Subscriber subscriber) {
        // There is no map renderer here, so nothing is loaded and the map placeholder stays.
    }

    /**
     * Runs on the pool. Nothing is fired if the file cannot be decoded, so the placeholder stays.
     */
    private void decodeImage(final File file, final int requiredSize, final Subscriber subscriber) {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A requiredSize of 0 or less decodes at full size.
                if (requiredSize > 0) {
                    // This pass reads only the width and height, not the pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    int sampleSize = 1;
                    // For 1000x800 and 200, the factor goes 1, 2, 4 and stops before 8 (125 <
                    // 200), giving 250x200. If the bounds could not be read, it stays 1.
                    while (options.outWidth / (sampleSize * 2) >= requiredSize
                            && options.outHeight / (sampleSize * 2) >= requiredSize) {
                        sampleSize *= 2;
                    }
                    // Fresh options, so inJustDecodeBounds is false for the real decode.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap == null) {
                    logger.warn("failed to decode image {}", file);
                } else {
                    subscriber.fire(new Event.OnImageLoadedEvent(bitmap));
                }
            }
        });
    }

    /**
     * Held strongly by the download request until the file client reports the file.
     */
    private class ImageDownloader implements EventDispatcher {
        private final FileLocation fileLocation;
        private final Subscriber subscriber;

        private ImageDownloader(FileLocation fileLocation, Subscriber subscriber) {
            this.fileLocation = fileLocation;
            this.subscriber = subscriber;
        }

        @Override
        public void dispatch(Event event) {
            // Every other event type is ignored.
            switch (event.getType()) {
                case FILE_DOWNLOAD_COMPLETE:
                    // Downloaded images are decoded at full size.
                    decodeImage(((Event.OnFileDownloadComplete) event).getFile(), 0, subscriber);
                    // The decode is only queued on the pool, so this event can arrive before the
                    // bitmap.
                    GlobalEventManager.fire(new Event.OnDownloadedImage(fileLocation));
                    break;
            }
        }
    }
}
