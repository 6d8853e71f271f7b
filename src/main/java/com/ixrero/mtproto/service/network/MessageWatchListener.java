/*
 * Empty marker interface, used as the type of Message's listener field.
 */
package com.ixrero.mtproto.service.network;

public interface MessageWatchListener {

}
