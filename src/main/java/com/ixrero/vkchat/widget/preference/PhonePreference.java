/*
 * Replaces the preference's click handling with a single listener hook; with no listener set, a
 * tap does nothing.
 */
package com.ixrero.vkchat.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.preference.Preference;

/**
 * The phone number row of a user's profile; a tap is handed to the listener.
 */
public class PhonePreference extends Preference {

    public interface OnPhoneClickListener {
        void onPhoneClick();
    }

    private OnPhoneClickListener onPhoneClickListener;

    public PhonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhoneClickListener(OnPhoneClickListener onPhoneClickListener) {
        this.onPhoneClickListener = onPhoneClickListener;
    }

    /**
     * super is not called, so only the listener reacts to the tap.
     */
    @Override
    protected void onClick() {
        if (onPhoneClickListener != null) {
            onPhoneClickListener.onPhoneClick();
        }
    }
}
