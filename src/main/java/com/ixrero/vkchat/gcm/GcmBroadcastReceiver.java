/*
 * Turns each incoming GCM broadcast into a status-bar notification. onReceive keeps the context in
 * ctx and passes the intent extras through sendNotification to doSendNotification. That method
 * asks NotificationFactory for a typed Notification and drops UnknownNotification results.
 * Otherwise it builds a notification whose tap opens the typed notification's activity with its
 * extras. Sound, mute flag and ticker text are read straight from the bundle, so ctx must be set
 * before doSendNotification runs.
 */
package com.ixrero.vkchat.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.gcm.notification.Notification;
import com.ixrero.vkchat.gcm.notification.UnknownNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    public static final int NOTIFICATION_ID = 12144521;
    private static final Logger logger = LoggerFactory.getLogger(GcmBroadcastReceiver.class);

    private NotificationManager mNotificationManager;
    private NotificationFactory notificationFactory;
    Context ctx;
    
    {
        // Each receiver instance builds its own factory; the factory's key-to-class table is
        // static and shared.
        notificationFactory = new NotificationFactory();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        logger.debug("Incoming GCM message: type={}", intent.getExtras().getString("message"));
        
        // All three branches make the same call, so send errors and deletions also reach the
        // factory, which decides by collapse_key alone.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            sendNotification(intent.getExtras());
            
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            sendNotification(intent.getExtras());
            
        } else {
            sendNotification(intent.getExtras());
        }
        
        setResultCode(Activity.RESULT_OK);
    }

    // Put the notification in the status bar
    private void sendNotification(Bundle bundle) {
        logger.debug("Notifying with GCM message: {}", bundle.toString());
        doSendNotification(bundle);
    }
    
    private void doSendNotification(Bundle bundle) {
        Notification notification = notificationFactory.createNotification(bundle);

        logger.info("notification received: {}", bundle); 
        // A missing or unmapped collapse_key produces no notification at all.
        if (notification instanceof UnknownNotification) return;

        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        
        //open activity on click
        Intent notificationIntent = new Intent(ctx, notification.getIntentClass());
        notificationIntent.putExtras(notification.getExtras());
        // With SINGLE_TOP, an activity of that class already on top receives the intent instead of
        // a new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means the pending intents share one slot, and
        // the latest notification's extras replace earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(ctx);
    	try {
    	    String sound = bundle.getString("sound");
    	    // Anything other than "true" (ignoring case), including a missing value, parses as
    	    // false, which leaves the sound on.
    	    boolean mute = Boolean.parseBoolean(bundle.getString("mute"));

            if (!mute) {
                // "default" picks the system notification sound, an empty string gives no sound,
                // and any other value is parsed as a sound URI.
                if ("default".equals(sound)) {
                    Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(defaultRingtone);

                } else if (!"".equals(sound)) {
                    Uri incomingUri = Uri.parse(sound);
                    mBuilder.setSound(incomingUri);
                }
    	    }
	    	
    	} catch (Exception e) {
    		logger.info("Unknown notification sound " + bundle.getString("sound"));
    	}

        // The light blinks 1000 ms on and 3000 ms off, and auto-cancel removes the notification
        // when it is tapped.
        mBuilder.setSmallIcon(R.drawable.ic_stat_ab_logo)
                .setLights(255, 1000, 3000)
                .setAutoCancel(true)
                .setTicker(bundle.getString("message"))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getSubtitle())
                .setContentIntent(contentIntent);
        
        if (notification.getLargeIcon() != null)
            mBuilder.setLargeIcon(notification.getLargeIcon());

        android.app.Notification myNotification = mBuilder.build();

        // do not repeat the sound until the notification is handled
        myNotification.flags &= ~android.app.Notification.FLAG_INSISTENT;

        // Every post uses id 0, so each new notification replaces the one shown before it.
        mNotificationManager.notify(0, myNotification);
    }
}
