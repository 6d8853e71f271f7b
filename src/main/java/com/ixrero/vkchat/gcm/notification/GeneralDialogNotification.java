/*
 * Builds a direct-message notification from a push with ready-made text: the sender name at
 * loc_args index 0 becomes the title and the message field becomes the subtitle. from_id in the
 * custom JSON fetches the User for the avatar and builds the USER peer passed to DialogActivity
 * under "PEER".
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

public class GeneralDialogNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(GeneralDialogNotification.class);
    private ImageReceiver imageReceiver;
    private TelegramClient telegramClient;

    public GeneralDialogNotification() {

        this.imageReceiver = ImageReceiver.getInstance();
        telegramClient = TelegramInstance.getClient();
    }

    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        //parse data

        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");
        String notificationText = incomingData.getString("message");
        Bundle bundle = new Bundle();
        User user = null;
        try {


            JSONArray jsonArray = new JSONArray(locArgsJsonString);
            // Both JSON strings are parsed before any value is read, so malformed custom JSON
            // fails before the title is set, unlike DialogTextNotification, where the title is
            // assigned first.
            JSONObject jsonObject = new JSONObject(customJsonString);

            String userName = (String) jsonArray.get(0);
            int fromId = Integer.parseInt(jsonObject.getString("from_id"));
            user = telegramClient.users.getUser(fromId);
            // Serialize to bundle to open the dialog in the DialogActivity
            bundle.putSerializable("PEER", new Peer(Peer.Type.USER, fromId));

            setTitle(userName);


        } catch (JSONException e) {
            logger.error("Can't create notification", e);

        }

        // The avatar is built only when the lookup ran; any JSONException before it leaves user
        // null.
        if (user != null) {
            setLargeIcon(imageReceiver.makeUserPhoto(user));
        }

        setSubtitle(notificationText);
        setIntentClass(DialogActivity.class);
        setExtras(bundle);

    }

}
