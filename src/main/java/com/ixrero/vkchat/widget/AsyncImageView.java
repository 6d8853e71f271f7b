/*
 * Shows a chat, user, map or file image by putting a placeholder on screen at once and asking the
 * client's file loader for the real bitmap. Every load goes through newLoader, which stores a
 * fresh receiver in the loader field. A receiver forwards its event to dispatch only while it is
 * still the one stored there, so each later setter call, and the avatar setters' reset of loader
 * to null, cuts off older results. dispatch passes IMAGE_LOADED events on to onImageLoaded, which
 * swaps in the bitmap.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.ChatPhoto;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.UserProfilePhoto;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.TelegramApp;

import java.io.File;

/**
 * Image view that shows a placeholder at once and swaps in a bitmap when the file loader delivers
 * an IMAGE_LOADED event. Each setter starts a new load or shows a placeholder, and a late result
 * for an earlier source is dropped.
 */
public class AsyncImageView extends ImageView implements EventDispatcher {
    private FileLocation fileLocation;
    private Chat chat;
    private User user;
    private GeoPoint geoPoint;
    /**
     * Receives the result of the load started last; null while a placeholder alone is shown.
     */
    private EventDispatcher loader;

    /**
     * Decoded once, when the class is first loaded, so TelegramApp.getContext() must already
     * return a context by then; all instances share the bitmaps. Avatar setters pick an entry by
     * id modulo 8, so user 13 gets index 5, the purple resource, on every redraw.
     */
    private final static Bitmap[] userPlaceholders = new Bitmap[]{BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_green),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_cyan),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_blue),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_orange),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_pink),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_purple),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_red),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.user_placeholder_yellow),};
    /**
     * Same order as userPlaceholders but with group images; a null chat gets index 0, while chat
     * id 10 gets 10 % 8 = 2, the blue resource.
     */
    private final static Bitmap[] chatPlaceholders = new Bitmap[]{BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_green),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_cyan),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_blue),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_orange),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_pink),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_purple),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_red),
            BitmapFactory.decodeResource(TelegramApp.getContext().getResources(), R.drawable.group_placeholder_yellow),};
    private final static int[] colorCodes = {-12474109, -16735804, -15756051, -1347582, -244864, -7390217, -1160920, -2058750,};


    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Clears loader first so any result still due for an earlier source is dropped. A null chat,
     * no photo, or no small location each show a placeholder, and only a small photo location
     * starts a load, through setImageLocation.
     */
    public void setChatAvatar(Chat chat){
        this.chat = chat;
        loader = null;
        if(chat == null) {
            setImageBitmap(chatPlaceholders[0]);

        } else {
            ChatPhoto chatPhoto = chat.getChatPhoto();
            if(chatPhoto == null){
                setImageBitmap(chatPlaceholders[chat.getId() % chatPlaceholders.length]);

            } else {
                FileLocation fileLocation = chatPhoto.getPhotoSmall();
                if (fileLocation != null){
                    setImageLocation(fileLocation, chatPlaceholders[chat.getId() % chatPlaceholders.length]);
                } else{
                    setImageBitmap(chatPlaceholders[chat.getId() % chatPlaceholders.length]);
                }
            }
        }
    }

    /**
     * Mirrors setChatAvatar: loader is cleared first, and the same id-modulo placeholder is shown
     * both while the small photo loads and when there is none.
     */
    public void setUserAvatar(User user){
        this.user = user;
        loader = null;
        if(user == null) {
            setImageBitmap(userPlaceholders[0]);

        } else {
            TelegramInstance.getClient();
            UserProfilePhoto userProfilePhoto = user.getPhoto();
            if(userProfilePhoto == null){
                setImageBitmap(userPlaceholders[user.getId() % userPlaceholders.length]);

            } else {
                FileLocation fileLocation = userProfilePhoto.getPhotoSmall();
                if (fileLocation != null){
                    setImageLocation(fileLocation, userPlaceholders[user.getId() % userPlaceholders.length]);
                } else{
                    setImageBitmap(userPlaceholders[user.getId() % userPlaceholders.length]);
                }
            }
        }
    }

    /**
     * Does not clear loader itself; newLoader replaces it, which drops any earlier pending result
     * just the same.
     */
    public void setGeoPoint(GeoPoint geoPoint){
        this.geoPoint = geoPoint;
        setImageResource(R.drawable.map_placeholder);
        TelegramInstance.getClient().files.loadImage(geoPoint, newLoader());
    }

    /**
     * The placeholder goes on screen before the load is requested, so a bitmap delivered
     * afterwards replaces it.
     */
    public void setImageLocation(FileLocation fileLocation, Bitmap placeholder){
        this.fileLocation = fileLocation;
        setImageBitmap(placeholder);
        TelegramInstance.getClient().files.loadImage(fileLocation, newLoader());
    }

    public void setImageLocation(FileLocation fileLocation){
        this.fileLocation = fileLocation;
        setImageResource(R.drawable.image_placeholder);
        TelegramInstance.getClient().files.loadImage(fileLocation, newLoader());
    }

    public void setImageLocation(FileLocation fileLocation, Drawable placeholder){
        this.fileLocation = fileLocation;
        setImageDrawable(placeholder);
        TelegramInstance.getClient().files.loadImage(fileLocation, newLoader());
    }


    public void setImageFileLoader(File file, int requiredSize) {
        setImageResource(R.drawable.image_placeholder);
        TelegramInstance.getClient().files.loadImage(file, requiredSize, newLoader());
    }

    /**
     * A new receiver for a load; the one before it no longer passes results on.
     */
    private Subscriber newLoader() {
        // When an event arrives, each receiver compares itself with the current field: after two
        // loads A then B the field holds B, so A's late event fails the check and is dropped while
        // B's is passed on.
        loader = new EventDispatcher() {
            @Override
            public void dispatch(Event event) {
                if (loader == this) {
                    AsyncImageView.this.dispatch(event);
                }
            }
        };
        // The file loader gets the receiver wrapped by Subscriber.ui, while the field keeps the
        // bare receiver, which is the object the identity check compares against.
        return Subscriber.ui(loader);
    }

    /**
     * Public, so an event passed here directly skips the check in newLoader; only IMAGE_LOADED is
     * acted on and other types are ignored.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType()){
            case IMAGE_LOADED:
                // Relies on IMAGE_LOADED events being OnImageLoadedEvent instances, or the cast
                // throws ClassCastException.
                onImageLoaded((Event.OnImageLoadedEvent) event);
                break;
            default:
                break;
        }
    }

    private void onImageLoaded(Event.OnImageLoadedEvent event) {
            setImageBitmap(event.getBitmap());
    }
}
