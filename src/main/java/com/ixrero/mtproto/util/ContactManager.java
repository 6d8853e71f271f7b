/*
 * Reads the device address book through the content resolver and turns each contact that has a
 * mobile number into an InputPhoneContact. For each contact row it queries that contact's phone
 * rows and keeps a mobile number, which it reduces to digits and '+'. It then queries the
 * structured-name row for first and last names. Contacts without a mobile number are left out, and
 * the list follows the order of the contacts cursor.
 */
package com.ixrero.mtproto.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixrero.mtproto.enums.InputPhoneContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ContactManager {
    public static List<InputPhoneContact> getInputContacts(Context context) {
        List<InputPhoneContact> inputPhoneContacts = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        Random random = new Random();
        while (cur.moveToNext()) {
            int nameFiledColumnIndex = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            cur.getString(nameFiledColumnIndex);
            // The reads below use fixed indexes into this projection: 0 is the phone row _ID, 2
            // the number and 3 the type, so reordering it changes what is read.
            final String[] PHONES_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.Data.DATA3,
            };
            String id = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts._ID));
            // Selects only the phone rows that belong to the current contact's _ID.
            Cursor pCur = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PHONES_PROJECTION,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                    null, null);
            int phoneId = 0;
            String phone = null;
            String name = "";
            String lastName = "";
            // If a contact has several mobile numbers, the last one the cursor returns wins;
            // phoneId ends as the _ID of the last phone row read, whatever its type.
            while (pCur.moveToNext()) {
                phoneId = pCur.getInt(0);
                int phoneType = pCur.getInt(3);
                String phoneNumber = pCur.getString(2);
                // only mobile numbers are taken
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    phone = phoneNumber;
                }
            }
            pCur.close();
            if (phone != null) {
                StringBuilder res = new StringBuilder();
                // Keeps only digits and '+', so "+1 (555) 010-2000" becomes "+15550102000".
                for (int i = 0; i < phone.length(); ++i) {
                    if (Character.isDigit(phone.charAt(i)) || phone.charAt(i) == '+')
                        res.append(phone.charAt(i));
                }
                phone = res.toString();

                String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
                String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
                Cursor contacts = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
                // Given name comes from DATA2 and family name from DATA3 of the structured-name
                // row; with several such rows the last wins, and with none both stay empty.
                while (contacts.moveToNext()) {
                    name = contacts.getString(contacts.getColumnIndex(ContactsContract.Data.DATA2));
                    lastName = contacts.getString(contacts.getColumnIndex(ContactsContract.Data.DATA3));
                }
                contacts.close();
                if (name == null)
                    name = "";
                if (lastName == null)
                    lastName = "";
                inputPhoneContacts.add(new InputPhoneContact(phoneId, phone, name, lastName));
            }
        }
        cur.close();
        return inputPhoneContacts;
    }
}
