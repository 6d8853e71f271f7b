/*
 * Holds the string constants shared by the contact sync code: the account and auth token type
 * strings, and the MIME type and data column that mark a profile row.
 */
package com.ixrero.vkchat.contacts;

public class AccountParams {
    public static final String AUTHTOKEN_TYPE  = "com.ixrero.vkchat";
    public static final String ACCOUNT_TYPE = "com.ixrero.vkchat";
    public static final String AUTHTOKEN_VALUE_OK = "com.ixrero.vkchat.authtoken.ok";
    public static final String AUTHTOKEN_VALUE_FAIL = "com.ixrero.vkchat.authtoken.fail";
    /**
     * The columns we need to retrieve in sync
     */
    public class Columns {
        public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.com.ixrero.vkchat.profile";
        public static final String DATA_USERID = "data1";
    }
}
