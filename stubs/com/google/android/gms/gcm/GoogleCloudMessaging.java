/*
 * A plain stand-in for Google Play services' GoogleCloudMessaging, since no registry here serves
 * it. It holds only the members the program calls; nothing is sent anywhere and no push ever
 * arrives through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * A registration id made from the sender ids and the package name, the same for the same
     * arguments.
     */
    public String register(String... senderIds) throws IOException {
        // Unlike Play services, no server is asked and no IOException is thrown; the id is built
        // locally.
        StringBuilder id = new StringBuilder("stand-in-");
        for (int i = 0; i < senderIds.length; i++) {
            if (i > 0) {
                id.append(',');
            }
            id.append(senderIds[i]);
        }
        return id.append('-').append(packageName).toString();
    }

    /**
     * The "message_type" extra of a received push; an ordinary message has none and reads "gcm".
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
