/*
 * Routes the session id and sequence numbers to one of two sessions, chosen once in the
 * constructor. A non-main instance owns a fresh TelegramSession, so its ids and sequence numbers
 * stay separate from the shared main session. A main instance reads and writes the given session
 * directly.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.service.newnetwork.TelegramSession;

/**
 * Delegates to a temporary session when not main, otherwise to the main session
 */
public class TelegramNetworkSession {

    private final TelegramSession mainSession;
    private final TelegramSession tempSession;

    public TelegramNetworkSession(TelegramSession session, boolean main) {
        this.mainSession = session;
        // tempSession being null is the only marker of main mode, and every method tests it.
        this.tempSession = main ? null : new TelegramSession();
    }

    public long getSessionId() {
        return tempSession != null ? tempSession.getSessionId() : mainSession.getSessionId();
    }

    public int getSequence(boolean confirmed) {
        return tempSession != null ? tempSession.getSequence(confirmed) : mainSession.getSequence(confirmed);
    }

    public void setSessionId(long sessionId) {
        if (tempSession != null)
            tempSession.setSessionId(sessionId);
        else
            mainSession.setSessionId(sessionId);
    }
}
