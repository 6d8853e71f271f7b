/*
 * Shows a per-user settings screen with a phone entry that opens a dialog, a media-in-chat entry
 * that opens a media grid, and a notification checkbox and ringtone picker backed by the server's
 * notify settings for the peer. onCreate inflates the preferences, wires the listeners, fills the
 * phone title from the cached user, locks the notification controls and requests the current
 * settings. The reply comes back through dispatch. Each later change sends one update carrying
 * mute, sound and the stored preview flag together. The sound value is kept in default shared
 * preferences under the user_sound key: the get reply writes it and a checkbox change reads it
 * back.
 */
package com.ixrero.vkchat.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.DialogActivity;
import com.ixrero.vkchat.activity.MediaGridActivity;
import com.ixrero.vkchat.widget.preference.PhonePreference;
import com.ixrero.vkchat.widget.preference.TelegramRingtonePreference;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-user settings screen. setPeer must be called before onCreate, because onCreate reads the
 * peer at once; a restored fragment reads it from its saved state. The notification controls stay locked whenever a server round trip is pending.
 */
public class UserProfileSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, PhonePreference.OnPhoneClickListener, EventDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(UserProfileSettingsFragment.class);

    /**
     * Sent as the "PEER" extra to both activities this screen launches, and wrapped in an
     * InputNotifyPeer for every settings request.
     */
    private Peer peer;
    private PhonePreference phoneNumber;
    private CheckBoxPreference messageNotification;
    private TelegramRingtonePreference ringtonePreference;
    /**
     * Fetched once, when the fragment is constructed, and used for the user lookup and all
     * notify-settings calls.
     */
    private TelegramClient telegramClient = TelegramInstance.getClient();
    
    
    public static class Prefs {
        public static final int USER_PHONE_NUMBER = 2131427651;
        public static final int NOTIFICATION = 2131427652;
        public static final int SOUND = 2131427653;
        public static final int MEDIA_IN_CHAT = 2131427654;
    }

    
    /**
     * Routes only the two notify-settings replies to their handlers; any other event type falls
     * through and is ignored.
     */
    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case GET_NOTIFY_SETTINGS_RESPONSE:
                onGetNotifySettingsResponse((Event.OnGetNotifySettingsResponse) event);
                break;

            case UPDATE_NOTIFY_SETTINGS_RESPONSE:
                onUpdateNotifySettingsResponse((Event.OnUpdateNotifySettingsResponse) event);
                break;
        }
    }
    
	@Override
	public void onPhoneClick() {
		// Placing DialogActivity's declared parent activities beneath the dialog means Back from
		// the dialog goes to those parents rather than to this screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
		stackBuilder.addParentStack(DialogActivity.class);
		Intent intent = new Intent(getActivity(), DialogActivity.class);
		intent.putExtra("PEER", peer);
		stackBuilder.addNextIntent(intent);
		stackBuilder.startActivities();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored with its screen takes back the peer it was given.
        if (savedInstanceState != null) {
            peer = (Peer) savedInstanceState.getSerializable("PEER");
        }
        addPreferencesFromResource(R.xml.user_info_preferences);

        // Each lookup below expects its id in user_info_preferences; if one is absent, the
        // listener call on the next line fails.
        phoneNumber = (PhonePreference) findPreference(R.id.user_phone_number);
        phoneNumber.setOnPhoneClickListener(this);
        messageNotification = (CheckBoxPreference) findPreference(R.id.user_notification);
        messageNotification.setOnPreferenceChangeListener(this);
        ringtonePreference = (TelegramRingtonePreference) findPreference(R.id.user_sound);
        ringtonePreference.setOnPreferenceChangeListener(this);

        Preference mediaInChat = findPreference(R.id.media_in_chat);
        mediaInChat.setOnPreferenceClickListener(this);


        // Needs peer to be set already, because initValues reads the user id from it straight
        // away.
        initValues();
        // Locking before the request keeps the user from editing values that the server reply is
        // about to overwrite.
        lockSettings();
        // Subscriber.ui(this) makes this fragment the receiver, so the reply arrives in dispatch.
        telegramClient.settings.getNotifySettings(new InputNotifyPeer(peer), Subscriber.ui(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initValues() {
        // Relies on the user being present in the client's user store; the title gets a leading
        // "+", e.g. phone 15551234567 shows as +15551234567.
        User user = telegramClient.users.getUser(peer.getUserId());
        phoneNumber.setTitle("+" + user.getPhone());
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "PEER" key that onCreate reads on restore.
        outState.putSerializable("PEER", peer);
    }

    /**
     * Only the checkbox and ringtone are locked; the phone and media entries stay usable
     * throughout.
     */
    private void lockSettings() {
    	messageNotification.setEnabled(false);
    	ringtonePreference.setEnabled(false);
    }

    private void unlockSettings() {
    	messageNotification.setEnabled(true);
    	ringtonePreference.setEnabled(true);
    }

    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        logger.debug("preference click on {}", preference.getKey());

        boolean consumed = true;
        
        if (preference.getKey().equals(R.id.user_phone_number)) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
			stackBuilder.addParentStack(DialogActivity.class);
			Intent intent = new Intent(getActivity(), DialogActivity.class);
			intent.putExtra("PEER", peer);
			stackBuilder.addNextIntent(intent);
			stackBuilder.startActivities();
            
        } else if (preference.getKey().equals("media_in_chat")) {
			// Starts the media grid as a plain activity on the current task, with no synthetic
			// back stack.
			Intent intent = new Intent(getActivity(), MediaGridActivity.class);
			intent.putExtra("PEER", peer);
			startActivity(intent);
			
        } else {
        	consumed = false;
        }
        
        return consumed;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	    // Dispatches on the preference's resource id; any other preference just gets locked and
	    // accepted.
	    switch (preference.getResId()) {
	        case R.id.user_notification:
	            onNotificationStateChanged((Boolean) newValue);
	            break;

	        case R.id.user_sound:
	            onNotificationSoundChanged(newValue.toString());
	            break;
	    }

	    // Re-enabled by a successful get response or by any update response.
	    lockSettings(); //disable notification settings controls until server sends response
	    // Returning true lets the preference keep the new value at once, before the server has
	    // answered.
	    return true;
	}



	private void onNotificationStateChanged(boolean value) {
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Falls back to "default" when no sound has been stored yet.
	    String soundString = sharedPreferences.getString(R.id.user_sound, "default");

	    // A checked box sends 0, an unchecked one Integer.MAX_VALUE (2147483647).
	    int muteSeconds = value ? 0 : Integer.MAX_VALUE;
	    telegramClient.settings.updateNotifySettings(new InputNotifyPeer(peer), muteSeconds, soundString, defaultPreview, Subscriber.ui(this));
	}

    private void onNotificationSoundChanged(String newSound) {
        // When only the sound changes, the checkbox's current state supplies the mute value so
        // both fields are sent.
        int muteSeconds = messageNotification.isChecked() ? 0 : Integer.MAX_VALUE;
        telegramClient.settings.updateNotifySettings(new InputNotifyPeer(peer), muteSeconds, newSound, defaultPreview, Subscriber.ui(this));
    }

    /**
     * Stays false until a successful get reply sets it, and is sent unchanged with every update.
     */
    boolean defaultPreview;

    public void onGetNotifySettingsResponse(Event.OnGetNotifySettingsResponse event) {
        // On failure the controls are left locked, because only the success branch unlocks them.
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_LONG).show();

        } else {
            int muteUntil = event.getMuteUntil();
            event.getSound();
            defaultPreview = event.getShowPreviews();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // commit writes synchronously, so a checkbox change made right after unlocking reads
            // this sound.
            sharedPreferences.edit().putString(R.id.user_sound, event.getSound()).commit();

            // Only a muteUntil of exactly 0 counts as enabled; any other value unchecks the box.
            messageNotification.setChecked(muteUntil == 0);
            unlockSettings();
        }
    }

    public void onUpdateNotifySettingsResponse(Event.OnUpdateNotifySettingsResponse event) {
        // The controls keep the value the user picked even when the update fails, since
        // onPreferenceChange already accepted it.
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(getActivity(), "Unable to change preference. Connection error", Toast.LENGTH_LONG).show();

        }
        // Unlocks after success and failure alike, so a failed update never leaves the controls
        // disabled.
        unlockSettings();
    }
    
    
}
