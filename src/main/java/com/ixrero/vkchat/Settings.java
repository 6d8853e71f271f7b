/*
 * Gathers preference key strings so callers can share one spelling of each settings key.
 */
package com.ixrero.vkchat;

public class Settings {
    public static final String PREF_NOTIFICATION_LIGHT = "pref_notification_light";
    public static final String PREF_PHONE_NUMBER = "pref_phone_number";
    public static final String PREF_SEND_ON_ENTER = "pref_send_on_enter";
}
