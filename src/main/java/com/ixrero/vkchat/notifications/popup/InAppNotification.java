package com.ixrero.vkchat.notifications.popup;

import android.content.Context;

import org.holoeverywhere.widget.PopupWindow;

/**
 * The banner of a message that arrived in another conversation.
 */
public class InAppNotification extends PopupWindow {

    /**
     * PopupManager.show sets its content, size and position.
     */
    public InAppNotification(Context context) {
        super(context);
    }
}
