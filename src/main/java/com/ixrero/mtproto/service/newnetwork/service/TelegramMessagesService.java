/*
 * Turns server message objects into stored Message rows, and sends, forwards, deletes and marks
 * messages through TL api calls submitted on client. Incoming messages are deduplicated by
 * message_id through messageDAO, the table the lookups and writes here use, and new ones are
 * passed on to client.dialogs. Each send builds a request keyed by the message's random_id; text
 * and media sends run on the thread pool. Their completion listeners set the message's id, date or
 * state before firing an event on the caller's Subscriber, and sequence data from the server goes
 * to client.updates.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.OnSuccessListener;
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
import com.ixrero.mtproto.vk.objects.InputFile;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.MessageContent;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramMessagesService {

    private static final Logger logger = LoggerFactory.getLogger(TelegramMessagesService.class);
    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;
    /**
     * Taken once from the database helper in the constructor and shared by the lookups and most
     * writes in the class.
     */
    private final RuntimeExceptionDao<Message,Integer> messageDAO;

    public TelegramMessagesService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
        messageDAO = database.getMessageDAO();
    }


    /**
     * Returns the first row whose message_id column equals id, or null when there is none; a SQL
     * error is logged and also gives null, so a caller cannot tell a missing row from a failed
     * query.
     */
    Message getMessageById(int id) {
        Message message;
        try {
            message = messageDAO.queryBuilder().where().eq("message_id", id).queryForFirst();
        } catch(SQLException e) {
            logger.error("get message by id exception", e);
            message = null;
        }
        return message;
    }

    /**
     * Looks up by the client-chosen random_id sent with each outgoing request rather than by the
     * server id; same null rules as getMessageById.
     */
    Message getMessageByRandomId(long randomId) {
        Message message;
        try {
            message = messageDAO.queryBuilder().where().eq("random_id", randomId).queryForFirst();
        } catch(SQLException e) {
            logger.error("get message by random id exception", e);
            message = null;
        }
        return message;
    }

    /**
     * Counts matching rows instead of loading one. A SQL error reports false, so processMessage
     * would go on to create the row.
     */
    boolean isMessageIdExists(int id) {
        boolean exists;
        try {
            exists = messageDAO.queryBuilder().where().eq("message_id", id).countOf() != 0;
        } catch(SQLException e) {
            logger.error("is message id exists exception", e);
            exists = false;
        }
        return exists;
    }

    /**
     * Returns the newly stored Message, or null when the id is already known, so a message
     * delivered twice is stored and announced once.
     */
    public Message processMessage(TLObject messageObject, boolean isNew) {
        int id = messageObject.getInt("id");
        Message message;
        // A repeated id returns null without touching the row already stored.
        if(isMessageIdExists(id)) {
            message = null;
        } else {
            message = new Message();
            message.setMessageId(id);
            message.setFromId(messageObject.getInt("from_id"));
            message.setToId(TLService.makePeer(messageObject.getObject("to_id")));
            boolean out = messageObject.getObject("out").getBoolean();
            boolean unread = messageObject.getObject("unread").getBoolean();
            // Two flags map to four states: out true and unread false gives OUTPUT_READ; out false
            // and unread true gives INPUT_UNREAD.
            message.setState(out ?
                    (unread ? Message.State.OUTPUT_UNREAD : Message.State.OUTPUT_READ) :
                    (unread ? Message.State.INPUT_UNREAD  : Message.State.INPUT_READ));
            message.setDate(messageObject.getInt("date"));
            MessageContent content = new MessageContent();
            // The predicate names the TL constructor: message and messageForwarded carry text and
            // media, messageService carries an action instead. Any other predicate leaves the type
            // unset and the content empty, yet the row is still created.
            String predicate = messageObject.getPredicate();
            if(predicate.equals("message")) {
                message.setType(Message.Type.MESSAGE);
                content.setMessage(messageObject.getString("message"));
                content.setMedia(TLService.makeMedia(messageObject.getObject("media")));
            } else if(predicate.equals("messageForwarded")) {
                message.setType(Message.Type.FORWARDED);
                content.setMessage(messageObject.getString("message"));
                content.setMedia(TLService.makeMedia(messageObject.getObject("media")));
                content.setFwdFrom(messageObject.getInt("fwd_from_id"));
                content.setFwdDate(messageObject.getInt("fwd_date"));
            } else if(predicate.equals("messageService")) {
                message.setType(Message.Type.SERVICE);
                content.setAciton(TLService.makeAction(messageObject.getObject("action")));
            }
            message.setContent(content);
            // The row is created before dialogs hear of the message, so a listener that reads the
            // table can find it. With isNew false the message is stored without notifying dialogs.
            messageDAO.create(message);
            if(isNew)
                client.dialogs.onNewMessage(message);
        }
        return message;
    }



    /**
     * Builds a text-only incoming message from the compact fields of a short update; the recipient
     * is the logged-in account and the state is always INPUT_UNREAD. Unlike processMessage, no row
     * is created here; the message only goes to client.dialogs, and a known id is skipped.
     */
    public void processShortMessage(int id, int fromId, String text, int date) {
        if(!isMessageIdExists(id)) {
            Message message = new Message();
            message.setMessageId(id);
            message.setFromId(fromId);
            message.setToId(new Peer(Peer.Type.USER, session.getAccount().getId()));
            message.setState(Message.State.INPUT_UNREAD);
            message.setDate(date);
            MessageContent content = new MessageContent();
            message.setType(Message.Type.MESSAGE);
            content.setMessage(text);
            // The media is a fresh empty MessageMedia, not null.
            content.setMedia(new MessageMedia());
            message.setContent(content);
            client.dialogs.onNewMessage(message);
        }
    }

    /**
     * Same as processShortMessage except that the recipient is a CHAT peer built from chatId
     * instead of the account's own user.
     */
    public void processShortMessageChat(int id, int fromId, int chatId, String text, int date) {
        if(!isMessageIdExists(id)) {
            Message message = new Message();
            message.setMessageId(id);
            message.setFromId(fromId);
            message.setToId(new Peer(Peer.Type.CHAT, chatId));
            message.setState(Message.State.INPUT_UNREAD);
            message.setDate(date);
            MessageContent content = new MessageContent();
            message.setType(Message.Type.MESSAGE);
            content.setMessage(text);
            content.setMedia(new MessageMedia());
            message.setContent(content);
            client.dialogs.onNewMessage(message);
        }
    }


    /**
     * Only outgoing messages still in OUTPUT_UNREAD move to OUTPUT_READ and are written back;
     * unknown ids and incoming messages are left as they are. The whole id list, including ids not
     * found, still goes to client.dialogs.markRead.
     */
    public void markRead(List<Integer> msgids) {
        for(Integer msgId : msgids) {
            Message message = client.messages.getMessageById(msgId);
            if(message != null && message.getState() == Message.State.OUTPUT_UNREAD) {
                message.setState(Message.State.OUTPUT_READ);
                messageDAO.update(message);
            }
        }
        client.dialogs.markRead(msgids);
    }

    /**
     * The result of the call is not observed. The flag is sent as a boolTrue or boolFalse object,
     * the TL form of a bool.
     */
    public void setTyping(Peer peer, boolean typing) {
        client.submit(TL.makeApicall("messages.setTyping")
                .put("peer", client.users.makeInputPeer(peer))
                .put("typing", typing ? TL.makeObject("boolTrue") : TL.makeObject("boolFalse")));
    }

    /**
     * Runs on the thread pool. The row that Dialog stored for the unsent message is updated once
     * the server returns its id and date.
     */
    public void sendText(final Message message, final Subscriber subscriber) {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                // Only text content is sent here; a null text is logged and the subscriber is
                // never fired.
                if(message.getContent().getMessage() != null) {
                    TLApicall apicall = TL.makeApicall("messages.sendMessage")
                            .put("peer", client.users.makeInputPeer(message.getToId()))
                            .put("message", message.getContent().getMessage())
                            .put("random_id", message.getRandomId());
                    // Only a success listener is set, so a failed send leaves the message
                    // unchanged and no event reaches the subscriber.
                    client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(TLObject result) {
                            logger.debug("send message success!");
                            // The reply carries the new server id and date plus seq and pts; the
                            // sequence values go to client.updates only after the subscriber is
                            // told.
                            int id = result.getInt("id");
                            int seq = result.getInt("seq");
                            int pts = result.getInt("pts");
                            int date = result.getInt("date");
                            message.setMessageId(id);
                            message.setDate(result.getInt("date"));
                            // Accepted by the server, the message moves to OUTPUT_UNREAD, which
                            // markRead later turns into OUTPUT_READ.
                            message.setState(Message.State.OUTPUT_UNREAD);
                            // The row is updated before the subscriber is told, so a handler that
                            // reads the database at once sees it confirmed.
                            database.getMessageDAO().update(message);
                            subscriber.fire(new Event.OnSendMessageSuccess());
                            client.updates.processUpdatePtsSeqDate(pts, seq, date);
                        }
                    });
                } else {
                    logger.error("unknown message type");
                }
            }
        });
    }

    /**
     * GEO, CONTACT and already uploaded PHOTO and VIDEO media are sent here. Any other media type
     * is logged and dropped without telling the subscriber.
     */
    public void sendMedia(final Message message, final Subscriber subscriber) {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                TLApicall apicall;
                // The null check is repeated in every branch, so null media falls through to the
                // final else and nothing is sent.
                if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.GEO) {
                    apicall = TL.makeApicall("messages.sendMedia")
                            .put("peer", client.users.makeInputPeer(message.getToId()))
                            .put("media", TL.makeObject("inputMediaGeoPoint")
                                    .put("geo_point", TL.makeObject("inputGeoPoint")
                                            .put("lat", message.getContent().getMedia().getGeo().getLat())
                                            .put("long", message.getContent().getMedia().getGeo().getLng())))
                            .put("random_id", message.getRandomId());
                } else if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.CONTACT) {
                    apicall = TL.makeApicall("messages.sendMedia")
                            .put("peer", client.users.makeInputPeer(message.getToId()))
                            .put("media", TL.makeObject("inputMediaContact")
                                            .put("phone_number", message.getContent().getMedia().getContact().getPhoneNumber())
                                            .put("first_name", message.getContent().getMedia().getContact().getFirstName())
                                            .put("last_name", message.getContent().getMedia().getContact().getLastName()))
                            .put("random_id", message.getRandomId());
                } else if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.PHOTO) {
                    // Refers to a photo the server already holds by its id and access_hash; no
                    // file is uploaded. The VIDEO branch does the same for a video.
                    apicall = TL.makeApicall("messages.sendMedia")
                            .put("peer", client.users.makeInputPeer(message.getToId()))
                            .put("media", TL.makeObject("inputMediaPhoto")
                                    .put("id", TL.makeObject("inputPhoto")
                                            .put("id", message.getContent().getMedia().getPhoto().getId())
                                            .put("access_hash", message.getContent().getMedia().getPhoto().getAccessHash())))
                            .put("random_id", message.getRandomId());
                } else if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.VIDEO) {
                    apicall = TL.makeApicall("messages.sendMedia")
                            .put("peer", client.users.makeInputPeer(message.getToId()))
                            .put("media", TL.makeObject("inputMediaVideo")
                                    .put("id", TL.makeObject("inputVideo")
                                            .put("id", message.getContent().getMedia().getVideo().getId())
                                            .put("access_hash", message.getContent().getMedia().getVideo().getAccessHash())))
                            .put("random_id", message.getRandomId());
                } else {
                    logger.error("unknown message type");
                    // Returning here skips the submit, so no listener is set and the subscriber
                    // hears nothing.
                    return;
                }
                client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                    @Override
                    public void onDone(RPCResult result) {
                        // On success the server's copy is handed to processStatedMessage before
                        // the local temporary message is removed from dialogs; on failure only the
                        // in-memory state changes to OUTPUT_ERROR and nothing is written.
                        if(result.getResult() == Result.SUCCESS) {
                            client.updates.processStatedMessage(result.getObject());
                            client.dialogs.removeTempMessage(message);
                        } else {
                            message.setState(Message.State.OUTPUT_ERROR);
                        }
                        // Fired on both outcomes; the message state set just before is the only
                        // difference between them.
                        subscriber.fire(new Event.OnSendMessageSuccess());
                    }
                });
            }
        });
    }

    /**
     * Sends an uploaded file as a photo. Without a file (a failed upload) the message is marked
     * failed; else it does nothing unless the media is still PHOTO_PENDING, and in that case the
     * subscriber is not told.
     */
    public void sendPhoto(final Message message, InputFile inputFile, final Subscriber subscriber) {
        // A failed upload gives no file: the message is marked as failed, as a refused send is.
        if (inputFile == null) {
            message.setState(Message.State.OUTPUT_ERROR);
            subscriber.fire(new Event.OnSendMessageSuccess());
            return;
        }
        if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.PHOTO_PENDING) {
            // inputMediaUploadedPhoto points at the parts uploaded under inputFile's id, together
            // with their count, the file name and the md5 checksum.
            TLApicall apicall = TL.makeApicall("messages.sendMedia")
                    .put("peer", client.users.makeInputPeer(message.getToId()))
                    .put("media", TL.makeObject("inputMediaUploadedPhoto")
                            .put("file", TL.makeObject("inputFile")
                                    .put("id", inputFile.getId())
                                    .put("parts", inputFile.getParts())
                                    .put("name", inputFile.getName())
                                    .put("md5_checksum", inputFile.getChecksum())))
                    .put("random_id", message.getRandomId());
            client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                @Override
                public void onDone(RPCResult result) {
                    // Same outcome handling as sendMedia: success stores the server copy and drops
                    // the temporary message, failure sets OUTPUT_ERROR, and the event fires either
                    // way.
                    if(result.getResult() == Result.SUCCESS) {
                        client.updates.processStatedMessage(result.getObject());
                        client.dialogs.removeTempMessage(message);
                    } else {
                        message.setState(Message.State.OUTPUT_ERROR);
                    }
                    subscriber.fire(new Event.OnSendMessageSuccess());
                }
            });
        }
    }

    /**
     * Sends an uploaded file as a video in the same way as sendPhoto: a null file marks the
     * message failed and fires the event, and media other than VIDEO_PENDING sends nothing and
     * fires nothing. duration, w and h go into the request unchanged.
     */
    public void sendVideo(final Message message, InputFile inputFile, int duration, int w, int h, final Subscriber subscriber) {
        // A failed upload gives no file: the message is marked as failed, as a refused send is.
        if (inputFile == null) {
            message.setState(Message.State.OUTPUT_ERROR);
            subscriber.fire(new Event.OnSendMessageSuccess());
            return;
        }
        if(message.getContent().getMedia() != null && message.getContent().getMedia().getType() == MessageMedia.Type.VIDEO_PENDING) {
            TLApicall apicall = TL.makeApicall("messages.sendMedia")
                    .put("peer", client.users.makeInputPeer(message.getToId()))
                    .put("media", TL.makeObject("inputMediaUploadedVideo")
                            .put("file", TL.makeObject("inputFile")
                                    .put("id", inputFile.getId())
                                    .put("parts", inputFile.getParts())
                                    .put("name", "video.mp4")
                                    .put("md5_checksum", inputFile.getChecksum()))
                            .put("duration", duration)
                            .put("w", w)
                            .put("h", h))
                    .put("random_id", message.getRandomId());
            client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                @Override
                public void onDone(RPCResult result) {
                    if(result.getResult() == Result.SUCCESS) {
                        client.updates.processStatedMessage(result.getObject());
                        client.dialogs.removeTempMessage(message);
                    } else {
                        message.setState(Message.State.OUTPUT_ERROR);
                    }
                    subscriber.fire(new Event.OnSendMessageSuccess());
                }
            });
        }
    }

    /**
     * Collects the server ids in list order into one vector, so all messages go in a single
     * request. Only success is handled: the returned forwarded copies go to processStatedMessages,
     * and a failure is dropped without notice.
     */
    public void forwardMessages(Peer peer, List<Message> messages) {
        List<Integer> ids = new ArrayList<>(messages.size());
        for(Message message : messages)
            ids.add(message.getMessageId());
        TLObject msgIds = TL.makeObject("vector").putList(ids);
        TLApicall apicall = TL.makeApicall("messages.forwardMessages")
                .put("peer", client.users.makeInputPeer(peer))
                .put("id", msgIds);
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if(result.getResult() == Result.SUCCESS)
                    client.updates.processStatedMessages(result.getObject());
            }
        });
    }

    /**
     * Maps each message to its server id and delegates; nothing is removed locally until the
     * server replies.
     */
    public void deleteMessages(List<Message> messages) {
        List<Integer> ids = new ArrayList<>(messages.size());
        for(Message message : messages)
            ids.add(message.getMessageId());
        deleteMessagesByIds(ids);
    }

    public void deleteMessagesByIds(List<Integer> ids) {
        TLObject msgIds = TL.makeObject("vector").putList(ids);
        TLApicall apicall = TL.makeApicall("messages.deleteMessages")
                .put("id", msgIds);
        client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject result) {
                // The ids read from the reply, not the ones sent, decide which messages dialogs
                // removes, so an id the server did not return stays. A global
                // OnMessagesUpdatesEvent follows, as this call has no subscriber.
                List<Integer> ids = result.getListInt();
                client.dialogs.removeMessages(ids);
                GlobalEventManager.fire(new Event.OnMessagesUpdatesEvent());
            }
        });
    }
}
