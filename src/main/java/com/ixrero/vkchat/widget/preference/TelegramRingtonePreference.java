package com.ixrero.vkchat.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.preference.RingtonePreference;

/**
 * The notification sound row of a user's profile.
 */
public class TelegramRingtonePreference extends RingtonePreference {

    /**
     * Only the XML constructor exists, so this can be declared in preference XML but not built
     * from a context alone.
     */
    public TelegramRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
