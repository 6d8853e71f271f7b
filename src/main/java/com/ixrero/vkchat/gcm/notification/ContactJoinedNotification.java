/*
 * Builds a notification for a contact-join push: the contact name comes from loc_args and the user
 * id from the custom JSON's contact_id, and a USER peer stored under "PEER" lets
 * UserProfileViewActivity open that profile.
 */
package com.ixrero.vkchat.gcm.notification;

import android.os.Bundle;

import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.activity.UserProfileViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactJoinedNotification extends Notification {
    private static Logger logger = LoggerFactory.getLogger(GeneralDialogNotification.class);


    @Override
    public void setData(Bundle incomingData) {
        super.setData(incomingData);
        //parse data
        String locArgsJsonString = incomingData.getString("loc_args");
        String customJsonString = incomingData.getString("custom");
        String notificationText = incomingData.getString("message");
        Bundle bundle = new Bundle();
        try {


            String contactName = (String) new JSONArray(locArgsJsonString).get(0);
            int contactId = Integer.parseInt(new JSONObject(customJsonString).getString("contact_id"));
            Peer peer = new Peer(Peer.Type.USER, contactId);

            // Serialize to bundle to launch the UserProfileViewActivity
            bundle.putSerializable("PEER", peer);
            setTitle("Contact joined!");
            // The subtitle is the push's own message text, not something built from loc_args.
            setSubtitle(notificationText);
        } catch (JSONException e) {
            logger.error("Can't create notification", e);

        }
        // These run after the catch, so a malformed payload still yields a notification targeting
        // the profile activity, with an extras bundle that may lack "PEER".
        setIntentClass(UserProfileViewActivity.class);
        setExtras(bundle);
    }
}
