/*
 * Edits the account-wide notification settings for private messages and for group chats: alert
 * on/off, previews and sound for each. On creation it shows a progress dialog, wires every control
 * to onPreferenceChange and asks the server for the private-message settings. That response fills
 * the three message controls and enables all six. Each change sends one complete update for its
 * peer type, joining the new value with the two current ones, and disables all controls until the
 * update response arrives. A reset entry asks the server to restore the defaults; on success it
 * clears the stored values and closes the activity.
 */
package com.ixrero.vkchat.fragment.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.InputNotifyPeer;
import com.ixrero.vkchat.R;

import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.RingtonePreference;
import org.holoeverywhere.preference.SharedPreferences;

public class NotificationSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EventDispatcher {
    private TelegramClient telegramClient = TelegramInstance.getClient();
    /**
     * Shown while the first settings load; onGetNotifySettingsResponse dismisses it on success and
     * on failure.
     */
    private ProgressDialog progressDialog;

    private CheckBoxPreference messageAlertPref;
    private CheckBoxPreference messagePreviewPref;
    private RingtonePreference messageSoundPref;

    private CheckBoxPreference groupAlterPref;
    private CheckBoxPreference groupPreviewPref;
    private RingtonePreference groupSoundPref;

    /**
     * Resource ids used both to find each preference and as its key in shared preferences.
     */
    public static class Prefs {
        public static final int MESSAGE_ALERT = R.id.pref_message_alert;
        public static final int MESSAGE_PREVIEW = R.id.pref_message_preview;
        public static final int MESSAGE_SOUND = R.id.pref_message_sound;

        public static final int GROUP_ALERT = R.id.pref_group_alert;
        public static final int GROUP_PREVIEW = R.id.pref_group_preview;
        public static final int GROUP_SOUND = R.id.pref_group_sound;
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
            case RESET_NOTIFY_SETTINGS_RESPONSE:
                onNotifySettingsReset((Event.OnResetNotifySettingsResponse) event);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.notification_preferences);
        initPrefs();
    }

    private void initPrefs() {
        // The dialog is shown before the request below goes out, so it covers the screen until the
        // response handler dismisses it.
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setMessage("Synchronizing preferences...");
        this.progressDialog.show();

        messageAlertPref = (CheckBoxPreference) findPreference(Prefs.MESSAGE_ALERT);
        messageAlertPref.setOnPreferenceChangeListener(this);
        messagePreviewPref = (CheckBoxPreference) findPreference(Prefs.MESSAGE_PREVIEW);
        messagePreviewPref.setOnPreferenceChangeListener(this);
        messageSoundPref = (RingtonePreference) findPreference(Prefs.MESSAGE_SOUND);
        messageSoundPref.setOnPreferenceChangeListener(this);

        groupAlterPref = (CheckBoxPreference) findPreference(Prefs.GROUP_ALERT);
        groupAlterPref.setOnPreferenceChangeListener(this);
        groupPreviewPref = (CheckBoxPreference) findPreference(Prefs.GROUP_PREVIEW);
        groupPreviewPref.setOnPreferenceChangeListener(this);
        groupSoundPref = (RingtonePreference) findPreference(Prefs.GROUP_SOUND);
        groupSoundPref.setOnPreferenceChangeListener(this);

        // A reset locks every control first; onNotifySettingsReset closes the activity on success
        // and unlocks the controls on failure.
        Preference reset = findPreference("pref_reset");
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                NotificationSettingsFragment.this.lockSettings();
                telegramClient.settings.resetNotifySettings(Subscriber.ui(NotificationSettingsFragment.this));
                return true;
            }
        });

        // Only the private-message (USERS) settings are read from the server; the group controls
        // show their stored local values.
        telegramClient.settings.getNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.USERS), Subscriber.ui(this));

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String sound;
        int muteUntil;
        // An update carries mute-until, sound and previews together, so each branch rebuilds the
        // whole setting for one peer type. The changed value comes from newValue, and the other
        // two come from the controls or from storage.
        int pref = preference.getResId();

        if (Prefs.MESSAGE_ALERT == pref) {
            muteUntil = newValue.toString() == "true" ? 0 : Integer.MAX_VALUE;
            // The message sound is read from storage, where onGetNotifySettingsResponse wrote the
            // server's value.
            sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Prefs.MESSAGE_SOUND, "default");
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.USERS), muteUntil, sound, messagePreviewPref.isChecked(), Subscriber.ui(this));
        } else if (Prefs.MESSAGE_PREVIEW == pref) {
            // The alert control still holds its current value here, so checked gives muteUntil 0
            // and unchecked gives Integer.MAX_VALUE.
            muteUntil = messageAlertPref.isChecked() ? 0 : Integer.MAX_VALUE;
            sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Prefs.MESSAGE_SOUND, "default");
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.USERS), muteUntil, sound, (Boolean) newValue, Subscriber.ui(this));
        } else if (Prefs.MESSAGE_SOUND == pref) {
            muteUntil = messageAlertPref.isChecked() ? 0 : Integer.MAX_VALUE;
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.USERS), muteUntil, newValue.toString(), messagePreviewPref.isChecked(), Subscriber.ui(this));
        } else if (Prefs.GROUP_ALERT == pref) {
            // Group values are read from storage, defaulting to "default" for sound and true for
            // preview and alert when nothing is stored. The changed value itself is taken from
            // newValue, because storage still holds the old one until this listener returns true.
            sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Prefs.GROUP_SOUND, "default");
            boolean preview = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Prefs.GROUP_PREVIEW, true);
            // For example, newValue true gives muteUntil 0 and false gives Integer.MAX_VALUE.
            muteUntil = (Boolean) newValue ? 0 : Integer.MAX_VALUE;
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.CHATS), muteUntil, sound, preview, Subscriber.ui(this));
        } else if (Prefs.GROUP_PREVIEW == pref) {
            sound = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Prefs.GROUP_SOUND, "default");
            boolean alert = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Prefs.GROUP_ALERT, true);
            boolean previews = (Boolean) newValue;
            muteUntil = alert ? 0 : Integer.MAX_VALUE;
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.CHATS), muteUntil, sound, previews, Subscriber.ui(this));
        } else if (Prefs.GROUP_SOUND == pref) {
            boolean alert;
            sound = newValue.toString();
            boolean previews = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Prefs.GROUP_PREVIEW, true);
            alert = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Prefs.GROUP_ALERT, true);
            muteUntil = alert ? 0 : Integer.MAX_VALUE;
            telegramClient.settings.updateNotifySettings(new InputNotifyPeer(InputNotifyPeer.Type.CHATS), muteUntil, sound, previews, Subscriber.ui(this));
        }
        // This runs for every change; the controls stay disabled until
        // onUpdateNotifySettingsResponse, and returning true lets the new value be stored.
        lockSettings();
        return true;
    }


    /**
     * Disables all six controls so no second change can be sent while one is still pending.
     */
    private void lockSettings() {
        messageAlertPref.setEnabled(false);
        messagePreviewPref.setEnabled(false);
        messageSoundPref.setEnabled(false);
        groupAlterPref.setEnabled(false);
        groupPreviewPref.setEnabled(false);
        groupSoundPref.setEnabled(false);
    }

    private void unlockSettings() {
        messageAlertPref.setEnabled(true);
        messagePreviewPref.setEnabled(true);
        messageSoundPref.setEnabled(true);
        groupAlterPref.setEnabled(true);
        groupPreviewPref.setEnabled(true);
        groupSoundPref.setEnabled(true);
    }

    public void onGetNotifySettingsResponse(Event.OnGetNotifySettingsResponse event) {
        if (event.getResult() == Result.SUCCESS) {
            // Alerts count as on only when muteUntil is 0.
            messageAlertPref.setChecked(event.getMuteUntil() == 0);
            messagePreviewPref.setChecked(event.getShowPreviews());
            // The default applies only when nothing is stored; the value committed below is what
            // the sound control and later updates read.
            messageSoundPref.setDefaultValue(event.getSound());
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
            preference.edit().putString(Prefs.MESSAGE_SOUND, event.getSound()).commit();
            progressDialog.dismiss();
            unlockSettings();
        } else {
            Toast.makeText(getActivity(), "Connection error", Toast.LENGTH_LONG).show();
            // On failure the dialog goes away and the controls keep their stored values.
            progressDialog.dismiss();
        }
    }

    public void onUpdateNotifySettingsResponse(Event.OnUpdateNotifySettingsResponse event) {
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(getActivity(), "Unable to change preference. Connection error", Toast.LENGTH_LONG).show();
        }
        // The controls are unlocked whether or not the update succeeded; after a failure a control
        // keeps the new value it was given.
        unlockSettings();

    }

    public void onNotifySettingsReset(Event.OnResetNotifySettingsResponse event) {
        if (event.getResult() == Result.SUCCESS) {
            // The stored values are removed first, since setDefaultValues writes only values that
            // are not stored; it then writes the XML defaults, so the device matches the reset on
            // the server. The activity is then closed, and the screen rebuilds from scratch when
            // it is opened again.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(Prefs.MESSAGE_ALERT)
                    .remove(Prefs.MESSAGE_PREVIEW).remove(Prefs.MESSAGE_SOUND).remove(Prefs.GROUP_ALERT)
                    .remove(Prefs.GROUP_PREVIEW).remove(Prefs.GROUP_SOUND).commit();
            PreferenceManager.setDefaultValues(getActivity(), R.xml.notification_preferences, true);
            getActivity().finish();
            unlockSettings();
        } else {
            Toast.makeText(getActivity(), "Unable to reset. Connection error", Toast.LENGTH_LONG).show();
            // A failed reset leaves the stored values as they were and unlocks the controls that
            // the reset click locked.
            unlockSettings();
        }
    }

}
