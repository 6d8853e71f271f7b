/*
 * Callback interface whose onDone receives the RPCResult it is notified with.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.service.newnetwork.other.RPCResult;

public interface OnDoneListener {

    public void onDone(RPCResult data);

}
