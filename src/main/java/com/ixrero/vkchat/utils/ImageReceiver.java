/*
 * Serves bitmaps from one shared instance whose 64-entry cache holds avatars, photos and
 * placeholders alike. load checks the cache, then the file the files service maps to the location.
 * If there is no file, it asks that service to download it and returns null. For users and chats a
 * null falls back to a placeholder picked by id modulo 8. loadPhoto falls back to the size's
 * embedded bytes instead.
 */
package com.ixrero.vkchat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.TelegramApp;

import java.io.File;

/**
 * Bitmaps for avatars and photos, returned at once: a cached or downloaded file, else a placeholder
 * (or null for a photo). A miss starts the download, whose completion the files service posts as
 * DOWNLOADED_IMAGE, on which the screens ask again.
 */
public class ImageReceiver {
    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot build two caches.
     */
    private static ImageReceiver instance;

    /**
     * The same eight colours as the placeholders, in the same order.
     */
    private static final int[] colorCodes = {0xFF41A903, 0xFF00A1C4, 0xFF0F94ED, 0xFFEB7002, 0xFFFC4380, 0xFF8F3BF7, 0xFFEE4928, 0xFFE09602};
    private static final int[] userPlaceholders = {R.drawable.user_placeholder_green, R.drawable.user_placeholder_cyan,
            R.drawable.user_placeholder_blue, R.drawable.user_placeholder_orange, R.drawable.user_placeholder_pink,
            R.drawable.user_placeholder_purple, R.drawable.user_placeholder_red, R.drawable.user_placeholder_yellow};
    private static final int[] chatPlaceholders = {R.drawable.group_placeholder_green, R.drawable.group_placeholder_cyan,
            R.drawable.group_placeholder_blue, R.drawable.group_placeholder_orange, R.drawable.group_placeholder_pink,
            R.drawable.group_placeholder_purple, R.drawable.group_placeholder_red, R.drawable.group_placeholder_yellow};

    /**
     * An LruCache without sizeOf counts entries, so this holds 64 bitmaps whatever their pixel
     * size. Placeholders are keyed by Integer resource id, photos by FileLocation.
     */
    private final LruCache<Object, Bitmap> cache = new LruCache<Object, Bitmap>(64);

    public static synchronized ImageReceiver getInstance() {
        if (instance == null) {
            instance = new ImageReceiver();
        }
        return instance;
    }

    public Bitmap makeUserPhoto(User user) {
        Bitmap photo = user.getPhoto() == null ? null : load(user.getPhoto().getPhotoSmall());
        // Id 13 gives index 13 % 8 = 5, the purple placeholder, and getRGBCodeForId(13) gives the
        // colour at the same index.
        return photo != null ? photo : placeholder(userPlaceholders[user.getId() % 8]);
    }

    public Bitmap makeChatPhoto(Chat chat) {
        Bitmap photo = chat.getChatPhoto() == null ? null : load(chat.getChatPhoto().getPhotoSmall());
        return photo != null ? photo : placeholder(chatPlaceholders[chat.getId() % 8]);
    }

    /**
     * Null while the photo is not here yet.
     */
    public Bitmap loadPhoto(PhotoSize photoSize) {
        Bitmap photo = load(photoSize.getLocation());
        // Bytes carried inside the PhotoSize are decoded but not cached, so they are decoded again
        // on each call until the file itself is there.
        if (photo == null && photoSize.getBytes() != null) {
            photo = BitmapFactory.decodeByteArray(photoSize.getBytes(), 0, photoSize.getBytes().length);
        }
        return photo;
    }

    public int getRGBCode(User user) {
        return getRGBCodeForId(user.getId());
    }

    public int getRGBCodeForId(int id) {
        return colorCodes[id % 8];
    }

    private Bitmap placeholder(int resId) {
        Bitmap bitmap = cache.get(resId);
        if (bitmap == null) {
            // Each placeholder resource is decoded once and then served from the cache until it is
            // evicted.
            bitmap = BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), resId);
            cache.put(resId, bitmap);
        }
        return bitmap;
    }

    private Bitmap load(FileLocation location) {
        if (location == null || !location.isAvailable()) {
            return null;
        }
        Bitmap bitmap = cache.get(location);
        if (bitmap == null) {
            File file = TelegramInstance.getClient().files.getFileByLocation(location);
            // A missing file starts a download that is not awaited, and the empty subscriber drops
            // its reply. Callers therefore get null now and a bitmap on a later call.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // A file that exists but does not decode is not cached, so each later call tries
                // to decode it again.
                if (bitmap != null) {
                    cache.put(location, bitmap);
                }
            } else {
                TelegramInstance.getClient().files.loadImage(location, Subscriber.empty());
            }
        }
        return bitmap;
    }
}
