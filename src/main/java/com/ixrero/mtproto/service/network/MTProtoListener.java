/*
 * Callbacks for a session's outcomes: RPC results, errors and timeouts keyed by session or message
 * id, new-session and future-salt notifications, and any other message.
 */
package com.ixrero.mtproto.service.network;

import com.ixrero.mtproto.schema.TLObject;
import com.ixrero.mtproto.vk.persistence.Salt;

import java.util.List;

public interface MTProtoListener {

    public void rpcResult(long session, TLObject result);

    public void rpcError(long session, int code, String message);

    public void rpcTimeout(long messageId);

    public void newSessionCreated(long first_msg_id, long unique_id, long server_salt);

    public void otherMessage(Message msg);

    public void futureSalts(long id, int n, List<Salt> salts);

}
