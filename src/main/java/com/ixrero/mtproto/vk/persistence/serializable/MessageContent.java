/*
 * Plain Java-serialized state with a public no-argument constructor; each field is set on its own
 * and none is checked, so one content can carry text, media, a forward origin and an action at the
 * same time.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

/**
 * Serializable body of a message: its text, media, forward origin or service action.
 */
public class MessageContent implements Serializable {

    private String message;
    private MessageMedia media;
    /**
     * fwdFrom and fwdDate are plain ints, so an unset forward origin reads as 0.
     */
    private int fwdFrom;
    private int fwdDate;
    private MessageAction aciton;

    public MessageContent() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public MessageMedia getMedia() {
        return media;
    }

    public void setMedia(MessageMedia media) {
        this.media = media;
    }

    public int getFwdFrom() {
        return fwdFrom;
    }

    public void setFwdFrom(int fwdFrom) {
        this.fwdFrom = fwdFrom;
    }

    public void setFwdDate(int fwdDate) {
        this.fwdDate = fwdDate;
    }

    public MessageAction getAciton() {
        return aciton;
    }

    public void setAciton(MessageAction aciton) {
        this.aciton = aciton;
    }
}
