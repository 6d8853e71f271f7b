/*
 * Pairs a Video to download with the Subscriber that receives its events, as a FileRequest whose
 * fields are set once in the constructor.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

public class DownloadVideoRequest extends FileRequest {
    private final Video video;
    private final Subscriber subscriber;

    public DownloadVideoRequest(Video video, Subscriber subscriber) {
        this.video = video;
        this.subscriber = subscriber;
    }

    public Video getVideo() {
        return video;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }
}
