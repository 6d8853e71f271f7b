/*
 * Six user categories, from EMPTY and SELF through DELETED.
 */
package com.ixrero.mtproto.enums;

public enum UserType {
    EMPTY,
    SELF,
    CONTACT,
    REQUEST,
    FOREIGN,
    DELETED
}
