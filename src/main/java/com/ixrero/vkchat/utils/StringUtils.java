package com.ixrero.vkchat.utils;

import android.content.Context;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.TelegramApp;

/**
 * Names and status lines of users and chats as the screens show them.
 */
public class StringUtils {

    /**
     * "First Last" of a user, the title of a chat; an unknown user gives an empty name.
     */
    public static String getPeerName(Peer peer) {
        TelegramClient client = TelegramInstance.getClient();
        if (peer.getType() == Peer.Type.CHAT) {
            return client.chats.getChat(peer.getChatId()).getTitle();
        }
        User user = client.users.getUser(peer.getUserId());
        if (user == null) {
            return "";
        }
        // trim drops the space when one part of the name is empty, e.g. "First " becomes "First".
        return (user.getFirstName() + " " + user.getLastName()).trim();
    }

    /**
     * "online", "last seen ..." for a user, "n members" for a chat.
     */
    public static String getPeerStatusString(Peer peer) {
        Context context = TelegramApp.getContext();
        TelegramClient client = TelegramInstance.getClient();
        if (peer.getType() == Peer.Type.CHAT) {
            Chat chat = client.chats.getChat(peer.getChatId());
            // R.string.Members is a format string that takes the member count.
            return context.getString(R.string.Members, chat.getParticipantsCount());
        }
        User user = client.users.getUser(peer.getUserId());
        UserStatus status = user == null ? null : user.getStatus();
        // An unknown user, a missing status and an EMPTY status all give an empty line.
        if (status == null || status.getType() == UserStatus.Status.EMPTY) {
            return "";
        }
        if (status.getType() == UserStatus.Status.ONLINE) {
            return context.getString(R.string.Online);
        }
        // wasOnline is in seconds. Multiplying by 1000L turns it into milliseconds in a long, so
        // values past about 24 days don't overflow int.
        return context.getString(R.string.LastSeen) + " " + DateUtils.getDateStringEx(status.getWasOnline() * 1000L, true);
    }

    public static String getUserPhoneNumber(User user) {
        // A plus is always prefixed, whatever the stored value starts with.
        return "+" + user.getPhone();
    }
}
