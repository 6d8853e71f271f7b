/*
 * Maps one row of the chat table through ORMLite, which builds instances with the no-arg
 * constructor and fills the annotated fields; the setters fill a row before it is written.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixrero.mtproto.vk.persistence.serializable.ChatPhoto;

import java.io.Serializable;

/**
 * Stored group chat row, keyed by the server's chat id.
 */
@DatabaseTable(tableName = "chat")
public class Chat implements Serializable {

    public enum Type {
        EMPTY
    }

    /**
     * The id is supplied by the caller rather than generated, so writing a chat with an existing
     * id targets that same row.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * Stored as the constant's ordinal, so adding constants before EMPTY or reordering them would
     * change how existing rows read back.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type type;

    @DatabaseField
    private String title;

    /**
     * Written as serialized Java bytes, so a change to ChatPhoto's serialized form can make older
     * rows unreadable.
     */
    @DatabaseField(columnName = "chat_photo", dataType = DataType.SERIALIZABLE)
    private ChatPhoto chatPhoto;

    @DatabaseField(columnName = "participants_count")
    private int participantsCount;

    @DatabaseField
    private int date;

    @DatabaseField
    private boolean left;

    @DatabaseField
    private int version;

    public Chat() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ChatPhoto getChatPhoto() {
        return chatPhoto;
    }

    public void setChatPhoto(ChatPhoto chatPhoto) {
        this.chatPhoto = chatPhoto;
    }

    public int getParticipantsCount() {
        return participantsCount;
    }

    public void setParticipantsCount(int participantsCount) {
        this.participantsCount = participantsCount;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
