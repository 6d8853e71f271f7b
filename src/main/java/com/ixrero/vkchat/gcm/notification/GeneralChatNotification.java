/*
 * Builds a chat notification for a push whose text comes ready-made: the title is the chat name at
 * loc_args index 1 and the subtitle is the push's message field. The chat id from the custom JSON
 * drives both the chat photo and the CHAT peer passed to DialogActivity under "PEER".
 */
package com.ixrero.vkchat.gcm.notification;

import android.os.Bundle;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.utils.ImageReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralChatNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(GeneralDialogNotification.class);
    private ImageReceiver imageReceiver;
    private TelegramClient telegramClient;

    public GeneralChatNotification() {

        this.imageReceiver = ImageReceiver.getInstance();
        telegramClient = TelegramInstance.getClient();
    }


    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");
        String notificationtext = incomingData.getString("message");
        Bundle bundle = new Bundle();

        try {


            // Index 1 is read, so loc_args needs at least two entries; a shorter array throws
            // JSONException and leaves the title, icon and "PEER" unset.
            String title = (String) new JSONArray(locArgsJsonString).get(1);
            int chatId = Integer.parseInt(new JSONObject(customJsonString).getString("chat_id"));
            Chat chat = telegramClient.chats.getChat(chatId);


            setTitle(title);
            setLargeIcon(imageReceiver.makeChatPhoto(chat));


            // Serialize to bundle to open the chat in the DialogActivity
            bundle.putSerializable("PEER", new Peer(Peer.Type.CHAT, chatId));
        } catch (JSONException e) {
            logger.error("Can't create notification", e);

        }

        // Set outside the try, so the message text appears even when the JSON payload fails to
        // parse.
        setSubtitle(notificationtext);
        setIntentClass(DialogActivity.class);
        setExtras(bundle);

    }


}
