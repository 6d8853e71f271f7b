/*
 * Converts decoded TLObject trees into persistence objects, choosing each result by the object's
 * predicate string; makeInputUser goes the other way and builds a request object from a User. The
 * makers call one another for nested objects, for example makeMedia reaches makePhoto, which uses
 * makeGeoPoint, makePhotoSize and makeFileLocation. Most makers return null for an empty
 * predicate, so callers and stored fields must allow null. Fields are read through the typed
 * TLArgs getters, so each key must hold the type its getter expects.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.ixrero.mtproto.service.newnetwork.other.Wallpaper;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.ChatPhoto;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.MediaContact;
import com.ixrero.mtproto.vk.persistence.serializable.MessageAction;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.PhotoSize;
import com.ixrero.mtproto.vk.persistence.serializable.UserProfilePhoto;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds persistence objects from TLObject objects.
 */

public class TLService {

    /**
     * REQUEST and FOREIGN both become inputUserForeign with id and access hash. CONTACT sends only
     * the id, and EMPTY or any other type falls back to inputUserEmpty.
     */
    public static TLObject makeInputUser(User user) {
        TLObject res;

        switch (user.getType()) {
            case EMPTY:
                res = TL.makeObject("inputUserEmpty");
                break;
            case SELF:
                res = TL.makeObject("inputUserSelf");
                break;
            case CONTACT:
                res = TL.makeObject("inputUserContact")
                        .put("user_id", user.getId());
                break;
            case REQUEST:
            case FOREIGN:
                res = TL.makeObject("inputUserForeign")
                        .put("user_id", user.getId())
                        .put("access_hash", user.getAccessHash());
                break;
            default:
                res = TL.makeObject("inputUserEmpty");
                break;
        }

        return res;
    }

    public static ChatPhoto makeChatPhoto(TLObject chatPhotoObj) {
        // An empty chat photo maps to null rather than to an object without locations.
        if (chatPhotoObj.getPredicate().equals("chatPhotoEmpty"))
            return null;

        FileLocation photoSmall = makeFileLocation(chatPhotoObj.getObject("photo_small"));
        FileLocation photoBig = makeFileLocation(chatPhotoObj.getObject("photo_big"));
        return new ChatPhoto(photoSmall, photoBig);
    }

    /**
     * volume_id and secret must be stored as Long and local_id as Integer. dc_id is read only for
     * the "fileLocation" predicate, so any other predicate leaves dcId unset.
     */
    public static FileLocation makeFileLocation(TLObject obj) {
        FileLocation fileLocation= new FileLocation();
        fileLocation.setVolumeId(obj.getLong("volume_id"));
        fileLocation.setLocalId(obj.getInt("local_id"));
        fileLocation.setSecret(obj.getLong("secret"));
        if (obj.getPredicate().equals("fileLocation"))
            fileLocation.setDcId(obj.getInt("dc_id"));

        return fileLocation;
    }

    public static UserProfilePhoto makeProfilePhoto(TLObject obj) {
        UserProfilePhoto userProfilePhoto;
        // Do nothing if 'photo' is empty
        if (obj.getPredicate().equals("userProfilePhotoEmpty")) {
            userProfilePhoto = null;
        } else {
            userProfilePhoto = new UserProfilePhoto();
            // Both photo_big and photo_small are required, because makeFileLocation dereferences
            // its argument.
            userProfilePhoto.setPhotoBig(makeFileLocation(obj.getObject("photo_big")));
            userProfilePhoto.setPhotoSmall(makeFileLocation(obj.getObject("photo_small")));
        }
        return userProfilePhoto;
    }

    /**
     * An unrecognised predicate yields a status with no type set. Online stores expires and
     * offline stores was_online, both read as ints.
     */
    public static UserStatus makeStatus(TLObject status) {
        UserStatus userStatus = new UserStatus();
        if (status.getPredicate().equals("userStatusEmpty")) {
            userStatus.setType(UserStatus.Status.EMPTY);
        } else if (status.getPredicate().equals("userStatusOnline")) {
            userStatus.setType(UserStatus.Status.ONLINE);
            userStatus.setExpires(status.getInt("expires"));
        } else if (status.getPredicate().equals("userStatusOffline")) {
            userStatus.setType(UserStatus.Status.OFFLINE);
            userStatus.setWasOnline(status.getInt("was_online"));
        }
        return userStatus;
    }

    /**
     * Any predicate not listed below returns null, just like messageMediaEmpty.
     */
    public static MessageMedia makeMedia(TLObject mediaObject) {
        MessageMedia media = null;
        String predicate = mediaObject.getPredicate();

        if (predicate.equals("messageMediaEmpty")) {
            // empty media stays null
        } else if (predicate.equals("messageMediaPhoto")) {
            media = new MessageMedia(makePhoto(mediaObject.getObject("photo")));
        } else if (predicate.equals("messageMediaVideo")) {
            media = new MessageMedia(makeVideo(mediaObject.getObject("video")));
        } else if (predicate.equals("messageMediaGeo")) {
            media = new MessageMedia(makeGeoPoint(mediaObject.getObject("geo")));
        } else if (predicate.equals("messageMediaContact")) {
            // Contact fields sit on the media object itself, so the whole object is passed instead
            // of a nested field.
            media = new MessageMedia(makeMediaContact(mediaObject));
        }

        return media;
    }

    public static MediaContact makeMediaContact(TLObject mediaObj) {
        MediaContact mediaContact = new MediaContact();
        mediaContact.setUserId(mediaObj.getInt("user_id"));
        mediaContact.setFirstName(mediaObj.getString("first_name"));
        mediaContact.setLastName(mediaObj.getString("last_name"));
        mediaContact.setPhoneNumber(mediaObj.getString("phone_number"));
        return mediaContact;
    }

    public static Photo makePhoto(TLObject photoObj) {
        Photo photo;
        if (photoObj.getPredicate().equals("photoEmpty")) {
            photo = null;
        } else {
            photo = new Photo();
            photo.setId(photoObj.getLong("id"));
            photo.setAccessHash(photoObj.getLong("access_hash"));
            photo.setUserId(photoObj.getInt("user_id"));
            photo.setDate(photoObj.getInt("date"));
            photo.setCaption(photoObj.getString("caption"));
            // A geoPointEmpty value leaves the photo's geo point null.
            photo.setGeoPoint(makeGeoPoint(photoObj.getObject("geo")));

            // sizes is a vector object whose items sit in its list. The result keeps one entry per
            // item, including nulls where an item is photoSizeEmpty.
            List<TLObject> sizes = photoObj.getObject("sizes").getListObjects();
            ArrayList<PhotoSize> photoSizes = new ArrayList<PhotoSize>(sizes.size());
            for (TLObject sizeObj : sizes) {
                photoSizes.add(makePhotoSize(sizeObj));
            }

            photo.setSizes(photoSizes);
        }

        return photo;
    }

    /**
     * There is no empty-predicate check here, unlike makePhoto, but the thumb can still be null
     * when it is photoSizeEmpty.
     */
    public static Video makeVideo(TLObject videoObject) {
        Video video = new Video();
        video.setId(videoObject.getLong("id"));
        video.setAccessHash(videoObject.getLong("access_hash"));
        video.setUserId(videoObject.getInt("user_id"));
        video.setDate(videoObject.getInt("date"));
        video.setCaption(videoObject.getString("caption"));
        video.setDuration(videoObject.getInt("duration"));
        video.setSize(videoObject.getInt("size"));
        video.setThumb(makePhotoSize(videoObject.getObject("thumb")));
        video.setDcId(videoObject.getInt("dc_id"));
        video.setW(videoObject.getInt("w"));
        video.setH(videoObject.getInt("h"));

        return video;
    }

    public static GeoPoint makeGeoPoint(TLObject point) {
        // Longitude is passed first, then latitude.
        return point.getPredicate().equals("geoPointEmpty")
                ? null : new GeoPoint(point.getDouble("long"), point.getDouble("lat"));
    }

    public static PhotoSize makePhotoSize(TLObject size) {
        // Three cases: photoSizeEmpty gives null, photoSize carries a byte count boxed as Integer,
        // and any other predicate carries inline bytes instead. For example, a photoSize with w
        // 90, h 60 and size 1200 yields a PhotoSize holding 1200 and no bytes.
        return size.getPredicate().equals("photoSizeEmpty")
                ? null : size.getPredicate().equals("photoSize")
                            ? new PhotoSize(size.getString("type"),
                                            makeFileLocation(size.getObject("location")),
                                            size.getInt("w"), size.getInt("h"), Integer.valueOf(size.getInt("size")))
                            : new PhotoSize(size.getString("type"),
                                            makeFileLocation(size.getObject("location")),
                                            size.getInt("w"), size.getInt("h"), size.getBytes("bytes"));
    }

    public static MessageAction makeAction(TLObject actionObj) {
        String predicate = actionObj.getPredicate();

        // An unrecognised predicate returns an action with no type set, not null.
        MessageAction action = new MessageAction();

        if (predicate.equals("messageActionChatCreate")) {
            action.setType(MessageAction.Type.CREATE);
            action.setTitle(actionObj.getString("title"));

            // Copies the vector's items into a new ArrayList; the items are taken as Integer user
            // ids without any check.
            ArrayList<Integer> users = new ArrayList<Integer>(actionObj.getObject("users").getListInt());

            action.setUsers(users);
        } else if (predicate.equals("messageActionChatEditTitle")) {
            action.setType(MessageAction.Type.EDIT_TITLE);
            action.setTitle(actionObj.getString("title"));
        } else if (predicate.equals("messageActionChatEditPhoto")) {
            action.setType(MessageAction.Type.EDIT_PHOTO);
            action.setPhoto(TLService.makePhoto(actionObj.getObject("photo")));
        } else if (predicate.equals("messageActionChatDeletePhoto")) {
            action.setType(MessageAction.Type.DELETE_PHOTO);
        } else if (predicate.equals("messageActionChatAddUser")) {
            action.setType(MessageAction.Type.ADD_USER);
            action.setUserId(actionObj.getInt("user_id"));
        } else if (predicate.equals("messageActionChatDeleteUser")) {
            action.setType(MessageAction.Type.DELETE_USER);
            action.setUserId(actionObj.getInt("user_id"));
        }

        return action;
    }

    public static Peer makePeer(TLObject peerObj) {
        Peer peer;

        // Any predicate other than peerUser is treated as a chat and reads chat_id.
        if (peerObj.getPredicate().equals("peerUser"))
            peer = new Peer(Peer.Type.USER, peerObj.getInt("user_id"));
        else
            peer = new Peer(Peer.Type.CHAT, peerObj.getInt("chat_id"));

        return peer;
    }

    public static Wallpaper makeWallpaper(TLObject wallpaperObj) {
        // wallPaper carries picture sizes and a color, wallPaperSolid carries bg_color and color,
        // and any other predicate returns null.
        if (wallpaperObj.getPredicate().equals("wallPaper")) {
            List<TLObject> sizes = wallpaperObj.getObject("sizes").getListObjects();
            List<PhotoSize> picSizes = new ArrayList<PhotoSize>(sizes.size());
            for (TLObject size : sizes) {
                picSizes.add(makePhotoSize(size));
            }
            return new Wallpaper(wallpaperObj.getInt("id"),
                    wallpaperObj.getString("title"),
                    wallpaperObj.getInt("color"),
                    picSizes);
        } else if (wallpaperObj.getPredicate().equals("wallPaperSolid")) {
            return new Wallpaper(wallpaperObj.getInt("id"),
                    wallpaperObj.getString("title"),
                    wallpaperObj.getInt("bg_color"),
                    wallpaperObj.getInt("color"));
        } else {
            return null;
        }
    }

    public static List<Wallpaper> makeWallpapers(TLObject wallpapers) {
        List<TLObject> wallpaperObjects = wallpapers.getListObjects();
        List<Wallpaper> wallpaperList = new ArrayList<Wallpaper>(wallpaperObjects.size());
        for (TLObject wallpaperObj : wallpaperObjects) {
            Wallpaper wallpaper = makeWallpaper(wallpaperObj);
            // Entries for which makeWallpaper returns null are dropped, so the result can be
            // shorter than the input list.
            if (wallpaper != null) {
                wallpaperList.add(makeWallpaper(wallpaperObj));
            }
        }
        return wallpaperList;
    }
}
