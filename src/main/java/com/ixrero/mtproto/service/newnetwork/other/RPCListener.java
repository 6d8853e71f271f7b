/*
 * Callback contract for one remote call: success with a result, server error code and tag, local
 * exception, or timeout.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

public interface RPCListener {

    public void onSuccess(TLObject result);

    public void onError(int errorCode, String errorTag);

    public void onException(Exception e);

    public void onTimeout();
}
