/*
 * Maps a push payload's collapse_key to a Notification subclass, creates it by reflection and
 * hands it the whole bundle through setData. Direct-message keys map to DialogTextNotification or
 * GeneralDialogNotification, and group-chat keys map to ChatTextNotification or
 * GeneralChatNotification. CONTACT_JOINED maps to ContactJoinedNotification. A key that cannot be
 * resolved yields an UnknownNotification, which GcmBroadcastReceiver skips without showing
 * anything.
 */
package com.ixrero.vkchat.gcm;

import android.os.Bundle;

import com.ixrero.vkchat.gcm.notification.ChatTextNotification;
import com.ixrero.vkchat.gcm.notification.ContactJoinedNotification;
import com.ixrero.vkchat.gcm.notification.DialogTextNotification;
import com.ixrero.vkchat.gcm.notification.GeneralChatNotification;
import com.ixrero.vkchat.gcm.notification.GeneralDialogNotification;
import com.ixrero.vkchat.gcm.notification.Notification;
import com.ixrero.vkchat.gcm.notification.UnknownNotification;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationFactory {
    private static final Logger logger = LoggerFactory.getLogger(NotificationFactory.class);
    
    /**
     * Text messages get dedicated text classes, while every media type and chat event shares one
     * general class per conversation kind.
     */
    private static Map<String, Class> classMap = new HashMap<String, Class>()  {{
        put("MESSAGE_TEXT", DialogTextNotification.class);
        put("MESSAGE_NOTEXT", GeneralDialogNotification.class);
        put("MESSAGE_PHOTO", GeneralDialogNotification.class);
        put("MESSAGE_VIDEO", GeneralDialogNotification.class);
        put("MESSAGE_CONTACT", GeneralDialogNotification.class);
        put("MESSAGE_GEO", GeneralDialogNotification.class);

        put("CHAT_MESSAGE_TEXT", ChatTextNotification.class);
        put("CHAT_MESSAGE_NOTEXT", GeneralChatNotification.class);
        put("CHAT_MESSAGE_PHOTO", GeneralChatNotification.class);
        put("CHAT_MESSAGE_VIDEO", GeneralChatNotification.class);
        put("CHAT_MESSAGE_CONTACT", GeneralChatNotification.class);
        put("CHAT_MESSAGE_GEO", GeneralChatNotification.class);

        put("CHAT_CREATED", GeneralChatNotification.class);
        put("CHAT_PHOTO_EDITED", GeneralChatNotification.class);
        put("CHAT_TITLE_EDITED", GeneralChatNotification.class);
        put("CHAT_ADD_YOU", GeneralChatNotification.class);
        put("CHAT_DELETE_YOU", GeneralChatNotification.class);
        put("CHAT_LEFT", GeneralChatNotification.class);
        put("CHAT_RETURNED", GeneralChatNotification.class);
        put("CHAT_ADD_MEMBER", GeneralChatNotification.class);
        put("CHAT_DELETE_MEMBER", GeneralChatNotification.class);


        put("CONTACT_JOINED", ContactJoinedNotification.class);
    }};
    
    
    public Notification createNotification(Bundle notificationBundle) {
        // Starting from an UnknownNotification means the method never returns null.
        Notification notification = new UnknownNotification();
        String collapseKey = notificationBundle.getString("collapse_key");
                
        try {
            if (collapseKey == null) {
                // A payload without collapse_key is logged and answered with the
                // UnknownNotification.
                logger.error("Wrong notification");
                
            } else {
                Class clazz = classMap.get(collapseKey);
                // An unmapped key returns early, and setData is never called on the
                // UnknownNotification.
                if (clazz == null) return notification;
                
                // Requires each mapped class to have an accessible no-argument constructor; if
                // reflection fails, the trace is printed and the UnknownNotification is returned.
                notification = (Notification) (clazz.newInstance());
                notification.setData(notificationBundle);
            }
            
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        
        return notification;
    }
    
}
