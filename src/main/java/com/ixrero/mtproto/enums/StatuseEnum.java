/*
 * Three status values, with EMPTY distinct from ONLINE and OFFLINE.
 */
package com.ixrero.mtproto.enums;

public enum StatuseEnum {
    EMPTY,
    ONLINE,
    OFFLINE
}
