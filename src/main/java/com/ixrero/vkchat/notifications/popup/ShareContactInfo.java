package com.ixrero.vkchat.notifications.popup;

import android.content.Context;

import org.holoeverywhere.widget.PopupWindow;

/**
 * The bar that offers to share one's own contact with a user who does not know it.
 */
public class ShareContactInfo extends PopupWindow {

    /**
     * PopupManager.show sets its content, size and position.
     */
    public ShareContactInfo(Context context) {
        super(context);
    }
}
