/*
 * Per-request callbacks: timeout, exception, a successful TLObject response, or an error code with
 * its message.
 */
package com.ixrero.mtproto.service.network;

import com.ixrero.mtproto.schema.TLObject;

public interface RPCListener {

    void onTimeout();
    void onException(Exception e);
    void onSuccess(TLObject response);
    void onError(int code, String message);

}
