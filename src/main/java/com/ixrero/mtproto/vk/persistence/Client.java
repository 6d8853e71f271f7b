/*
 * Declares an empty Client class with no fields or methods.
 */
package com.ixrero.mtproto.vk.persistence;

public class Client {
}
