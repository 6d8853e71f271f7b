/*
 * Maps one row of the user table through ORMLite: rows read back are built through the no-arg
 * constructor and filled field by field, and the setters fill a row before it is written. The id
 * comes from the caller, so writing a user with a known id hits that same row.
 */
package com.ixrero.mtproto.vk.persistence;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixrero.mtproto.vk.persistence.serializable.UserProfilePhoto;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;

import java.io.Serializable;

/**
 * Stored user row, keyed by the server's user id.
 */
@DatabaseTable(tableName = "user")
public class User implements Serializable {

    /**
     * Relationship to the current account, in the order of enums.UserType; stored by ordinal.
     */
    public enum Type {
        EMPTY,
        SELF,
        CONTACT,
        REQUEST,
        FOREIGN,
        DELETED
    }

    @DatabaseField(id = true)
    private int id;

    /**
     * Because the ordinal is stored, a constant added anywhere but after DELETED, or any
     * reordering, would make existing rows read back as a different type.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private Type type;

    @DatabaseField(columnName = "first_name")
    private String firstName;

    @DatabaseField(columnName = "last_name")
    private String lastName;

    @DatabaseField
    private String phone;

    @DatabaseField(columnName = "access_hash")
    private long accessHash;

    /**
     * Photo and status are both stored as serialized Java objects, so their serialized forms must
     * stay readable for rows written earlier.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private UserProfilePhoto photo;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private UserStatus status;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(long accessHash) {
        this.accessHash = accessHash;
    }

    public UserProfilePhoto getPhoto() {
        return photo;
    }

    public void setPhoto(UserProfilePhoto photo) {
        this.photo = photo;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }
}
