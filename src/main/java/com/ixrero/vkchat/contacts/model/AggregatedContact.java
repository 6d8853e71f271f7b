package com.ixrero.vkchat.contacts.model;

/**
 * A device contact as the contacts screens and the sync see it. A user id of 0 means the contact
 * is not a chat user.
 */
public class AggregatedContact {
    private int userId;
    private int contactId;
    /**
     * Kept apart from contactId because the contacts provider groups several raw contacts under
     * one aggregate contact.
     */
    private int rawContactId;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    /**
     * A char, so it holds one UTF-16 unit and cannot hold a letter outside the Basic Multilingual
     * Plane.
     */
    private char sortLetter;

    public AggregatedContact(int userId, int contactId) {
        this.userId = userId;
        this.contactId = contactId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(int rawContactId) {
        this.rawContactId = rawContactId;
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public char getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(char sortLetter) {
        this.sortLetter = sortLetter;
    }
}
