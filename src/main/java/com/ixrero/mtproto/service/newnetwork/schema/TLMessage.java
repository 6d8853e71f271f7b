package com.ixrero.mtproto.service.newnetwork.schema;

/**
 * TLApicall or TLObject
 */
public interface TLMessage {

}
