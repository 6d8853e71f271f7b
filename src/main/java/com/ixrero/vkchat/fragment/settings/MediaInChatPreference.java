/*
 * An empty preference fragment that only stores the peer passed to setPeer.
 */
package com.ixrero.vkchat.fragment.settings;

import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import org.holoeverywhere.preference.PreferenceFragment;

public class MediaInChatPreference extends PreferenceFragment {
    private Peer peer;

    public void setPeer(Peer peer) {
        this.peer = peer;
    }
}
