/*
 * Handles a direct-message push that carries text: loc_args gives the sender name and the message,
 * and the custom JSON gives the sender id. That id fetches the User for the avatar and builds the
 * USER peer that DialogActivity receives under "PEER". Title and subtitle start as placeholders,
 * so a failed parse still shows a readable notification.
 */
package com.ixrero.vkchat.gcm.notification;

import android.os.Bundle;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.utils.ImageReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogTextNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(DialogTextNotification.class);
    private ImageReceiver imageReceiver;
    private TelegramClient telegramClient;


    public DialogTextNotification() {


        this.imageReceiver = ImageReceiver.getInstance();
        telegramClient = TelegramInstance.getClient();
    }

    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        //parse data
        String title = "Unknown Sender";
        String subtitle = "Unknown Message";

        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");

        Bundle extras = new Bundle();
        User user = null;
        try {
            // loc_args contains a localized sender name and the message itself
            JSONArray locArgs = new JSONArray(locArgsJsonString);
            title = (String) locArgs.get(0);
            subtitle = (String) locArgs.get(1);
            JSONObject jsonObject = new JSONObject(customJsonString);

            int fromId = Integer.parseInt(jsonObject.getString("from_id"));
            int messageId = Integer.parseInt(jsonObject.getString("msg_id"));

            user = telegramClient.users.getUser(fromId);




            extras.putSerializable("PEER", new Peer(Peer.Type.USER, fromId));
        } catch (JSONException e) {
            logger.error("Can't create notification", e);
        }

        // user stays null whenever the JSON step throws before the lookup, so the icon is left
        // unset.
        if (user != null) {
            setLargeIcon(imageReceiver.makeUserPhoto(user));
        }

        // Just set the fields, used when creating the notification and add them to the bundle to restore them when launching the intent
        setTitle(title);
        setSubtitle(subtitle);
        setIntentClass(DialogActivity.class);
        setExtras(extras);
    }


}
