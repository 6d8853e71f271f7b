/*
 * Serializable pair of FileLocation values for a small and a big photo; either can be replaced
 * after construction, and neither is checked for null.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class ChatPhoto implements Serializable {

    private FileLocation photoSmall;
    private FileLocation photoBig;

    public ChatPhoto(FileLocation photoSmall, FileLocation photoBig) {
        this.photoSmall = photoSmall;
        this.photoBig = photoBig;
    }

    public FileLocation getPhotoSmall() {
        return photoSmall;
    }

    public void setPhotoSmall(FileLocation photoSmall) {
        this.photoSmall = photoSmall;
    }

    public FileLocation getPhotoBig() {
        return photoBig;
    }

    public void setPhotoBig(FileLocation photoBig) {
        this.photoBig = photoBig;
    }
}
