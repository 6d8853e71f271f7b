/*
 * Handles a direct-message push that has no text body: only the sender name is read from loc_args,
 * so the subtitle stays at its placeholder. from_id from the custom JSON fetches the User for the
 * avatar and becomes the USER peer that DialogActivity receives under "PEER".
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

public class MessageNotextNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(MessageNotextNotification.class);
    private ImageReceiver imageReceiver;
    private TelegramClient telegramClient;

    public MessageNotextNotification() {


        this.imageReceiver = ImageReceiver.getInstance();
        telegramClient = TelegramInstance.getClient();
    }

    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);

        // Defaults remain if parsing fails; the title is replaced as soon as loc_args yields its
        // first entry, even if the custom JSON then fails.
        String title = "Unknown Sender";
        String subtitle = "Unknown Message";

        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");

        Bundle bundle = new Bundle();
        User user = null;
        try {
            // loc_args contains the sender name
            title = (String) new JSONArray(locArgsJsonString).get(0);

            JSONObject jsonObject = new JSONObject(customJsonString);

            // from_id must be a numeric string; a NumberFormatException is not caught here and
            // leaves setData before setTitle or any later setter runs.
            int fromId = Integer.parseInt(jsonObject.getString("from_id"));
            int messageId = Integer.parseInt(jsonObject.getString("msg_id"));
            user = telegramClient.users.getUser(fromId);
            bundle.putSerializable("PEER", new Peer(Peer.Type.USER, fromId));

        } catch (JSONException e) {
            logger.error("Can't create notification", e);
        }

        if (user != null) {
            setLargeIcon(imageReceiver.makeUserPhoto(user));
        }

        setTitle(title);
        setSubtitle(subtitle);
        // DialogActivity is set even when no "PEER" extra was stored.
        setIntentClass(DialogActivity.class);
        setExtras(bundle);
    }
}
