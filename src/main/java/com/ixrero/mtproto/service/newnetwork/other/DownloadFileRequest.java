/*
 * Carries a file location to download together with the Subscriber that gets its events, as a
 * FileRequest whose two fields are fixed at construction and only read back through getters.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.vk.persistence.serializable.FileLocation;

public class DownloadFileRequest extends FileRequest {
    private final FileLocation fileLocation;
    private final Subscriber subscriber;

    public DownloadFileRequest(FileLocation fileLocation, Subscriber subscriber) {
        this.fileLocation = fileLocation;
        this.subscriber = subscriber;
    }

    public FileLocation getFileLocation() {
        return fileLocation;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }
}
