/*
 * Serializable pair of small and big FileLocation values, both null until their setters are
 * called.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class UserProfilePhoto implements Serializable {
    private FileLocation photoSmall;
    private FileLocation photoBig;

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
