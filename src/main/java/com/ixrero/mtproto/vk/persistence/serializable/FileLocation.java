/*
 * Addresses a stored file by data-center number, volume id, local id and secret, all boxed and
 * null until set.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

public class FileLocation implements Serializable {

    private Integer dcId;
    private Long volumeId;
    private Integer localId;
    private Long secret;

    public Integer getDcId() {
        return dcId;
    }

    public void setDcId(Integer dcId) {
        this.dcId = dcId;
    }

    public Long getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(Long volumeId) {
        this.volumeId = volumeId;
    }

    public Integer getLocalId() {
        return localId;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public Long getSecret() {
        return secret;
    }

    public void setSecret(Long secret) {
        this.secret = secret;
    }

    /**
     * Only dcId decides availability; the other three fields are not checked.
     */
    public boolean isAvailable() {
        return dcId != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileLocation that = (FileLocation) o;

        // Only dcId is compared null-safely. volumeId, localId and secret are dereferenced
        // directly here and in hashCode, so they must be set before a location is compared or
        // hashed.
        if (dcId != null ? !dcId.equals(that.dcId) : that.dcId != null) return false;
        if (!localId.equals(that.localId)) return false;
        if (!secret.equals(that.secret)) return false;
        if (!volumeId.equals(that.volumeId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = dcId != null ? dcId.hashCode() : 0;
        result = 31 * result + volumeId.hashCode();
        result = 31 * result + localId.hashCode();
        result = 31 * result + secret.hashCode();
        return result;
    }

}
