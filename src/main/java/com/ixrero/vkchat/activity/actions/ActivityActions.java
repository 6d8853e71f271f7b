/*
 * Collects fixed values shared across the app: two action strings and a set of distinct int codes.
 * Related codes share a block of ten, such as 110 and 111 or 140 to 143, so a new code should take
 * a value no other constant uses.
 */
package com.ixrero.vkchat.activity.actions;

/**
 * Contains action values for runtime view processing
 */
public class ActivityActions {

    public final static String AUTHENTICATE_ACTION = "com.ixrero.vkchat.actions.authenticate";
    public final static String SHOW_DIALOG_ACTION = "com.ixrero.vkchat.actions.show";

    public static final int PICK_IMAGE = 110;
    public static final int CROP_IMAGE = 111;
    public static final int PICK_PHOTO = 120;
    public static final int PICK_VIDEO = 130;
    public static final int PICK_LOCATION = 140;
    public static final int PICK_USER = 141;
    public static final int ADD_USER = 142;
    public static final int PICK_PEER_SHARE_CONTACT = 143;
    public static final int FORWARD_MESSAGE = 150;
    public static final int DELETE_MESSAGE = 151;
    public static final int SELECT_DIALOG = 160;
    public static final int CHANGE_NAME = 170;


}
