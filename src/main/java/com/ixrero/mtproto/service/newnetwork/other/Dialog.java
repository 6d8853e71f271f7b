/*
 * Keeps one conversation with a user or chat peer: a database cursor over its stored messages plus
 * messages added in memory, the latest message with an unread count, and the calls that send, page
 * in and mark messages read through TelegramClient. Outgoing messages are built locally as
 * OUTPUT_UNCONFIRMED and added to the cursor and top message first, then handed to the client.
 * Photo and video first go through an upload whose events PhotoSender or VideoSender route. Older
 * history comes from messages.getHistory. Marking read goes through messages.readHistory, repeated
 * while the server returns a non-zero offset, and then the database and in-memory states are
 * switched to read. Changes are reported as OnDialogsDataChanged to the subscriber set by
 * setSubscriber.
 */
package com.ixrero.mtproto.service.newnetwork.other;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnSuccessListener;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.adapter.ORMCursor;
import com.ixrero.mtproto.vk.persistence.serializable.GeoPoint;
import com.ixrero.mtproto.vk.persistence.serializable.MediaContact;
import com.ixrero.mtproto.vk.persistence.serializable.MessageContent;
import com.ixrero.mtproto.vk.persistence.serializable.MessageMedia;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.Photo;
import com.ixrero.mtproto.vk.persistence.serializable.Video;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialog implements Comparable<Dialog>, EventDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(Dialog.class);

    private final DatabaseHelper database;
    private final TelegramSession session;
    private final Peer peer;
    private final TelegramClient client;
    /**
     * Created lazily and rebuilt by refresh. Every message read and every in-memory addition goes
     * through it.
     */
    private ORMCursor<Message> messageORMCursor;
    /**
     * Starts as Subscriber.empty(), so events fired before setSubscriber have a target instead of
     * a null reference.
     */
    private Subscriber subscriber = Subscriber.empty();

    /**
     * Null until setTopMessage runs. compareTo needs it set, and affect does nothing while it is
     * null.
     */
    private MessageCombined topMessage;

    public Dialog(TelegramClient client, TelegramSession telegramSession, DatabaseHelper database, Peer peer) {
        this.client = client;
        this.session = telegramSession;
        this.database = database;
        this.peer = peer;
    }

    /**
     * Builds a cursor only when refresh is true or none exists yet. Because the check sits inside
     * the synchronized method, two first calls from getCursor still build a single cursor. Rows
     * are ordered by date ascending, so position 0 is the oldest message.
     */
    private synchronized void createORMCursor(boolean refresh) {
        if (refresh || messageORMCursor == null) {
            RuntimeExceptionDao<Message,Integer> messageDAO = database.getMessageDAO();
            try {
                if (peer.getType() == Peer.Type.USER) {
                    QueryBuilder<Message, Integer> queryBuilder = messageDAO.queryBuilder();
                    queryBuilder.orderBy("date", true);
                    // For a user peer the cursor takes both directions: messages from the account
                    // to the peer and messages from the peer to the account. Any other peer takes
                    // every message whose destination is that peer.
                    Where<Message, Integer> where = queryBuilder.where();
                    where
                            .or(
                                    where.and(
                                            where.eq("from_id", session.getAccount().getId()),
                                            where.eq("to_id", peer)
                                    ),
                                    where.and(
                                            where.eq("from_id", peer.getUserId()),
                                            where.eq("to_id", new Peer(Peer.Type.USER, session.getAccount().getId()))
                                    )
                            );
                    PreparedQuery<Message> preparedQuery = queryBuilder.prepare();
                    // ORMCursor is built over the raw Android cursor pulled out of the ORMLite
                    // results, so the cast requires ORMLite's Android results type.
                    Cursor platformCursor = ((AndroidDatabaseResults) messageDAO.iterator(preparedQuery).getRawResults()).getRawCursor();
                    messageORMCursor = new ORMCursor<>(preparedQuery, platformCursor);
                } else {
                    PreparedQuery<Message> preparedQuery = messageDAO.queryBuilder().orderBy("date", true)
                            .where().eq("to_id",peer).prepare();
                    Cursor platformCursor = ((AndroidDatabaseResults) messageDAO.iterator(preparedQuery).getRawResults()).getRawCursor();
                    messageORMCursor = new ORMCursor<>(preparedQuery, platformCursor);
                }
            } catch (SQLException e) {
                // The SQLException is rethrown unchecked, so getCursor and the methods built on it
                // fail with a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }


    private void preload() {
        createORMCursor(false);
        messageORMCursor.preload();
    }

    public ORMCursor<Message> getCursor() {
        if (messageORMCursor == null) {
            createORMCursor(false);
        }
        return this.messageORMCursor;
    }

    public void addNewMessage(Message message) {
        addNewMessages(Collections.singletonList(message));
    }

    /**
     * The unread count continues from the current top message and grows by one for each
     * INPUT_UNREAD message. For example, with 2 unread before and a batch of three holding two
     * INPUT_UNREAD messages, the last message becomes the top with 4 unread. An empty list changes
     * nothing and fires no dialog event.
     */
    public void addNewMessages(List<Message> messages) {
        int unread = 0;
        if (topMessage != null) {
            unread = topMessage.getUnread();
        }
        for (Message message : messages) {
            getCursor().addVirtualElement(message);
            if (message.getState() == Message.State.INPUT_UNREAD) {
                unread++;
            }
            // Fired for every added message, including the outgoing ones the send methods add.
            GlobalEventManager.fire(new Event.OnNewInputMessage(message));
        }
        if (messages.size() > 0) {
            // The last element becomes the top message, so callers pass messages oldest first.
            Message newTopMessage = messages.get(messages.size()-1);
            setTopMessage(newTopMessage, unread);
            onNewMessages();
            subscriber.fire(new Event.OnDialogsDataChanged());
        }
    }

    /**
     * Reads the field without getCursor, so the cursor must already exist. loadMore ensures this,
     * because building its request goes through getCursor.
     */
    public void addOldMessages(List<Message> messages) {
        messageORMCursor.addOldVirtualElements(messages);

        subscriber.fire(new Event.OnDialogsDataChanged());
        GlobalEventManager.fire(new Event.OnMessagesUpdatesEvent(peer, messages.size()));
    }


    private void onNewMessages() {
    }

    public Peer getPeer() {
        return this.peer;
    }

    /**
     * Sorts newest first by reversing the top messages' order (date, then id). Both dialogs must
     * already have a top message.
     */
    @Override
    public int compareTo(Dialog another) {
        return -topMessage.getMessage().compareTo(another.topMessage.getMessage());
    }

    /**
     * The peer comes from the message, not from the dialog. For a chat, the combined top message
     * also carries the chat; in either case it carries the sender looked up by from id.
     */
    public void setTopMessage(Message message, int unread) {
        Peer peer = message.getPeer();
        if (peer.getType() == Peer.Type.CHAT) {
            topMessage = new MessageCombined(message, client.chats.getChat(peer.getChatId()), client.users.getUserAsync(message.getFromId()), unread);
        } else {
            topMessage = new MessageCombined(message, client.users.getUserAsync(message.getFromId()), unread);
        }
    }

    public MessageCombined getTopMessage() {
        return this.topMessage;
    }

    /**
     * Only the in-memory elements are changed, to OUTPUT_READ; rows already in the database keep
     * their state. contains is a linear scan of ids for each message.
     */
    public void markRead(List<Integer> ids) {
        for (Message mess : getCursor().getVirtualElements()) {
            if (ids.contains(mess.getMessageId())) {
                mess.setState(Message.State.OUTPUT_READ);
            }
        }
    }

    public void loadMore() {
        loadMore(50);
    }

    /**
     * Requests up to count messages older than the oldest one in the cursor, then hands the
     * converted ones to addOldMessages. An empty reply fires nothing.
     */
    public void loadMore(int count) {
        TLApicall apicall = TL.makeApicall("messages.getHistory")
                .put("peer", client.users.makeInputPeer(peer))
                .put("offset", 0)
                .put("max_id", getCursor().getObjectAtPosition(0).getMessageId())
                .put("limit", count);
        client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject object) {
                List<TLObject> messages = object.getObject("messages").getListObjects();
                List<TLObject> chats = object.getObject("chats").getListObjects();
                List<TLObject> users = object.getObject("users").getListObjects();
                // Users and chats from the reply are registered before any message is converted.
                for (TLObject user : users) {
                    client.users.processUser(user);
                }
                for (TLObject chat : chats) {
                    client.chats.processChat(chat);
                }
                if (!messages.isEmpty()) {
                    List<Message> mlist = new ArrayList<>(messages.size());
                    for (TLObject m : messages) {
                        // Messages the converter returns null for are dropped from the batch.
                        Message message = client.messages.processMessage(m, false);
                        if (message != null) {
                            mlist.add(message);
                        }
                    }
                    // Sorted oldest first, in the order Message defines, before they reach the
                    // cursor.
                    Collections.sort(mlist);
                    addOldMessages(mlist);
                }
            }
        });
    }

    /**
     * The message is added locally first, so it shows at once as OUTPUT_UNCONFIRMED with the
     * current time in seconds; it is then stored and sent.
     */
    public void sendText(String text) {
        final Message message = new Message();
        message.setType(Message.Type.MESSAGE);
        message.setFromId(session.getAccount().getId());
        message.setToId(peer);
        message.setDate((int) (System.currentTimeMillis() / 1000));
        message.setState(Message.State.OUTPUT_UNCONFIRMED);
        message.setRandomId(Stuff.random.nextLong());
        MessageContent content = new MessageContent();
        content.setMessage(text);
        message.setContent(content);
        addNewMessage(message);
        // Text is the only kind this class creates in the database before sending.
        database.getMessageDAO().create(message);
        // Subscriber.in(this) routes the send result to dispatch, which refreshes listeners on
        // SEND_MESSAGE_SUCCESS.
        client.messages.sendText(message, Subscriber.in(this));
    }

    public void sendLocation(GeoPoint geoPoint) {
        sendMedia(new MessageMedia(geoPoint));
    }

    public void sharePhoto(Photo photo) {
        sendMedia(new MessageMedia(photo));
    }

    public void shareVideo(Video video) {
        sendMedia(new MessageMedia(video));
    }

    /**
     * Shared by location, photo-object and video-object sharing: builds the unconfirmed message
     * around the given media, adds it locally and sends it without a database write.
     */
    private void sendMedia(MessageMedia media) {
        final Message message = new Message();
        message.setFromId(session.getAccount().getId());
        message.setToId(peer);
        message.setDate((int) (System.currentTimeMillis() / 1000));
        message.setState(Message.State.OUTPUT_UNCONFIRMED);
        message.setType(Message.Type.MESSAGE);
        message.setRandomId(Stuff.random.nextLong());
        MessageContent content = new MessageContent();
        content.setMedia(media);
        message.setContent(content);
        addNewMessage(message);
        client.messages.sendMedia(message, Subscriber.in(this));
    }

    /**
     * Only REQUEST, CONTACT and SELF users can be sent as a contact, and any other type is
     * silently ignored. Like a location, and unlike text, this message is never created in the
     * database here.
     */
    public void sendContact(User user) {
        if (user.getType() == User.Type.REQUEST|| user.getType() == User.Type.CONTACT || user.getType() == User.Type.SELF) {
            final Message message = new Message();
            message.setFromId(session.getAccount().getId());
            message.setToId(peer);
            message.setDate((int) (System.currentTimeMillis() / 1000));
            message.setState(Message.State.OUTPUT_UNCONFIRMED);
            message.setType(Message.Type.MESSAGE);
            message.setRandomId(Stuff.random.nextLong());
            MessageContent content = new MessageContent();
            MediaContact contact = new MediaContact(user.getPhone(), user.getFirstName(), user.getLastName(), user.getId());
            MessageMedia media = new MessageMedia(contact);
            content.setMedia(media);
            message.setContent(content);
            addNewMessage(message);
            client.messages.sendMedia(message, Subscriber.in(this));
        }
    }

    /**
     * Resizing, building the message and starting the upload all run inside a Runnable passed to
     * GlobalEventManager.toTP, not in the calling method. The message holds the resized file's
     * path as PHOTO_PENDING until PhotoSender sends it.
     */
    public void sendPhoto(final File file) {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                String newFile = Stuff.resizePhoto(file.getAbsolutePath());

                final Message message = new Message();
                message.setFromId(session.getAccount().getId());
                message.setToId(peer);
                message.setDate((int) (System.currentTimeMillis() / 1000));
                message.setState(Message.State.OUTPUT_UNCONFIRMED);
                message.setType(Message.Type.MESSAGE);
                message.setRandomId(Stuff.random.nextLong());
                MessageMedia media = new MessageMedia(MessageMedia.Type.PHOTO_PENDING, newFile, 0);
                MessageContent content = new MessageContent();
                content.setMedia(media);
                message.setContent(content);
                addNewMessage(message);
                client.files.uploadFile(new File(newFile), Subscriber.inNotWeak(new PhotoSender(message)));
            }
        });

    }

    /**
     * Unlike sendPhoto, this runs on the calling thread and uploads the original file. VideoSender
     * reads the metadata only after the message is already in the cursor, so a metadata failure
     * throws from here with the pending message left in place.
     */
    public void sendVideo(File file) {
        final Message message = new Message();
        message.setFromId(session.getAccount().getId());
        message.setToId(peer);
        message.setDate((int) (System.currentTimeMillis() / 1000));
        message.setState(Message.State.OUTPUT_UNCONFIRMED);
        message.setType(Message.Type.MESSAGE);
        message.setRandomId(Stuff.random.nextLong());
        MessageMedia media = new MessageMedia(MessageMedia.Type.VIDEO_PENDING, file.getAbsolutePath(), 0);
        MessageContent content = new MessageContent();
        content.setMedia(media);
        message.setContent(content);
        addNewMessage(message);
        client.files.uploadFile(file, Subscriber.inNotWeak(new VideoSender(message)));
    }


    /**
     * Follows one photo upload: it forwards progress to the message, sends the photo once the
     * upload yields an input file, and on send success notifies the dialog's subscriber. Other
     * events are ignored.
     */
    private class PhotoSender implements EventDispatcher {
        private final Message message;

        private PhotoSender(Message message) {
            this.message = message;
        }

        @Override
        public void dispatch(Event event) {
            switch (event.getType()) {
                case UPLOAD_PROGRESS:
                    message.fire(event);
                    break;
                case NEW_UPLOADED_FILE:
                    // Passes itself as the subscriber, so the later SEND_MESSAGE_SUCCESS comes
                    // back to this same switch.
                    client.messages.sendPhoto(message, ((Event.OnNewUploadedFile) event).getInputFile(), Subscriber.inNotWeak(this));
                    break;
                case SEND_MESSAGE_SUCCESS:
                    subscriber.fire(new Event.OnDialogsDataChanged());
                    break;
            }
        }
    }

    private class VideoSender implements EventDispatcher {
        private final Message message;
        private final int duration;
        private final int w;
        private final int h;

        /**
         * Reads duration, width and height from the pending file, with the duration in
         * milliseconds as the retriever reports it. parseInt throws when a key is missing, and the
         * constructor then fails.
         */
        private VideoSender(Message message) {
            this.message = message;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(message.getContent().getMedia().getPendingPath());
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } finally {
                // Runs on success and failure alike, so the retriever is always released.
                retriever.release();
            }
        }

        @Override
        public void dispatch(Event event) {
            switch (event.getType()) {
                case UPLOAD_PROGRESS:
                    message.fire(event);
                    break;
                case NEW_UPLOADED_FILE:
                    // Same steps as PhotoSender, but the send also carries the video's duration
                    // and size read at construction.
                    client.messages.sendVideo(message, ((Event.OnNewUploadedFile) event).getInputFile(), duration, w, h, Subscriber.inNotWeak(this));
                    break;
                case SEND_MESSAGE_SUCCESS:
                    subscriber.fire(new Event.OnDialogsDataChanged());
                    break;
            }
        }
    }

    public void removeTempMessage(Message msg) {
        getCursor().removeVirtualElement(msg);
    }

    /**
     * Replaces the cursor with one built from the database. Nothing from the previous cursor, such
     * as its in-memory messages, is copied here.
     */
    public void refresh() {
        createORMCursor(true);
    }

    public void setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public void affect() {
        affect(0);
    }

    /**
     * Does nothing without a top message or when its unread count is 0. Otherwise it marks history
     * read up to the top message's id. Results are applied only when processUpdatePtsSeq accepts
     * the reply's pts and seq.
     */
    public void affect(int offset) {
        if (topMessage == null) {
            return;
        }
        if (topMessage.getUnread() == 0) {
            return;
        }
        logger.debug("affect messages request");
        TLApicall apicall = TL.makeApicall("messages.readHistory")
                .put("peer", client.users.makeInputPeer(peer))
                .put("max_id", topMessage.getMessage().getMessageId())
                .put("offset", offset);
        client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject object) {
                int seq = object.getInt("seq");
                int pts = object.getInt("pts");
                int newOffset = object.getInt("offset");
                if (client.updates.processUpdatePtsSeq(pts, seq)) {
                    // A non-zero offset means the server wants another request from there. For
                    // example, the chain can go offset 0, then 100, then 0, and only the final
                    // zero leads to affectAll. The repeat call passes the guard because unread is
                    // still non-zero at that point.
                    if (newOffset != 0) {
                        logger.debug("affect input offset = {}, requery", newOffset);
                        affect(newOffset);
                    } else {
                        logger.debug("affect all");
                        affectAll();
                    }
                }
            }
        });
    }

    /**
     * Clears the top message's unread count, switches matching database rows from INPUT_UNREAD to
     * INPUT_READ, then does the same for the cursor's in-memory messages.
     */
    private void affectAll() {
        if (topMessage != null) {
            if (topMessage.getMessage().getState() == Message.State.INPUT_UNREAD) {
                topMessage.getMessage().setState(Message.State.INPUT_READ);
            }
            topMessage.setUnread(0);
        }
        int affected = 0;
        try {
            UpdateBuilder<Message, Integer> updateBuilder = database.getMessageDAO().updateBuilder();
            // The two-way user conversation condition, or, as the cursor takes a chat peer, every
            // message whose destination is the chat.
            Where<Message, Integer> where = updateBuilder.where();
            where.and(
                    where.or(
                            where.and(
                                    where.eq("from_id", session.getAccount().getId()),
                                    where.eq("to_id", peer)
                            ),
                            where.and(
                                    where.eq("from_id", peer.getUserId()),
                                    where.eq("to_id", new Peer(Peer.Type.USER, session.getAccount().getId()))
                            ),
                            where.eq("to_id", peer)
                    ),
                    where.eq("state", Message.State.INPUT_UNREAD));
            updateBuilder.updateColumnValue("state", Message.State.INPUT_READ);
            // update returns the number of rows changed, and it is added to the in-memory changes
            // counted below.
            affected += updateBuilder.update();
        } catch (SQLException e) {
            logger.error("affect messages error", e);
        }

        List<Message> vmsgs = messageORMCursor.getVirtualElements();
        for (Message m : vmsgs) {
            if (m.getState() == Message.State.INPUT_UNREAD) {
                m.setState(Message.State.INPUT_READ);
                ++affected;
            }
        }
        logger.debug("affected {} local messages", affected);
        // Listeners are told only when at least one row or in-memory message changed state.
        if (affected != 0) {
            subscriber.fire(new Event.OnDialogsDataChanged());
        }
    }

    /**
     * Receives the results of sendText and sendMedia, which subscribe the dialog itself.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case SEND_MESSAGE_SUCCESS:
                subscriber.fire(new Event.OnDialogsDataChanged());
                break;
        }
    }
}
