/*
 * Callback interface whose onSuccess receives a TLObject when notified.
 */
package com.ixrero.mtproto.engine;

import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

public interface OnSuccessListener {

    public void onSuccess(TLObject data);

}
