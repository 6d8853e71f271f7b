/*
 * Holds a contact to import; the constructor replaces a null phone or name with an empty string,
 * so these fields start non-null.
 */
package com.ixrero.mtproto.enums;

public class InputPhoneContact {
    public long externalId;
    public String phone;
    public String firstName;
    public String lastName;

    public InputPhoneContact(long externalId, String phone, String firstName, String lastName) {
        this.externalId = externalId;
        this.phone = phone != null ? phone : "";
        this.firstName = firstName != null ? firstName : "";
        this.lastName = lastName != null ? lastName : "";
    }
}
