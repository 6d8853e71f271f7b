/*
 * Turns a chat-message push payload into display fields: setData reads author, chat name and text
 * from loc_args, reads the chat id from the custom JSON, looks up the chat through the shared
 * client to build the large icon, and stores a CHAT peer under "PEER" so DialogActivity opens that
 * chat. On a JSONException the title, subtitle and icon may stay unset, but the intent class and
 * an extras bundle, possibly without "PEER", are still set.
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

public class ChatTextNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(ChatTextNotification.class);
    private TelegramClient telegramClient;
    private ImageReceiver imageReceiver;

    public ChatTextNotification() {
        telegramClient = TelegramInstance.getClient();
        imageReceiver = ImageReceiver.getInstance();
    }

    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        //parse data

        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");
        Bundle bundle = new Bundle();
        try {
            // loc_args contains the author name, the chat name and the message itself

            JSONArray locArgs = new JSONArray(locArgsJsonString);
            String authorName = (String) locArgs.get(0);
            String chatName = (String) locArgs.get(1);
            String message = (String) locArgs.get(2);

            // chat_id arrives as a string inside the custom JSON; a non-numeric value throws
            // NumberFormatException, which the JSONException catch below does not handle, so it
            // leaves setData.
            int chatId = Integer.parseInt(new JSONObject(customJsonString).getString("chat_id"));
            Chat chat = telegramClient.chats.getChat(chatId);

            setLargeIcon(imageReceiver.makeChatPhoto(chat));
            bundle.putSerializable("PEER", new Peer(Peer.Type.CHAT, chatId));
            // Just set the fields, used when creating the notification and add them to the bundle to restore them when launching the intent
            setTitle(chatName);
            // For author "Ann" and message "hi" the subtitle reads "Ann: hi".
            setSubtitle(authorName+": "+message);
        } catch (JSONException e) {
            logger.error("Can't create notification", e);

        }
        setIntentClass(DialogActivity.class);
        setExtras(bundle);

    }
}
