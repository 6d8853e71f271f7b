/*
 * Holds one shared static Random; the entry point main does nothing.
 */
package com.ixrero.mtproto.util;

import java.util.Random;

public class App {
    static Random random = new Random();

    public static void main(String[] args) throws Exception {

    }


}
