/*
 * The stand-in MTProto server with the chat service behind it, for tests and local runs; not the
 * real service. It keeps users (by phone), sign-in codes, contacts, blocked lists, messages,
 * group chats, photos, videos, notify settings and device tokens in memory, answers the calls
 * the client's services make, and pushes updates to the connections of the users they concern.
 * Each user has a pts and a seq; every pushed update or result that carries a seq takes that
 * user's next one, and updates.getDifference replays what came after a pts.
 */
package com.ixrero.stub;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ChatStubServer extends MTProtoStubServer {

    private static class User {
        int id;
        String phone;
        String firstName;
        String lastName;
        long accessHash = Stuff.random.nextLong();
        TLObject photo;
        int pts;
        int seq;
        final Set<Integer> contacts = new HashSet<>();
        /** Contact id → {first name, last name} as this user imported it. */
        final Map<Integer, String[]> contactNames = new HashMap<>();
        final Map<Integer, Integer> blocked = new LinkedHashMap<>();
        /** What getDifference replays: {pts, Msg or Update object}. */
        final List<Object[]> log = new ArrayList<>();
        final Map<String, TLObject> notify = new HashMap<>();
        String deviceToken;
        /** Others see no status of this user (userStatusEmpty). */
        boolean statusHidden;
    }

    private static class Chat {
        int id;
        String title;
        TLObject photo;
        int adminId;
        int date = now();
        int version = 1;
        /** Member id → {inviter id, date}. */
        final Map<Integer, int[]> members = new LinkedHashMap<>();
    }

    private static class Msg {
        int id;
        int fromId;
        boolean toChat;
        int toId;
        int date = now();
        boolean unread = true;
        String text = "";
        TLObject media = TL.makeObject("messageMediaEmpty");
        TLObject action;
        int fwdFromId;
        int fwdDate;
        /** Who sees the message; deleting it for a user takes the user out. */
        final Set<Integer> audience = new LinkedHashSet<>();
    }

    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, Integer> homeDcs = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<Long, Integer> boundKeys = new HashMap<>();
    /** Per auth key: the users (ids) and chats (minus ids) already sent to it. */
    private final Map<Long, Set<Integer>> known = new HashMap<>();
    private final Map<Integer, Chat> chats = new HashMap<>();
    private final Map<Integer, Msg> messages = new LinkedHashMap<>();
    private final Map<Long, TLObject> photos = new HashMap<>();
    private final Map<Long, TLObject> videos = new HashMap<>();
    private int lastUserId = 1000;
    private int lastChatId = 100;
    private int lastMessageId;
    private int lastLocalId;
    private byte[] thumb;
    /** While set, the date of every new message. */
    private Integer messageDate;

    public ChatStubServer(int port) throws IOException {
        super(port);
    }

    //--------------------test-facing API---------------------------------------------------------

    /** The last code auth.sendCode made for the phone (the "SMS"), or null. */
    public synchronized String getCode(String phone) {
        String[] code = codes.get(phone);
        return code == null ? null : code[0];
    }

    /** The id of the user with this phone, or null. */
    public synchronized Integer findUser(String phone) {
        User user = usersByPhone.get(phone);
        return user == null ? null : user.id;
    }

    /** auth.sendCode for this phone on any other data center answers PHONE_MIGRATE_dc. */
    public synchronized void setHomeDc(String phone, int dc) {
        homeDcs.put(phone, dc);
    }

    /** Gives every new message this date (a stopped clock), or the clock's again after null. */
    public synchronized void setMessageDate(Integer date) {
        messageDate = date;
    }

    /** Skips one seq of the user, so the next update shows the client a gap. */
    public synchronized void skipSeq(int userId) {
        users.get(userId).seq++;
    }

    /** From now on others see no status of the user, as of one who hides it. */
    public synchronized void hideStatus(int userId) {
        users.get(userId).statusHidden = true;
    }

    /** The ids the user has blocked. */
    public synchronized Set<Integer> getBlocked(int userId) {
        return new HashSet<>(users.get(userId).blocked.keySet());
    }

    public synchronized String getDeviceToken(int userId) {
        return users.get(userId).deviceToken;
    }

    /** A chat's title and member ids, or null. */
    public synchronized List<Object> getChat(int chatId) {
        Chat chat = chats.get(chatId);
        return chat == null ? null : Arrays.<Object>asList(chat.title, new ArrayList<>(chat.members.keySet()), chat.photo != null);
    }

    /** The member ids of a chat. */
    public synchronized Set<Integer> getChatMembers(int chatId) {
        return new HashSet<>(chats.get(chatId).members.keySet());
    }

    /** The user's first and last name and whether a profile photo is set. */
    public synchronized List<Object> getProfile(int userId) {
        User user = users.get(userId);
        return Arrays.<Object>asList(user.firstName, user.lastName, user.photo != null);
    }

    /**
     * The user's notify settings under a key ("inputNotifyUsers", "inputNotifyChats", "chat" or
     * "user" and an id): {mute_until, sound, show_previews}, or null while unset.
     */
    public synchronized List<Object> getNotifySettings(int userId, String key) {
        TLObject settings = users.get(userId).notify.get(key);
        return settings == null ? null : Arrays.<Object>asList(settings.getInt("mute_until"), settings.getArguments().get("sound"),
                settings.getObject("show_previews").getBoolean());
    }

    /** The ids of the messages the user still sees, oldest first. */
    public synchronized List<Integer> getMessages(int userId) {
        List<Integer> ids = new ArrayList<>();
        for (Msg msg : messages.values()) {
            if (msg.audience.contains(userId)) {
                ids.add(msg.id);
            }
        }
        return ids;
    }

    //--------------------calls--------------------------------------------------------------------

    @Override
    protected synchronized TLObject handle(Session session, TLObject call) {
        switch (call.getPredicate()) {
            case "auth.sendCode":
                return sendCode(session, phone(call));
            case "auth.sendCall":
                checkCode(call);
                return bool(true);
            case "auth.signIn": {
                checkCode(call);
                User user = usersByPhone.get(phone(call));
                if (user == null) {
                    throw new RpcError(400, "PHONE_NUMBER_UNOCCUPIED");
                }
                return authorize(session, user);
            }
            case "auth.signUp": {
                checkCode(call);
                if (usersByPhone.containsKey(phone(call))) {
                    throw new RpcError(400, "PHONE_NUMBER_OCCUPIED");
                }
                User user = new User();
                user.id = ++lastUserId;
                user.phone = phone(call);
                user.firstName = call.getString("first_name");
                user.lastName = call.getString("last_name");
                users.put(user.id, user);
                usersByPhone.put(user.phone, user);
                return authorize(session, user);
            }
            case "auth.logOut":
                return bool(boundKeys.remove(session.authKeyId) != null);
            case "upload.getFile":
                return getFile(session, call);
            case "help.getConfig":
            case "upload.saveFilePart":
                return super.handle(session, call);
            default:
                return userCall(me(session), call);
        }
    }

    private TLObject userCall(User me, TLObject call) {
        switch (call.getPredicate()) {
            case "updates.getState":
                return state(me);
            case "updates.getDifference":
                return difference(me, call.getInt("pts"));
            case "account.updateProfile":
                me.firstName = call.getString("first_name");
                me.lastName = call.getString("last_name");
                return user(me, me);
            case "photos.uploadProfilePhoto": {
                TLObject photo = storePhoto(me, call.getObject("file"));
                me.photo = TL.makeObject("userProfilePhoto")
                        .put("photo_small", sizeLocation(photo, 0)).put("photo_big", sizeLocation(photo, 2));
                return TL.makeObject("photos.photo").put("photo", photo).put("users", vector(user(me, me)));
            }
            case "account.getNotifySettings": {
                TLObject settings = me.notify.get(notifyKey(me, call.getObject("peer")));
                return settings != null ? settings : notifySettings(0, "default", true);
            }
            case "account.updateNotifySettings": {
                TLObject settings = call.getObject("settings");
                me.notify.put(notifyKey(me, call.getObject("peer")), notifySettings(settings.getInt("mute_until"),
                        settings.getString("sound"), settings.getObject("show_previews").getBoolean()));
                return bool(true);
            }
            case "account.resetNotifySettings":
                me.notify.clear();
                return bool(true);
            case "account.registerDevice":
                me.deviceToken = call.getString("token");
                return bool(true);
            case "account.unregisterDevice": {
                boolean known = call.getString("token").equals(me.deviceToken);
                if (known) {
                    me.deviceToken = null;
                }
                return bool(known);
            }
            case "account.getWallPapers":
                // A fixed two-entry list in this stub, the same for every account; the real
                // service returns its own wallpaper catalogue.
                return vector(TL.makeObject("wallPaperSolid").put("id", 1).put("title", "Blue")
                                .put("bg_color", 0x1e4976).put("color", 0xffffff),
                        TL.makeObject("wallPaper").put("id", 2).put("title", "Grey")
                                .put("sizes", vector(photoSize("s", storeFile(thumb()), 90, 90, thumb().length)))
                                .put("color", 0x808080));
            case "help.getInviteText":
                // Fixed text in this stub; the real service supplies its own invite message.
                return TL.makeObject("help.inviteText").put("message", "Join me on the stand-in chat");
            case "contacts.importContacts":
                return importContacts(me, call.getObject("contacts").getListObjects());
            case "contacts.getBlocked": {
                List<TLObject> blocked = new ArrayList<>();
                List<TLObject> blockedUsers = new ArrayList<>();
                List<Integer> ids = new ArrayList<>(me.blocked.keySet());
                int offset = Math.min(call.getInt("offset"), ids.size());
                for (int id : ids.subList(offset, Math.min(ids.size(), offset + call.getInt("limit")))) {
                    blocked.add(TL.makeObject("contactBlocked").put("user_id", id).put("date", me.blocked.get(id)));
                    blockedUsers.add(user(users.get(id), me));
                }
                return TL.makeObject("contacts.blocked").put("blocked", vector(blocked)).put("users", vector(blockedUsers));
            }
            case "contacts.block":
                return bool(me.blocked.put(inputUser(me, call.getObject("id")).id, now()) == null);
            case "contacts.unblock":
                return bool(me.blocked.remove(inputUser(me, call.getObject("id")).id) != null);
            // Unlike the real Telegram service, this stub ignores the call's random_id, so a
            // retried send with the same random_id stores and delivers a second message instead of
            // being recognised as a duplicate.
            case "messages.sendMessage": {
                Msg msg = newMessage(me, call.getObject("peer"));
                msg.text = call.getString("message");
                deliver(me, msg);
                return TL.makeObject("messages.sentMessage").put("id", msg.id).put("date", msg.date)
                        .put("pts", me.pts).put("seq", ++me.seq);
            }
            case "messages.sendMedia": {
                Msg msg = newMessage(me, call.getObject("peer"));
                msg.media = media(me, call.getObject("media"));
                deliver(me, msg);
                return stated(me, msg);
            }
            case "messages.forwardMessages":
                return forward(me, call);
            case "messages.deleteMessages": {
                List<Integer> deleted = new ArrayList<>();
                for (int id : call.getObject("id").getListInt()) {
                    Msg msg = messages.get(id);
                    if (msg != null && msg.audience.remove(me.id)) {
                        deleted.add(id);
                    }
                }
                return TL.makeObject("vector").putList(deleted);
            }
            case "messages.getHistory":
                return history(me, call);
            case "messages.readHistory":
                return readHistory(me, call.getObject("peer"), call.getInt("max_id"));
            case "messages.deleteHistory":
                for (Msg msg : conversation(me, call.getObject("peer"))) {
                    msg.audience.remove(me.id);
                }
                return affected(me);
            case "messages.setTyping":
                typing(me, call.getObject("peer"));
                return bool(true);
            case "messages.createChat":
                return createChat(me, call);
            case "messages.getFullChat":
                return fullChat(me, chat(me, call.getInt("chat_id")));
            case "messages.editChatTitle": {
                Chat chat = chat(me, call.getInt("chat_id"));
                chat.title = call.getString("title");
                return chatAction(me, chat, TL.makeObject("messageActionChatEditTitle").put("title", chat.title));
            }
            case "messages.editChatPhoto": {
                Chat chat = chat(me, call.getInt("chat_id"));
                chat.photo = storePhoto(me, call.getObject("photo").getObject("file"));
                return chatAction(me, chat, TL.makeObject("messageActionChatEditPhoto").put("photo", chat.photo));
            }
            case "messages.addChatUser": {
                Chat chat = chat(me, call.getInt("chat_id"));
                User user = inputUser(me, call.getObject("user_id"));
                if (chat.members.containsKey(user.id)) {
                    throw new RpcError(400, "USER_ALREADY_PARTICIPANT");
                }
                chat.members.put(user.id, new int[]{me.id, now()});
                return chatAction(me, chat, TL.makeObject("messageActionChatAddUser").put("user_id", user.id));
            }
            case "messages.deleteChatUser": {
                Chat chat = chat(me, call.getInt("chat_id"));
                User user = inputUser(me, call.getObject("user_id"));
                if (!chat.members.containsKey(user.id)) {
                    throw new RpcError(400, "USER_NOT_PARTICIPANT");
                }
                TLObject stated = chatAction(me, chat, TL.makeObject("messageActionChatDeleteUser").put("user_id", user.id));
                chat.members.remove(user.id);
                return stated;
            }
            default:
                return null;
        }
    }

    //--------------------auth---------------------------------------------------------------------

    private TLObject sendCode(Session session, String phone) {
        Integer homeDc = homeDcs.get(phone);
        if (homeDc != null && homeDc != session.dc) {
            throw new RpcError(303, "PHONE_MIGRATE_" + homeDc);
        }
        String code = String.format("%05d", Stuff.random.nextInt(100000));
        String hash = Long.toHexString(Stuff.random.nextLong());
        codes.put(phone, new String[]{code, hash});
        // Here the code is only logged and kept for getCode; unlike the real Telegram service, no
        // SMS or call reaches the phone.
        log("code for " + phone + ": " + code);
        return TL.makeObject("auth.sentCode").put("phone_registered", bool(usersByPhone.containsKey(phone)))
                .put("phone_code_hash", hash);
    }

    /** The service reads a phone number as its digits. */
    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    /** The phone number that a call carries, refused when it has no digits. */
    private static String phone(TLObject call) {
        String phone = digits(call.getString("phone_number"));
        if (phone.isEmpty()) {
            throw new RpcError(400, "PHONE_NUMBER_INVALID");
        }
        return phone;
    }

    private void checkCode(TLObject call) {
        String[] code = codes.get(phone(call));
        if (code == null || !code[1].equals(call.getString("phone_code_hash"))) {
            throw new RpcError(400, "PHONE_CODE_HASH_EMPTY");
        }
        if (call.getArguments().containsKey("phone_code") && !code[0].equals(call.getString("phone_code"))) {
            throw new RpcError(400, "PHONE_CODE_INVALID");
        }
    }

    private TLObject authorize(Session session, User user) {
        codes.remove(user.phone);
        boundKeys.put(session.authKeyId, user.id);
        // a client that signs in knows no one yet
        known(session.authKeyId).clear();
        return TL.makeObject("auth.authorization").put("expires", now() + 365 * 24 * 3600).put("user", user(user, user));
    }

    private User me(Session session) {
        Integer id = boundKeys.get(session.authKeyId);
        if (id == null) {
            throw new RpcError(401, "AUTH_KEY_UNREGISTERED");
        }
        return users.get(id);
    }

    //--------------------users and chats as a viewer sees them------------------------------------

    private TLObject user(User user, User viewer) {
        markKnown(viewer, user.id);
        String predicate = user == viewer ? "userSelf" : viewer.contacts.contains(user.id) ? "userContact"
                : user.contacts.contains(viewer.id) ? "userRequest" : "userForeign";
        String[] names = predicate.equals("userContact") ? viewer.contactNames.get(user.id) : new String[]{user.firstName, user.lastName};
        // The status here is online, expiring five minutes ahead, whenever any auth key is bound
        // to the user, and offline with was_online set to the present moment otherwise. The real
        // service tracks actual activity and the real last-seen time.
        TLObject object = TL.makeObject(predicate).put("id", user.id)
                .put("first_name", names[0]).put("last_name", names[1])
                .put("photo", user.photo != null ? user.photo : TL.makeObject("userProfilePhotoEmpty"))
                .put("status", user.statusHidden ? TL.makeObject("userStatusEmpty") : boundKeys.containsValue(user.id)
                        ? TL.makeObject("userStatusOnline").put("expires", now() + 300)
                        : TL.makeObject("userStatusOffline").put("was_online", now()));
        if (user != viewer) {
            object.put("access_hash", user.accessHash);
        }
        if (!predicate.equals("userForeign")) {
            object.put("phone", user.phone);
        }
        return object;
    }

    private TLObject chatObject(Chat chat, User viewer) {
        markKnown(viewer, -chat.id);
        return TL.makeObject("chat").put("id", chat.id).put("title", chat.title)
                .put("photo", chat.photo == null ? TL.makeObject("chatPhotoEmpty") : TL.makeObject("chatPhoto")
                        .put("photo_small", sizeLocation(chat.photo, 0)).put("photo_big", sizeLocation(chat.photo, 2)))
                .put("participants_count", chat.members.size()).put("date", chat.date)
                .put("left", bool(!chat.members.containsKey(viewer.id))).put("version", chat.version);
    }

    private User inputUser(User me, TLObject input) {
        User user = input.getPredicate().equals("inputUserSelf") ? me
                : input.getArguments().containsKey("user_id") ? users.get(input.getInt("user_id")) : null;
        if (user == null || (input.getPredicate().equals("inputUserForeign") && user.accessHash != input.getLong("access_hash"))) {
            throw new RpcError(400, "USER_ID_INVALID");
        }
        return user;
    }

    /** A User or a Chat. */
    private Object peer(User me, TLObject input) {
        switch (input.getPredicate()) {
            case "inputPeerSelf":
                return me;
            case "inputPeerChat":
                return chat(me, input.getInt("chat_id"));
            default:
                return inputUser(me, TL.makeObject(input.getPredicate().replace("Peer", "User")).put("user_id", input.getInt("user_id"))
                        .put("access_hash", input.getArguments().containsKey("access_hash") ? input.getLong("access_hash") : 0L));
        }
    }

    private Chat chat(User me, int chatId) {
        Chat chat = chats.get(chatId);
        if (chat == null || !chat.members.containsKey(me.id)) {
            throw new RpcError(400, "CHAT_ID_INVALID");
        }
        return chat;
    }

    private String notifyKey(User me, TLObject inputNotifyPeer) {
        if (!inputNotifyPeer.getPredicate().equals("inputNotifyPeer")) {
            return inputNotifyPeer.getPredicate();
        }
        Object peer = peer(me, inputNotifyPeer.getObject("peer"));
        return peer instanceof Chat ? "chat" + ((Chat) peer).id : "user" + ((User) peer).id;
    }

    private TLObject notifySettings(int muteUntil, String sound, boolean showPreviews) {
        return TL.makeObject("peerNotifySettings").put("mute_until", muteUntil).put("sound", sound)
                .put("show_previews", bool(showPreviews));
    }

    private TLObject importContacts(User me, List<TLObject> contacts) {
        List<TLObject> imported = new ArrayList<>();
        List<TLObject> found = new ArrayList<>();
        for (TLObject contact : contacts) {
            User user = usersByPhone.get(digits(contact.getString("phone")));
            if (user != null && user != me) {
                me.contacts.add(user.id);
                me.contactNames.put(user.id, new String[]{contact.getString("first_name"), contact.getString("last_name")});
                imported.add(TL.makeObject("importedContact").put("user_id", user.id).put("client_id", contact.getLong("client_id")));
                found.add(user(user, me));
            }
        }
        return TL.makeObject("contacts.importedContacts").put("imported", vector(imported)).put("users", vector(found));
    }

    //--------------------messages-----------------------------------------------------------------

    private Msg newMessage(User me, TLObject inputPeer) {
        Object peer = peer(me, inputPeer);
        Msg msg = new Msg();
        msg.id = ++lastMessageId;
        if (messageDate != null) {
            msg.date = messageDate;
        }
        msg.fromId = me.id;
        msg.audience.add(me.id);
        if (peer instanceof Chat) {
            msg.toChat = true;
            msg.toId = ((Chat) peer).id;
            msg.audience.addAll(((Chat) peer).members.keySet());
        } else {
            msg.toId = ((User) peer).id;
            msg.audience.add(msg.toId);
        }
        return msg;
    }

    /**
     * Stores the message for its audience (less those who blocked the sender) and pushes it to
     * everyone but the sender, whose pts it also takes.
     */
    private void deliver(User me, Msg msg) {
        messages.put(msg.id, msg);
        for (Integer id : new ArrayList<>(msg.audience)) {
            User user = users.get(id);
            if (user.blocked.containsKey(me.id)) {
                msg.audience.remove(id);
                continue;
            }
            user.log.add(new Object[]{++user.pts, msg});
            if (user == me) {
                continue;
            }
            // The short forms carry no users, so a connection gets them only for a known sender.
            int seq = ++user.seq;
            for (long key : keys(user)) {
                boolean plain = msg.action == null && msg.fwdFromId == 0 && msg.media.getPredicate().equals("messageMediaEmpty")
                        && known(key).contains(msg.fromId) && (!msg.toChat || known(key).contains(-msg.toId));
                if (plain && msg.toChat) {
                    push(key, TL.makeObject("updateShortChatMessage").put("id", msg.id).put("from_id", msg.fromId)
                            .put("chat_id", msg.toId).put("message", msg.text).put("pts", user.pts).put("date", msg.date)
                            .put("seq", seq));
                } else if (plain) {
                    push(key, TL.makeObject("updateShortMessage").put("id", msg.id).put("from_id", msg.fromId)
                            .put("message", msg.text).put("pts", user.pts).put("date", msg.date).put("seq", seq));
                } else {
                    push(key, updates(TL.makeObject("updateNewMessage").put("message", message(msg, user)).put("pts", user.pts),
                            users(msg, user), chats(msg, user), seq));
                }
            }
        }
    }

    private static TLObject updates(TLObject update, List<TLObject> users, List<TLObject> chats, int seq) {
        return TL.makeObject("updates").put("updates", vector(update)).put("users", vector(users))
                .put("chats", vector(chats)).put("date", now()).put("seq", seq);
    }

    private void pushTo(User user, TLObject updates) {
        for (long key : keys(user)) {
            push(key, updates);
        }
    }

    /** The auth keys bound to the user: the user's connections. */
    private List<Long> keys(User user) {
        List<Long> keys = new ArrayList<>();
        for (Map.Entry<Long, Integer> bound : boundKeys.entrySet()) {
            if (bound.getValue() == user.id) {
                keys.add(bound.getKey());
            }
        }
        return keys;
    }

    private Set<Integer> known(long key) {
        if (!known.containsKey(key)) {
            known.put(key, new HashSet<Integer>());
        }
        return known.get(key);
    }

    private void markKnown(User viewer, int id) {
        for (long key : keys(viewer)) {
            known(key).add(id);
        }
    }

    private TLObject message(Msg msg, User viewer) {
        TLObject object = TL.makeObject(msg.action != null ? "messageService" : msg.fwdFromId != 0 ? "messageForwarded" : "message")
                .put("id", msg.id).put("from_id", msg.fromId)
                .put("to_id", msg.toChat ? TL.makeObject("peerChat").put("chat_id", msg.toId) : TL.makeObject("peerUser").put("user_id", msg.toId))
                .put("out", bool(msg.fromId == viewer.id)).put("unread", bool(msg.unread)).put("date", msg.date);
        if (msg.action != null) {
            return object.put("action", msg.action);
        }
        return object.put("message", msg.text).put("media", msg.media)
                .put("fwd_from_id", msg.fwdFromId).put("fwd_date", msg.fwdDate);
    }

    /** The users a message names, as the viewer sees them: sender, addressee or members, forward source. */
    private List<TLObject> users(Msg msg, User viewer) {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(msg.fromId);
        if (msg.toChat) {
            ids.addAll(chats.get(msg.toId).members.keySet());
        } else {
            ids.add(msg.toId);
        }
        if (msg.fwdFromId != 0) {
            ids.add(msg.fwdFromId);
        }
        List<TLObject> list = new ArrayList<>();
        for (int id : ids) {
            list.add(user(users.get(id), viewer));
        }
        return list;
    }

    private List<TLObject> chats(Msg msg, User viewer) {
        return msg.toChat ? Collections.singletonList(chatObject(chats.get(msg.toId), viewer)) : Collections.<TLObject>emptyList();
    }

    /** Adds the users and chats a message names, as the viewer sees them, by id. */
    private void name(Msg msg, User viewer, Map<Integer, TLObject> named, Map<Integer, TLObject> chatMap) {
        for (TLObject user : users(msg, viewer)) {
            named.put(user.getInt("id"), user);
        }
        for (TLObject chat : chats(msg, viewer)) {
            chatMap.put(chat.getInt("id"), chat);
        }
    }

    private TLObject stated(User me, Msg msg) {
        return TL.makeObject("messages.statedMessage").put("message", message(msg, me))
                .put("chats", vector(chats(msg, me))).put("users", vector(users(msg, me)))
                .put("pts", me.pts).put("seq", ++me.seq);
    }

    private TLObject media(User me, TLObject input) {
        switch (input.getPredicate()) {
            case "inputMediaUploadedPhoto":
                return TL.makeObject("messageMediaPhoto").put("photo", storePhoto(me, input.getObject("file")));
            case "inputMediaUploadedVideo": {
                byte[] data = uploaded(input.getObject("file"));
                TLObject video = TL.makeObject("video").put("id", Stuff.random.nextLong()).put("access_hash", Stuff.random.nextLong())
                        .put("user_id", me.id).put("date", now()).put("caption", "").put("duration", input.getInt("duration"))
                        .put("size", data.length).put("thumb", photoSize("s", storeFile(thumb()), 90, 90, thumb().length))
                        .put("dc_id", 1).put("w", input.getInt("w")).put("h", input.getInt("h"));
                // Served by upload.getFile at inputVideoFileLocation(id, access_hash).
                putFile(video.getLong("id"), 0, video.getLong("access_hash"), data);
                videos.put(video.getLong("id"), video);
                return TL.makeObject("messageMediaVideo").put("video", video);
            }
            case "inputMediaPhoto":
                return TL.makeObject("messageMediaPhoto").put("photo", known(photos, input.getObject("id")));
            case "inputMediaVideo":
                return TL.makeObject("messageMediaVideo").put("video", known(videos, input.getObject("id")));
            case "inputMediaGeoPoint": {
                TLObject point = input.getObject("geo_point");
                return TL.makeObject("messageMediaGeo").put("geo", point.getPredicate().equals("inputGeoPointEmpty")
                        ? TL.makeObject("geoPointEmpty")
                        : TL.makeObject("geoPoint").put("long", point.getDouble("long")).put("lat", point.getDouble("lat")));
            }
            case "inputMediaContact": {
                User user = usersByPhone.get(digits(input.getString("phone_number")));
                return TL.makeObject("messageMediaContact").put("phone_number", input.getString("phone_number"))
                        .put("first_name", input.getString("first_name")).put("last_name", input.getString("last_name"))
                        .put("user_id", user == null ? 0 : user.id);
            }
            default:
                throw new RpcError(400, "MEDIA_INVALID");
        }
    }

    private static TLObject known(Map<Long, TLObject> store, TLObject input) {
        TLObject object = store.get(input.getLong("id"));
        if (object == null || object.getLong("access_hash") != input.getLong("access_hash")) {
            throw new RpcError(400, "MEDIA_INVALID");
        }
        return object;
    }

    private TLObject forward(User me, TLObject call) {
        List<TLObject> sent = new ArrayList<>();
        Map<Integer, TLObject> named = new LinkedHashMap<>();
        Map<Integer, TLObject> chatMap = new LinkedHashMap<>();
        for (int id : call.getObject("id").getListInt()) {
            Msg original = messages.get(id);
            if (original == null || !original.audience.contains(me.id) || original.action != null) {
                continue;
            }
            Msg msg = newMessage(me, call.getObject("peer"));
            msg.text = original.text;
            msg.media = original.media;
            msg.fwdFromId = original.fwdFromId != 0 ? original.fwdFromId : original.fromId;
            msg.fwdDate = original.fwdFromId != 0 ? original.fwdDate : original.date;
            deliver(me, msg);
            sent.add(message(msg, me));
            name(msg, me, named, chatMap);
        }
        return TL.makeObject("messages.statedMessages").put("messages", vector(sent)).put("chats", values(chatMap))
                .put("users", values(named)).put("pts", me.pts).put("seq", ++me.seq);
    }

    /** The messages between me and a user, or of a chat, that me still sees; oldest first. */
    private List<Msg> conversation(User me, TLObject inputPeer) {
        Object peer = peer(me, inputPeer);
        List<Msg> list = new ArrayList<>();
        for (Msg msg : messages.values()) {
            boolean in = peer instanceof Chat ? msg.toChat && msg.toId == ((Chat) peer).id
                    : !msg.toChat && (msg.fromId == me.id && msg.toId == ((User) peer).id
                    || msg.fromId == ((User) peer).id && msg.toId == me.id);
            if (in && msg.audience.contains(me.id)) {
                list.add(msg);
            }
        }
        return list;
    }

    private TLObject history(User me, TLObject call) {
        List<Msg> list = conversation(me, call.getObject("peer"));
        Collections.reverse(list);
        int maxId = call.getInt("max_id");
        int skip = call.getInt("offset");
        List<TLObject> found = new ArrayList<>();
        Map<Integer, TLObject> named = new LinkedHashMap<>();
        Map<Integer, TLObject> chatMap = new LinkedHashMap<>();
        for (Msg msg : list) {
            if ((maxId > 0 && msg.id >= maxId) || skip-- > 0) {
                continue;
            }
            if (found.size() == call.getInt("limit")) {
                break;
            }
            found.add(message(msg, me));
            name(msg, me, named, chatMap);
        }
        return TL.makeObject("messages.messages").put("messages", vector(found)).put("chats", values(chatMap)).put("users", values(named));
    }

    /** Marks what me got there as read, and tells each sender which of theirs were read. */
    private TLObject readHistory(User me, TLObject peer, int maxId) {
        Map<Integer, List<Integer>> read = new LinkedHashMap<>();
        for (Msg msg : conversation(me, peer)) {
            if (msg.fromId != me.id && msg.unread && (maxId <= 0 || msg.id <= maxId)) {
                msg.unread = false;
                if (!read.containsKey(msg.fromId)) {
                    read.put(msg.fromId, new ArrayList<Integer>());
                }
                read.get(msg.fromId).add(msg.id);
            }
        }
        for (Map.Entry<Integer, List<Integer>> entry : read.entrySet()) {
            User sender = users.get(entry.getKey());
            TLObject update = TL.makeObject("updateReadMessages").put("messages", TL.makeObject("vector").putList(entry.getValue()))
                    .put("pts", ++sender.pts);
            sender.log.add(new Object[]{sender.pts, update});
            pushTo(sender, updates(update, Collections.<TLObject>emptyList(), Collections.<TLObject>emptyList(), ++sender.seq));
        }
        return affected(me);
    }

    private TLObject affected(User me) {
        // This stub clears the whole history in one call and always answers offset 0. The real
        // service may answer a nonzero offset, which asks the client to repeat the call until the
        // offset is 0.
        return TL.makeObject("messages.affectedHistory").put("pts", ++me.pts).put("seq", ++me.seq).put("offset", 0);
    }

    private void typing(User me, TLObject inputPeer) {
        Object peer = peer(me, inputPeer);
        if (peer instanceof Chat) {
            for (int id : ((Chat) peer).members.keySet()) {
                if (id != me.id) {
                    pushTo(users.get(id), TL.makeObject("updateShort").put("date", now()).put("update",
                            TL.makeObject("updateChatUserTyping").put("chat_id", ((Chat) peer).id).put("user_id", me.id)));
                }
            }
        } else if (peer != me) {
            pushTo((User) peer, TL.makeObject("updateShort").put("date", now())
                    .put("update", TL.makeObject("updateUserTyping").put("user_id", me.id)));
        }
    }

    //--------------------chats--------------------------------------------------------------------

    private TLObject createChat(User me, TLObject call) {
        Chat chat = new Chat();
        chat.id = ++lastChatId;
        chat.title = call.getString("title");
        chat.adminId = me.id;
        chat.members.put(me.id, new int[]{me.id, chat.date});
        for (TLObject input : call.getObject("users").getListObjects()) {
            chat.members.put(inputUser(me, input).id, new int[]{me.id, chat.date});
        }
        chats.put(chat.id, chat);
        return chatAction(me, chat, TL.makeObject("messageActionChatCreate").put("title", chat.title)
                .put("users", TL.makeObject("vector").putList(new ArrayList<>(chat.members.keySet()))));
    }

    private TLObject chatAction(User me, Chat chat, TLObject action) {
        chat.version++;
        Msg msg = newMessage(me, TL.makeObject("inputPeerChat").put("chat_id", chat.id));
        msg.action = action;
        deliver(me, msg);
        return stated(me, msg);
    }

    private TLObject fullChat(User me, Chat chat) {
        List<TLObject> participants = new ArrayList<>();
        List<TLObject> members = new ArrayList<>();
        for (Map.Entry<Integer, int[]> member : chat.members.entrySet()) {
            participants.add(TL.makeObject("chatParticipant").put("user_id", member.getKey())
                    .put("inviter_id", member.getValue()[0]).put("date", member.getValue()[1]));
            members.add(user(users.get(member.getKey()), me));
        }
        TLObject settings = me.notify.get("chat" + chat.id);
        return TL.makeObject("messages.chatFull").put("full_chat", TL.makeObject("chatFull").put("id", chat.id)
                        .put("participants", TL.makeObject("chatParticipants").put("chat_id", chat.id).put("admin_id", chat.adminId)
                                .put("participants", vector(participants)).put("version", chat.version))
                        .put("chat_photo", chat.photo != null ? chat.photo : TL.makeObject("photoEmpty"))
                        .put("notify_settings", settings != null ? settings : notifySettings(0, "default", true)))
                .put("chats", vector(chatObject(chat, me))).put("users", vector(members));
    }

    //--------------------updates state------------------------------------------------------------

    private TLObject state(User me) {
        // unread_count is always 0 in this stub; the real service reports the user's actual number
        // of unread messages.
        return TL.makeObject("updates.state").put("pts", me.pts).put("date", now()).put("seq", me.seq).put("unread_count", 0);
    }

    private TLObject difference(User me, int pts) {
        List<TLObject> newMessages = new ArrayList<>();
        List<TLObject> otherUpdates = new ArrayList<>();
        Map<Integer, TLObject> named = new LinkedHashMap<>();
        Map<Integer, TLObject> chatMap = new LinkedHashMap<>();
        for (Object[] entry : me.log) {
            if ((Integer) entry[0] <= pts) {
                continue;
            }
            if (entry[1] instanceof TLObject) {
                otherUpdates.add((TLObject) entry[1]);
            } else if (((Msg) entry[1]).audience.contains(me.id)) {
                Msg msg = (Msg) entry[1];
                newMessages.add(message(msg, me));
                name(msg, me, named, chatMap);
            }
        }
        // This stub always answers updates.difference, even when nothing came after pts; the real
        // service answers updates.differenceEmpty in that case.
        return TL.makeObject("updates.difference").put("new_messages", vector(newMessages)).put("other_updates", vector(otherUpdates))
                .put("chats", values(chatMap)).put("users", values(named))
                .put("state", state(me));
    }

    //--------------------files--------------------------------------------------------------------

    private TLObject getFile(Session session, TLObject call) {
        TLObject location = call.getObject("location");
        if (location.getPredicate().equals("inputVideoFileLocation")) {
            call.put("location", TL.makeObject("inputFileLocation").put("volume_id", location.getLong("id"))
                    .put("local_id", 0).put("secret", location.getLong("access_hash")));
        }
        return super.handle(session, call);
    }

    private byte[] uploaded(TLObject inputFile) {
        byte[] data = getUploadedFile(inputFile.getLong("id"));
        if (data == null) {
            throw new RpcError(400, "FILE_PART_MISSING");
        }
        return data;
    }

    /** A downloadable fileLocation on data center 1 holding the data. */
    private TLObject storeFile(byte[] data) {
        long volumeId = Stuff.random.nextLong();
        long secret = Stuff.random.nextLong();
        putFile(volumeId, ++lastLocalId, secret, data);
        return TL.makeObject("fileLocation").put("dc_id", 1).put("volume_id", volumeId).put("local_id", lastLocalId).put("secret", secret);
    }

    /** A photo of the uploaded file, in sizes "s", "m" and "h" that all hold the file as sent. */
    private TLObject storePhoto(User owner, TLObject inputFile) {
        // All three sizes point at one stored location with the uploaded bytes, and their w and h
        // are nominal. The real service scales the picture down for each size.
        byte[] data = uploaded(inputFile);
        TLObject location = storeFile(data);
        TLObject photo = TL.makeObject("photo").put("id", Stuff.random.nextLong()).put("access_hash", Stuff.random.nextLong())
                .put("user_id", owner.id).put("date", now()).put("caption", "").put("geo", TL.makeObject("geoPointEmpty"))
                .put("sizes", vector(photoSize("s", location, 90, 90, data.length), photoSize("m", location, 320, 320, data.length),
                        photoSize("h", location, 800, 800, data.length)));
        photos.put(photo.getLong("id"), photo);
        return photo;
    }

    private static TLObject sizeLocation(TLObject photo, int index) {
        return photo.getObject("sizes").getListObjects().get(index).getObject("location");
    }

    private static TLObject photoSize(String type, TLObject location, int w, int h, int size) {
        return TL.makeObject("photoSize").put("type", type).put("location", location).put("w", w).put("h", h).put("size", size);
    }

    /** A small grey JPEG: the thumb of every video and the picture of the patterned wallpaper. */
    private byte[] thumb() {
        if (thumb == null) {
            BufferedImage image = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 90; x++) {
                for (int y = 0; y < 90; y++) {
                    image.setRGB(x, y, 0x808080);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            thumb = out.toByteArray();
        }
        return thumb;
    }

    //--------------------TL helpers---------------------------------------------------------------

    private static TLObject bool(boolean value) {
        return TL.makeObject(value ? "boolTrue" : "boolFalse");
    }

    private static TLObject vector(List<TLObject> list) {
        return TL.makeObject("vector").putListObjects(list);
    }

    private static TLObject values(Map<Integer, TLObject> map) {
        return vector(new ArrayList<>(map.values()));
    }

    private static TLObject vector(TLObject... objects) {
        return vector(Arrays.asList(objects));
    }

    /**
     * Starts the stand-in on args[0] (default 0 = any free port) and prints the port. An optional
     * args[1] is a 512-hex-digit auth key to hold, e.g. the one in a seeded session.json.
     */
    public static void main(String[] args) throws Exception {
        ChatStubServer server = new ChatStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            server.addAuthKey(Stuff.decodeHexString(args[1]));
        }
        server.start();
        System.out.println(server.getPort());
        Thread.currentThread().join();
    }
}
