/*
 * Marker interface with no members, implemented by TLObject and TLApicall.
 */
package com.ixrero.mtproto.schema;

public interface TLMessage {

}
