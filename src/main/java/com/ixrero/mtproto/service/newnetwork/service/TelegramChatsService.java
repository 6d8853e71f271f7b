/*
 * Manages group chats: it stores chat objects in the local database through an ORMLite DAO and
 * wraps the messages.* chat calls. Query methods read or build Chat rows directly, while each
 * action method submits one TL api call and, on success, hands the returned stated message to the
 * updates service before firing a result Event to the Subscriber. getFullChat stores the users and
 * chats in its response first and then builds a FullChat from the full_chat part with the private
 * make helpers. Changing the photo takes two steps: the file is uploaded first, and
 * ChatPhotoUploader sends the edit call when the upload event arrives.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.objects.ChatParticipant;
import com.ixrero.mtproto.vk.objects.ChatParticipants;
import com.ixrero.mtproto.vk.objects.FullChat;
import com.ixrero.mtproto.vk.objects.InputFile;
import com.ixrero.mtproto.vk.objects.PeerNotifySettings;
import com.ixrero.mtproto.vk.persistence.Chat;
import com.ixrero.mtproto.vk.persistence.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-call state; every action reports through the Subscriber passed to it rather than a
 * return value.
 */
public class TelegramChatsService {
    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;
    private final RuntimeExceptionDao<Chat, Integer> chatDAO;

    public TelegramChatsService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
        // Fetched once here and reused by getChat; processChat asks the database for the DAO again
        // on each call.
        chatDAO = database.getChatDAO();

    }

    /**
     * Upserts a chat row by id: an existing row is updated in place, otherwise a new one with just
     * the id is made. For predicate chat every listed field is overwritten; for chatForbidden only
     * title and date change, so older photo, count and version stay; for any other predicate the
     * row is saved with no fields changed.
     */
    public void processChat(TLObject chatObject) {
        int id = chatObject.getInt("id");
        Chat chat = database.getChatDAO().queryForId(id);
        if (chat == null) {
            chat = new Chat();
            chat.setId(id);
        }
        if (chatObject.getPredicate().equals("chat")) {
            chat.setTitle(chatObject.getString("title"));
            chat.setChatPhoto(TLService.makeChatPhoto( chatObject.getObject("photo")));
            chat.setParticipantsCount(chatObject.getInt("participants_count"));
            chat.setDate(chatObject.getInt("date"));
            chat.setLeft(chatObject.getObject("left").getBoolean());
            chat.setVersion(chatObject.getInt("version"));
        } else if (chatObject.getPredicate().equals("chatForbidden")) {
            chat.setTitle(chatObject.getString("title"));
            chat.setDate(chatObject.getInt("date"));
        }
        database.getChatDAO().createOrUpdate(chat);
    }

    /**
     * Never returns null: an unknown id gives a new, unsaved Chat of type EMPTY, so callers can
     * check the type instead of testing for null.
     */
    public Chat getChat(int id) {
        Chat chat = chatDAO.queryForId(id);
        if (chat == null) {
            chat = new Chat();
            chat.setId(id);
            chat.setType(Chat.Type.EMPTY);
        }
        return chat;
    }

    public void getFullChat(int chatId, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("messages.getFullChat").
                put("chat_id", chatId);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                // A null result is reported as TIMEOUT rather than read; the other listeners in
                // this class call getResult on it directly.
                if (result == null) subscriber.fire(new Event.OnGetFullChatResponse(Result.TIMEOUT));
                else if (result.getResult() != Result.SUCCESS) subscriber.fire(new Event.OnGetFullChatResponse(result.getResult()));
                else {
                    TLObject response = result.getObject();
                    TLObject fullChatObject = response.getObject("full_chat");
                    List<TLObject> userObjects = response.getObject("users").getListObjects();
                    List<TLObject> chatObjects = response.getObject("chats").getListObjects();

                    // Users and chats are stored before the event fires, so by the time handlers
                    // run they are already in the local store.
                    for (TLObject userObject : userObjects) {
                        client.users.processUser(userObject);
                    }
                    for (TLObject chatObject : chatObjects) {
                        processChat(chatObject);
                    }
                    // FullChat holds only the chat id, participants, photo and notify settings;
                    // title and other chat fields stay in the rows stored above.
                    FullChat fullChat = new FullChat(
                            fullChatObject.getInt("id"),
                            makeChatParticipants(fullChatObject.getObject("participants")),
                            TLService.makePhoto(fullChatObject.getObject("chat_photo")),
                            makePeerNotifySettings(fullChatObject.getObject("notify_settings")));
                    subscriber.fire(new Event.OnGetFullChatResponse(fullChat));
                }
            }
        });
    }

    /**
     * For chatParticipantsForbidden no list is read and an empty ChatParticipants is returned;
     * otherwise each participant is converted in order, so three entries give a list of three plus
     * the chat, admin and version ids.
     */
    private ChatParticipants makeChatParticipants(TLObject participantsObject) {
        ChatParticipants participants;
        if (participantsObject.getPredicate().equals("chatParticipantsForbidden")) {
            participants = new ChatParticipants();
        } else {
            List<TLObject> participantObjects = participantsObject.getObject("participants").getListObjects();
            List<ChatParticipant> chatParticipants = new ArrayList<ChatParticipant>(participantObjects.size());
            for (TLObject chatParticipantObject : participantObjects) {
                chatParticipants.add(makeChatParticipant(chatParticipantObject));
            }
            participants = new ChatParticipants(
                    participantsObject.getInt("chat_id"),
                    participantsObject.getInt("admin_id"),
                    participantsObject.getInt("version"),
                    chatParticipants
            );
        }
        return participants;
    }

    private ChatParticipant makeChatParticipant(TLObject object) {
        return new ChatParticipant(
                object.getInt("date"),
                object.getInt("inviter_id"),
                object.getInt("user_id")
        );
    }

    /**
     * show_previews arrives as a TL boolean object, so getBoolean unwraps it; mute_until and sound
     * are copied as they are.
     */
    private PeerNotifySettings makePeerNotifySettings(TLObject object) {
        return new PeerNotifySettings(
                object.getInt("mute_until"),
                object.getString("sound"),
                object.getObject("show_previews").getBoolean()
        );
    }

    public void editChatTitle(int chatId, String title, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("messages.editChatTitle").
                put("chat_id", chatId).
                put("title", title);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                // This action stores nothing itself; on success the returned stated message goes
                // to the updates service, and the subscriber gets only the Result. addChatUser,
                // delChatUser, leaveChat, createChat and the photo edit follow the same pattern.
                if (result.getResult() == Result.SUCCESS) {
                    client.updates.processStatedMessage(result.getObject());
                }
                subscriber.fire(new Event.OnEditChatTitleResponse(result.getResult()));
            }
        });
    }

    public void addChatUser(int chatId, int userId, int forwardLimit, final Subscriber subscriber) {
        // The InputUser is built from the User the users service returns for userId; fwd_limit is
        // passed through unchanged.
        final TLApicall apicall = TL.makeApicall("messages.addChatUser").
                put("chat_id", chatId).
                put("user_id", TLService.makeInputUser(client.users.getUser(userId))).
                put("fwd_limit", forwardLimit);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    client.updates.processStatedMessage(result.getObject());
                }
                subscriber.fire(new Event.OnAddChatUserResponse(result.getResult()));
            }
        });
    }

    /**
     * Removes another member through the same messages.deleteChatUser call that leaveChat uses,
     * differing only in the user sent.
     */
    public void delChatUser(int chatId, int userId, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("messages.deleteChatUser").
                put("chat_id", chatId).
                put("user_id", TLService.makeInputUser(client.users.getUser(userId)));

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    client.updates.processStatedMessage(result.getObject());
                }
                subscriber.fire(new Event.OnDelChatUserResponse(result.getResult()));
            }
        });
    }

    public void leaveChat(int chatId, final Subscriber subscriber) {
        final TLApicall apicall = TL.makeApicall("messages.deleteChatUser").
                put("chat_id", chatId).
                put("user_id", TL.makeObject("inputUserSelf"));

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    client.updates.processStatedMessage(result.getObject());
                }
                subscriber.fire(new Event.OnLeaveChatResponse(result.getResult()));
            }
        });
    }

    public void editChatPhoto(int chatId,  File file, final Subscriber subscriber) {
        // Only starts the upload; ChatPhotoUploader keeps chatId and the subscriber until the
        // upload event arrives and then sends the edit call.
        client.files.uploadFile(file, Subscriber.inNotWeak(new ChatPhotoUploader(chatId, subscriber)));
    }

    public void createChat(List<User> users, String title, final Subscriber subscriber) {
        // Each User becomes an InputUser and the list is wrapped in a TL vector object, so an
        // empty list sends an empty vector.
        List<TLObject> usersObjects = new ArrayList<TLObject>(users.size());
        for (User user : users) {
            usersObjects.add(TLService.makeInputUser(user));
        }
        TLObject usersObject = TL.makeObject("vector").putListObjects(usersObjects);
        final TLApicall apicall = TL.makeApicall("messages.createChat").
                put("users", usersObject).
                put("title", title);

        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if (result.getResult() == Result.SUCCESS) {
                    client.updates.processStatedMessage(result.getObject());
                }
                subscriber.fire(new Event.OnCreateGroupChatResponse(result.getResult()));
            }
        });
    }

    //--------------------utils classes------------------------------------------------------------

    private class ChatPhotoUploader implements EventDispatcher {
        /**
         * Stored from editChatPhoto so the later edit call and its reply go to the right chat and
         * subscriber.
         */
        private final int chatId;
        private final Subscriber subscriber;

        private ChatPhotoUploader(int chatId, Subscriber subscriber) {
            this.chatId = chatId;
            this.subscriber = subscriber;
        }

        @Override
        public void dispatch(Event event) {
            // Only NEW_UPLOADED_FILE is handled; any other event type is ignored, so the
            // subscriber hears nothing until the upload event comes.
            switch (event.getType()) {
                case NEW_UPLOADED_FILE:
                    onNewUploadedFile((Event.OnNewUploadedFile) event);
                    break;
            }
        }

        private void onNewUploadedFile(Event.OnNewUploadedFile event) {
            InputFile inputFile = event.getInputFile();
            // A null InputFile means the upload failed, so no edit call is sent and the
            // subscriber gets ERROR.
            if (inputFile != null) {
                // The upload's id, parts, name and checksum are copied into an inputFile, wrapped
                // in inputChatUploadedPhoto with inputPhotoCropAuto as the crop.
                TLApicall apicall = TL.makeApicall("messages.editChatPhoto").
                        put("chat_id", chatId).
                        put("photo", TL.makeObject("inputChatUploadedPhoto").
                                put("file", TL.makeObject("inputFile").
                                        put("id", inputFile.getId()).
                                        put("parts", inputFile.getParts()).
                                        put("name", inputFile.getName()).
                                        put("md5_checksum", inputFile.getChecksum())).
                                put("crop", TL.makeObject("inputPhotoCropAuto")));

                client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                    @Override
                    public void onDone(RPCResult result) {
                        if (result.getResult() == Result.SUCCESS) {
                            client.updates.processStatedMessage(result.getObject());
                        }
                        subscriber.fire(new Event.OnEditChatPhotoResponse(result.getResult()));
                    }
                });
            } else {
                subscriber.fire(new Event.OnEditChatPhotoResponse(Result.ERROR));
            }
        }
    }
}
