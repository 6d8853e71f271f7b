/*
 * Fallback for unrecognised pushes: a fixed title, the push's message text as subtitle, and the
 * dialog list as the target, with no peer extra.
 */
package com.ixrero.vkchat.gcm.notification;

import android.os.Bundle;

import com.ixrero.vkchat.activity.DialogListActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(GeneralDialogNotification.class);

    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        // Null when the push has no "message" key, which leaves the subtitle null.
        String notificationText = incomingData.getString("message");
        setTitle("Stel Notification");
        setSubtitle(notificationText);
        setIntentClass(DialogListActivity.class);
        setExtras(extras);

    }
}
