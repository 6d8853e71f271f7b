/*
 * Holds a peer's mute value, sound and preview flag, set once in the constructor and only read
 * back afterwards.
 */
package com.ixrero.mtproto.vk.objects;

/**
 * Immutable notification settings of one peer.
 */
public class PeerNotifySettings {
    private final int muteUntil;
    /**
     * Kept exactly as passed in; a null sound stays null.
     */
    private final String sound;
    private final boolean showPreviews;

    public PeerNotifySettings(int muteUntil, String sound, boolean showPreviews) {
        this.muteUntil = muteUntil;
        this.sound = sound;
        this.showPreviews = showPreviews;
    }

    public int getMuteUntil() {
        return muteUntil;
    }

    public String getSound() {
        return sound;
    }

    public boolean isShowPreviews() {
        return showPreviews;
    }
}
