/*
 * One row of the message table: database, client and server ids, sender, target peer, delivery
 * state, date, kind and serialized content. Direction is not a separate column; it is encoded in
 * the State constants, and isOut and getPeer derive the direction and the conversation from it.
 * compareTo gives chronological order. A Subscriber kept only in memory receives the events passed
 * to fire.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.vk.persistence.persister.PeerPersister;
import com.ixrero.mtproto.vk.persistence.serializable.MessageContent;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;

import java.io.Serializable;

@DatabaseTable(tableName = "message")
public class Message implements Serializable, Comparable<Message> {

    /**
     * Stored by ordinal through ENUM_INTEGER, so rows already saved change meaning if constants
     * are reordered; add new ones at the end.
     */
    public enum State {
        INPUT_UNREAD,
        INPUT_READ,

        INPUT_DELETED,

        OUTPUT_UNCONFIRMED,
        OUTPUT_UNREAD,
        OUTPUT_READ,
        OUTPUT_ERROR,
        OUTPUT_DELETED
    }

    /**
     * Also stored by ordinal, so the same rule on constant order applies here.
     */
    public enum Type {
        EMPTY,
        MESSAGE,
        FORWARDED,
        SERVICE,
        DATE_SEPARATOR // Технический тип для вывода разделителей времени
    }

    @DatabaseField(generatedId = true)
    private Integer _id; // Unique identifier from DB

    @DatabaseField(columnName = "random_id")
    private Long randomId; // Client-generated random id

    /**
     * Unique in the table, while any number of rows may still hold null here before server
     * confirmation.
     */
    @DatabaseField(canBeNull = true, columnName = "message_id", unique = true)
    private Integer messageId; // Server-generated message id, may be null if there was no confirmation from server

    @DatabaseField(columnName = "from_id")
    private int fromId;

    /**
     * Written as text through PeerPersister in the form Peer.toString gives, for example CHAT:17.
     */
    @DatabaseField(columnName = "to_id", persisterClass = PeerPersister.class)
    private Peer toId; // It may be CHAT_PEER too!


    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private State state;

    @DatabaseField(columnName = "state_change_time")
    private int stateChangeTime; // Recorded each time when state is changing

    @DatabaseField
    private int date;


    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type type;

    /**
     * Saved as Java-serialized bytes, so changing MessageContent's serialized form affects reading
     * rows that are already stored.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private MessageContent content;


    /**
     * Not mapped by ORMLite, so a message reloaded from the database has no subscriber until
     * subscribe is called again.
     */
    private Subscriber subscriber;

    /**
     * Orders by date in seconds, then by the server's id, which grows with time; a message that
     * has no id yet counts as the newest of its second.
     */
    @Override
    public int compareTo(Message message) {
        // Example: two messages at date 1000 with messageId 5 and null compare as 5 against
        // Integer.MAX_VALUE, so the unconfirmed one sorts last.
        int result = ((Integer) date).compareTo(message.date);
        return result != 0 ? result : ((Integer) (messageId == null ? Integer.MAX_VALUE : messageId))
                .compareTo(message.messageId == null ? Integer.MAX_VALUE : message.messageId);
    }

    public Message() {
    }

    public Integer getDBId() {
        return _id;
    }

    public Long getRandomId() {
        return randomId;
    }

    public void setRandomId(Long randomId) {
        this.randomId = randomId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Integer getMessageId() {
        return messageId;
    }

    /**
     * Takes a primitive, so this setter can assign a server id but cannot clear it back to null.
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public Peer getToId() {
        return toId;
    }

    public void setToId(Peer toId) {
        this.toId = toId;
    }

    /**
     * Any state outside the three INPUT_ constants counts as outgoing, including OUTPUT_ERROR and
     * a state that was never set (null).
     */
    public boolean isOut() {
        return state != State.INPUT_UNREAD &&
                state != State.INPUT_READ &&
                state != State.INPUT_DELETED;
    }


    public State getState() {
        return state;
    }


    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public void setState(State state) {
        // Stamped in whole Unix seconds, the same unit as date, before the new state is stored.
        this.stateChangeTime = (int) (System.currentTimeMillis() / 1000L);
        this.state = state;
    }

    /**
     * Resolves the conversation: outgoing messages and incoming chat messages use toId; an
     * incoming private message is filed under its sender, so fromId 42 gives a new USER:42 peer.
     */
    public Peer getPeer() {
        return isOut() ? toId :
                toId.getType() == Peer.Type.CHAT ? toId :
                        new Peer(Peer.Type.USER, fromId);
    }

    public void fire(Event event) {
        if (subscriber != null) {
            subscriber.fire(event);
        }
    }

    public void subscribe(Subscriber subscriber) {
        this.subscriber = subscriber;
    }
}
