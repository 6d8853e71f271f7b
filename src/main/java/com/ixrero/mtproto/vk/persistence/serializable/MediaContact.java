/*
 * Holds a shared contact whose identity, for equals and hashCode, rests on the user id and phone
 * number only; the names are carried but never compared.
 */
package com.ixrero.mtproto.vk.persistence.serializable;

import java.io.Serializable;

/**
 * Serializable shared contact: a phone number, a name and, if registered, a user id.
 */
public class MediaContact implements Serializable {

    private String phoneNumber;
    private String firstName;
    private String lastName;
    private int userId;

    public MediaContact() {
    }

    public MediaContact(String phoneNumber, String firstName, String lastName, int userId) {
        this.phoneNumber = phoneNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.userId = userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaContact that = (MediaContact) o;
        // String.valueOf lets a null phone be compared without a null check, so two contacts
        // without a number and with the same user id are equal; for example, two entries with user
        // id 5 and a null phone but different names match.
        return userId == that.userId && String.valueOf(phoneNumber).equals(String.valueOf(that.phoneNumber));
    }

    @Override
    public int hashCode() {
        // A null number adds nothing to the hash.
        return 31 * userId + (phoneNumber != null ? phoneNumber.hashCode() : 0);
    }
}
