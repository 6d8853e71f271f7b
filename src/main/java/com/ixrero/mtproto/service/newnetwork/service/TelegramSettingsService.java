/*
 * Manages account-level settings over TL api calls: per-peer notification settings, GCM push
 * registration, avatar upload, invite text, profile names and wallpapers. Most methods submit a
 * request and report the outcome later as an event on the caller's Subscriber;
 * pushNotificationsUnregister and getInviteText instead block the calling thread on the call's
 * result. The push token is shared through the session: registration stores it only after the
 * server accepts it, and unregistration reads it back. Avatar changes take two steps, a file
 * upload followed by the profile photo call, joined by the AvatarEditor dispatcher.
 */
package com.ixrero.mtproto.service.newnetwork.service;

import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.OnSuccessListener;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramSession;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.schema.TL;
import com.ixrero.mtproto.service.newnetwork.schema.TLApicall;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;
import com.ixrero.mtproto.vk.DatabaseHelper;
import com.ixrero.mtproto.vk.objects.InputFile;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.User;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramSettingsService {

    private static final Logger logger = LoggerFactory.getLogger(TelegramSettingsService.class);
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Sent to the server as its decimal string in the registerDevice call.
     */
    private static final int APP_VERSION = 1;
    private final TelegramClient client;
    private final TelegramSession session;
    private final DatabaseHelper database;

    public TelegramSettingsService(TelegramClient client, TelegramSession session, DatabaseHelper database) {
        this.client = client;
        this.session = session;
        this.database = database;
    }


    /**
     * A null result is reported as TIMEOUT; on success the three settings fields are read from the
     * reply, and any other outcome is passed on as its Result.
     */
    public void getNotifySettings(InputNotifyPeer peer, final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("account.getNotifySettings")
                .put("peer", client.users.makeInputNotifyPeer(peer));
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if(result == null) {
                    subscriber.fire(new Event.OnGetNotifySettingsResponse(Result.TIMEOUT));
                } else if(result.getResult() == Result.SUCCESS) {
                    int muteUntil = result.getObject().getInt("mute_until");
                    String sound = result.getObject().getString("sound");
                    // show_previews comes back as a TL bool object and is unwrapped with
                    // getBoolean.
                    boolean showPreviews = result.getObject().getObject("show_previews").getBoolean();
                    subscriber.fire(new Event.OnGetNotifySettingsResponse(muteUntil, sound, showPreviews));
                } else {
                    subscriber.fire(new Event.OnGetNotifySettingsResponse(result.getResult()));
                }
            }
        });
    }

    /**
     * Sets muting, sound and previews for one peer, always for all events. A null result gives
     * TIMEOUT, an EXCEPTION outcome is also logged with its cause, and the subscriber receives the
     * Result in every case.
     */
    public void updateNotifySettings(InputNotifyPeer peer, int muteUntil, String sound, boolean showPreviews, final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("account.updateNotifySettings")
                .put("peer", client.users.makeInputNotifyPeer(peer))
                .put("settings", TL.makeObject("inputPeerNotifySettings")
                        .put("mute_until", muteUntil)
                        .put("sound", sound)
                        .put("show_previews", showPreviews ? TL.makeObject("boolTrue") : TL.makeObject("boolFalse"))
                        .put("events", TL.makeObject("inputPeerNotifyEventsAll")));
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if(result == null) {
                    logger.error("update notify settings timeout");
                    subscriber.fire(new Event.OnUpdateNotifySettingsResponse(Result.TIMEOUT));
                } else {
                    if(result.getResult() == Result.EXCEPTION)
                        logger.error("exception update notify settings", result.getException());
                    subscriber.fire(new Event.OnUpdateNotifySettingsResponse(result.getResult()));
                }
            }
        });
    }

    /**
     * Takes no peer; the subscriber receives TIMEOUT on a null result and the call's Result
     * otherwise.
     */
    public void resetNotifySettings(final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("account.resetNotifySettings");
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if(result == null)
                    subscriber.fire(new Event.OnResetNotifySettingsResponse(Result.TIMEOUT));
                else
                    subscriber.fire(new Event.OnResetNotifySettingsResponse(result.getResult()));
            }
        });
    }


    /**
     * Runs on the thread pool because GoogleCloudMessaging.register blocks on the network. On an
     * IOException the id stays null and no request is sent, so the session token is left as it
     * was.
     */
    public void pushNotificationsRegister() {
        GlobalEventManager.toTP(new Runnable() {
            @Override
            public void run() {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(TelegramApplication.getApplication().getApplicationContext());
                String regid = null;
                try {
                    regid = gcm.register(SENDER_ID);
                } catch(IOException e) {
                    logger.error("GCM error", e);
                }
                if(regid != null) {
                    final String token = regid;
                    TLApicall apicall = TL.makeApicall("account.registerDevice")
                            .put("token_type", 2)
                            .put("token", token)
                            .put("device_model", Build.MODEL)
                            .put("system_version", Build.VERSION.RELEASE)
                            .put("app_version", Integer.toString(APP_VERSION))
                            .put("app_sandbox", TL.makeObject("boolFalse"));
                    client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                        @Override
                        public void onDone(RPCResult result) {
                            // A failed registration is only logged; the token is not stored in the
                            // session.
                            if(result.getResult() != Result.SUCCESS) {
                                logger.error("GCM registration error: {}", result);
                            } else {
                                // Only a successful registration has a status to read, and only
                                // then is the token kept in the session.
                                logger.debug("GMS Registration status: {}", result.getObject().getBoolean());
                                session.setToken(token);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Blocks the calling thread on get() with no timeout. Without a stored token no request is
     * made and a locally built RPCResult is returned; an exception from the call is wrapped into
     * the returned RPCResult instead of being thrown.
     */
    public RPCResult pushNotificationsUnregister() {
        RPCResult result;
        String token = session.getToken();
        if(token == null) {
            logger.debug("unregister push notifications: token not found");
            result = new RPCResult(666, "gcm token not found");
        } else {
            TLApicall apicall = TL.makeApicall("account.unregisterDevice")
                    .put("token_type", 2)
                    .put("token", session.getToken());
            try {
                result = client.submit(apicall).get();
            } catch(Exception e) {
                logger.error("unregister push notification exception", e);
                result = new RPCResult(e);
            }
        }
        return result;
    }


    /**
     * Uploads the file first; the AvatarEditor given as subscriber receives the upload's events
     * and makes the profile photo call once the file is ready.
     */
    public void editAvatar(File file, Subscriber subscriber) {
        client.files.uploadFile(file, Subscriber.inNotWeak(new AvatarEditor(subscriber)));
    }

    /**
     * Waits at most 7 seconds. Returns the message text on success; an error result is logged and
     * gives null, and any exception, the timeout included, gives null without logging.
     */
    public String getInviteText(String lang) {
        String inviteText = null;
        TLApicall apicall = TL.makeApicall("help.getInviteText")
                .put("lang_code", lang);

        try {
            RPCResult rpcResult = client.submit(apicall).get(7, TimeUnit.SECONDS);
            if(rpcResult.getResult() != Result.SUCCESS)
                logger.error("get invite text error: {}", rpcResult);
            else
                inviteText = rpcResult.getObject().getString("message");
        } catch(Exception e) {

        }
        return inviteText;
    }

    /**
     * On success the returned user goes through client.users.processUser and the processed User is
     * sent with SUCCESS; otherwise only the Result is sent.
     */
    public void updateProfile(String firstName, String lastName, final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("account.updateProfile")
                .put("first_name", firstName)
                .put("last_name", lastName);
        client.submit(apicall).setOnDoneListener(new OnDoneListener() {
            @Override
            public void onDone(RPCResult result) {
                if(result.getResult() == Result.SUCCESS) {
                    User user = client.users.processUser(result.getObject());
                    subscriber.fire(new Event.OnUpdateProfileResponse(user, Result.SUCCESS));
                } else
                    subscriber.fire(new Event.OnUpdateProfileResponse(result.getResult()));
            }
        });
    }


    /**
     * Only a success listener is set, so a failed call sends no event to the subscriber. The reply
     * is converted by TLService.makeWallpapers.
     */
    public void getWallpapers(final Subscriber subscriber) {
        TLApicall apicall = TL.makeApicall("account.getWallPapers");
        client.submit(apicall).setOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(TLObject result) {
                subscriber.fire(new Event.OnWallpapersList(TLService.makeWallpapers(result)));
            }
        });
    }



    /**
     * Joins the upload to the profile photo call: it handles only NEW_UPLOADED_FILE and ignores
     * every other event type.
     */
    private class AvatarEditor implements EventDispatcher {
        private final Subscriber subscriber;

        private AvatarEditor(Subscriber subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public void dispatch(Event event) {
            switch(event.getType()) {
                case NEW_UPLOADED_FILE:
                    onNewUploadedFile((Event.OnNewUploadedFile) event);
                    break;
            }
        }

        private void onNewUploadedFile(Event.OnNewUploadedFile event) {
            InputFile inputFile = event.getInputFile();
            // A null file means the upload gave nothing to send; ERROR is reported and no request
            // is made.
            if(inputFile == null) {
                subscriber.fire(new Event.OnUploadProfilePhotoResponse(Result.ERROR));
            } else {
                // References the uploaded parts by id, count, name and md5 checksum, with an empty
                // geo point and automatic crop.
                TLApicall apicall = TL.makeApicall("photos.uploadProfilePhoto")
                        .put("file", TL.makeObject("inputFile")
                                .put("id", inputFile.getId())
                                .put("parts", inputFile.getParts())
                                .put("name", inputFile.getName())
                                .put("md5_checksum", inputFile.getChecksum()))
                        .put("caption", "some caption")
                        .put("geo_point", TL.makeObject("inputGeoPointEmpty"))
                        .put("crop", TL.makeObject("inputPhotoCropAuto"));
                client.submit(apicall).setOnDoneListener(new OnDoneListener() {
                    @Override
                    public void onDone(RPCResult result) {
                        if(result.getResult() == Result.SUCCESS) {
                            // On success each user object in the reply's users list is passed to
                            // processUser before the subscriber is told; the event carries the
                            // Result on both paths.
                            List<TLObject> users = result.getObject().getObject("users").getListObjects();
                            for(TLObject user : users)
                                client.users.processUser(user);
                        }
                        subscriber.fire(new Event.OnUploadProfilePhotoResponse(result.getResult()));
                    }
                });
            }
        }
    }


}
