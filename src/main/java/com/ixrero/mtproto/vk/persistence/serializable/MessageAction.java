/*
 * Holds one action on a group chat as a type plus an optional title, user list, photo and user id,
 * all filled through setters after the empty constructor.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable service-message action: what happened to a group chat.
 */
public class MessageAction implements Serializable {

    /**
     * Java serialization writes enum constants by name, so renaming one breaks reading previously
     * serialized instances, while reordering does not.
     */
    public enum Type {
        CREATE, EDIT_TITLE, EDIT_PHOTO, DELETE_PHOTO, ADD_USER, DELETE_USER
    }

    private Type type;
    private String title;
    private ArrayList<Integer> users;
    private Photo photo;
    private int userId;

    public MessageAction() {
    }

    public Type getType() {
        return type;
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

    public void setUsers(ArrayList<Integer> users) {
        this.users = users;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
