/*
 * File request for an upload that pairs the file to send with the Subscriber returned by
 * getSubscriber; both are fixed at construction.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.engine.Subscriber;

import java.io.File;

public class UploadFileRequest extends FileRequest {

    private final File file;
    private final Subscriber subscriber;

    public UploadFileRequest(File file, Subscriber subscriber) {
        this.file = file;
        this.subscriber = subscriber;
    }

    public File getFile() {
        return file;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }
}
