/*
 * Holds shared Roboto typefaces as static fields; they stay null until TelegramApp.onCreate loads
 * them from assets.
 */
package com.ixrero.vkchat;

import android.graphics.Typeface;

public class Fonts {
    public static Typeface ROBOTO_LIGHT;
    public static Typeface ROBOTO_MEDIUM;
    public static Typeface ROBOTO_REGULAR;
    public static Typeface ROBOTO_ITALIC;
    public static Typeface ROBOTO_LIGHTITALIC;
}
