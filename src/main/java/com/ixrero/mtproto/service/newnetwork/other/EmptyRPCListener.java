/*
 * A do-nothing RPCListener: every callback ignores its arguments, and the shared static instance
 * can be passed wherever a caller needs no result.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

public class EmptyRPCListener implements RPCListener {
    public static EmptyRPCListener instance = new EmptyRPCListener();
    public void onSuccess(TLObject res) {}

    public void onError(int errorCode, String errorTag) {}

    public void onException(Exception e) {}

    public void onTimeout() {}
}
