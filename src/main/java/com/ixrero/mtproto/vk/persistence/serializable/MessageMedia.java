/*
 * Media attached to a message, where type says which fields are in use. A finished item uses
 * photo, video, geo or contact. A pending upload uses a local path, an upload id and an optional
 * thumbnail. Each constructor sets a type together with its matching fields. setType changes the
 * tag without clearing the other fields. equals and hashCode use the type and the four finished
 * payloads only, so two pending items of one type are equal even when their paths or upload ids
 * differ.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import com.ixrero.mtproto.vk.objects.InputFile;

import java.io.Serializable;

public class MessageMedia implements Serializable {

    public enum Type {
        EMPTY, PHOTO, PHOTO_PENDING, VIDEO, VIDEO_PENDING, GEO, CONTACT
    }

    /**
     * Default EMPTY; a null here makes hashCode throw, since type.hashCode is called without a
     * check.
     */
    private Type type;

    // For pending image message.
    private String pendingPath;
    private Long uploadId;
    private String thumbnailPath;
    private Long thumbnailUploadId;
    /**
     * No constructor fills this field; it is set only through setThumbnailFile.
     */
    private InputFile thumbnailFile;

    // For photos and videos
    private Photo photo;
    private Video video;


    private GeoPoint geo;
    private MediaContact contact;

    public MessageMedia() {
        type = Type.EMPTY;
    }

    /**
     * The primitive long arguments are boxed, so upload ids set here are never null. The type
     * passed in is stored as given and not checked against the pending constants.
     */
    public MessageMedia(Type type, String pendingPath, long uploadId, String thumbnailPath, long thumbnailUploadId) {
        this.type = type;
        this.uploadId = uploadId;
        this.pendingPath = pendingPath;
        this.thumbnailPath = thumbnailPath;
        this.thumbnailUploadId = thumbnailUploadId;
    }


    /**
     * The thumbnail path and upload id stay null with this constructor.
     */
    public MessageMedia(Type type, String pendingPath, long uploadId) {
        this.type = type;
        this.uploadId = uploadId;
        this.pendingPath = pendingPath;
    }

    public MessageMedia(Photo photo) {
        type = Type.PHOTO;
        this.photo = photo;
    }


    public MessageMedia(Video video) {
        type = Type.VIDEO;
        this.video = video;
    }

    public MessageMedia(GeoPoint geo) {
        type = Type.GEO;
        this.geo = geo;

    }

    public MessageMedia(MediaContact contact) {
        type = Type.CONTACT;
        this.contact = contact;

    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public GeoPoint getGeo() {
        return geo;
    }

    public void setGeo(GeoPoint geo) {
        this.geo = geo;
    }

    public MediaContact getContact() {
        return contact;
    }

    public void setContact(MediaContact contact) {
        this.contact = contact;
    }

    public String getPendingPath() {
        return pendingPath;
    }

    public Long getUploadId() {
        return uploadId;
    }


    public void setUploadId(Long uploadId) {
        this.uploadId = uploadId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public Long getThumbnailUploadId() {
        return thumbnailUploadId;
    }

    public InputFile getThumbnailFile() {
        return thumbnailFile;
    }

    public void setThumbnailFile(InputFile thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageMedia that = (MessageMedia) o;

        if (contact != null ? !contact.equals(that.contact) : that.contact != null) return false;
        if (geo != null ? !geo.equals(that.geo) : that.geo != null) return false;
        if (photo != null ? !photo.equals(that.photo) : that.photo != null) return false;
        // Compared after the payloads, which still gives the same result, because every check must
        // pass.
        if (type != that.type) return false;
        if (video != null ? !video.equals(that.video) : that.video != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (photo != null ? photo.hashCode() : 0);
        result = 31 * result + (video != null ? video.hashCode() : 0);
        result = 31 * result + (geo != null ? geo.hashCode() : 0);
        result = 31 * result + (contact != null ? contact.hashCode() : 0);
        return result;
    }
}
