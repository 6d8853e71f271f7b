/*
 * Shows and edits the notification settings of one chat, meaning whether alerts are on and which
 * sound plays, and links to that chat's media grid. On creation it registers for the
 * notify-settings response events, disables both controls and asks the server for this peer's
 * current settings. The response fills the controls and enables them. Each later change sends the
 * whole setting (mute-until, sound, preview flag) back to the server and disables the controls
 * again until the update response arrives. onCreate uses the peer for that first request, so
 * setPeer has to be called before it.
 */
package com.ixrero.vkchat.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.MediaGridActivity;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.RingtonePreference;

public class ChatPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, EventDispatcher {
    /**
     * These are the event types registered in onCreate and removed in onDestroy, and dispatch
     * handles exactly these two.
     */
    private static final Event.Type events[] = {Event.Type.GET_NOTIFY_SETTINGS_RESPONSE, Event.Type.UPDATE_NOTIFY_SETTINGS_RESPONSE};
    /**
     * Holds the show-previews flag last read from the server. It is not shown on this screen but
     * is resent unchanged with every update, so a change to alert or sound does not alter it.
     */
    boolean defaultPreview;
    private TelegramClient telegramClient = TelegramInstance.getClient();
    private Peer peer;
    private CheckBoxPreference notificationPreference;
    private RingtonePreference ringtonePreference;

    /**
     * Resource ids used as preference keys; SOUND is also the shared-preference key under which
     * the sound is read and written.
     */
    public static class Prefs {
        public static final int NOTIFICATION = R.id.chat_notification;
        public static final int SOUND = R.id.chat_sound;
    }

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalEventManager.register(this, ThreadType.UI, events);
        addPreferencesFromResource(R.xml.chat_preferences);

        Preference mediaInChat = findPreference("chat_media");
        mediaInChat.setOnPreferenceClickListener(this);

        notificationPreference = (CheckBoxPreference) findPreference(Prefs.NOTIFICATION);
        notificationPreference.setOnPreferenceChangeListener(this);
        ringtonePreference = (RingtonePreference) findPreference(Prefs.SOUND);
        ringtonePreference.setOnPreferenceChangeListener(this);
        // The controls stay disabled until the server's settings arrive, so the user cannot edit
        // values that have not been loaded yet.
        lockSettings();

        // The answer comes back as GET_NOTIFY_SETTINGS_RESPONSE, and onGetNotifySettingsResponse
        // fills in and unlocks the controls.
        telegramClient.settings.getNotifySettings(new InputNotifyPeer(peer), Subscriber.ui(this));

    }

    @Override
    public void onDestroy() {
        GlobalEventManager.unregister(this, events);
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the media entry is handled here; returning false for any other key leaves the click
        // to the default handling.
        if (preference.getKey().equals("chat_media")) {
            Intent intent = new Intent(getActivity(), MediaGridActivity.class);
            intent.putExtra("PEER", peer);
            startActivity(intent);
            return true;
        }
        return false;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public Peer getPeer() {
        return peer;
    }

    private void lockSettings() {
        notificationPreference.setEnabled(false);
        ringtonePreference.setEnabled(false);
    }

    /**
     * Enables both controls and clears their summaries.
     */
    private void unlockSettings() {
        notificationPreference.setEnabled(true);
        notificationPreference.setSummary(null);
        ringtonePreference.setEnabled(true);
        ringtonePreference.setSummary(null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int muteUntil;
        String sound;

        switch (preference.getResId()) {
            case Prefs.NOTIFICATION:
                sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Prefs.SOUND, "default");
                // Checked means alerts are on, sent as muteUntil 0, and unchecked mutes with
                // Integer.MAX_VALUE. The sound comes from storage, so the chat keeps its current
                // sound.
                muteUntil = (Boolean) newValue ? 0 : Integer.MAX_VALUE;
                telegramClient.settings.updateNotifySettings(new InputNotifyPeer(peer), muteUntil, sound, defaultPreview, Subscriber.ui(this));
                break;
            case Prefs.SOUND:
                sound = newValue.toString();
                // A new sound keeps the current alert state: a checked box gives 0, an unchecked
                // one gives Integer.MAX_VALUE.
                muteUntil = notificationPreference.isChecked() ? 0 : Integer.MAX_VALUE;
                telegramClient.settings.updateNotifySettings(new InputNotifyPeer(peer), muteUntil, sound, defaultPreview, Subscriber.ui(this));
                break;
            default:
                break;
        }
        // The controls stay locked until onUpdateNotifySettingsResponse unlocks them, and
        // returning true lets the preference store its new value.
        lockSettings();
        return true;
    }

    public void onGetNotifySettingsResponse(Event.OnGetNotifySettingsResponse event) {
        if (event.getResult() == Result.SUCCESS) {
            int muteUntil = event.getMuteUntil();
            String sound = event.getSound();
            defaultPreview = event.getShowPreviews();
            // The SOUND key is shared by all chats, so this chat's sound is stored under it; a
            // toggle of the checkbox then resends this chat's sound.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(Prefs.SOUND, sound).commit();

            // This sets only the default; the stored value written above is what is shown.
            ringtonePreference.setDefaultValue(sound);
            // Only muteUntil 0 checks the box; any other value, such as Integer.MAX_VALUE, leaves
            // it unchecked.
            notificationPreference.setChecked(muteUntil == 0);
            // Only a successful read unlocks the controls; on failure they stay disabled.
            unlockSettings();

        } else
            Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_LONG).show();


    }

    /**
     * Runs when an update is acknowledged; success unlocks the controls that onPreferenceChange
     * locked.
     */
    public void onUpdateNotifySettingsResponse(Event.OnUpdateNotifySettingsResponse event) {
        if (event.getResult() == Result.SUCCESS) {
            unlockSettings();
        } else {
            // On failure the controls are unlocked as well, so the change can be made again; the
            // checkbox keeps the value it was already given.
            Toast.makeText(getActivity(), "Unable to change preference. Connection error", Toast.LENGTH_LONG).show();
            unlockSettings();
        }
    }


}
