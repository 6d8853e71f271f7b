/*
 * Builds the main settings screen from main_preferences. It shows the user's phone number as an
 * entry that cannot be selected, and points three entries at their activities: notification
 * settings, blocked contacts and chat background. Each of those entries opens its activity through
 * the intent set on it, so no click listener is needed.
 */
package com.ixrero.vkchat.fragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageButton;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.BlockedContactsActivity;
import com.ixrero.vkchat.activity.NotificationSettingsActivity;
import com.ixrero.vkchat.activity.WallpaperSelectActivity;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
    private ImageButton editName;
    private TelegramClient telegramClient = TelegramInstance.getClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);
        initPrefs();
    }

    private void initPrefs() {
        User user = telegramClient.users.getUserSelf();
        Preference preference = findPreference(R.id.pref_your_phone_number);
        // A plus sign is put in front of the stored phone, and the result is formatted for display
        // as the entry's title.
        preference.setTitle(PhoneNumberUtils.formatNumber("+" + user.getPhone()));
        // Not selectable, so tapping the number does nothing.
        preference.setSelectable(false);

        Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
        Preference notificationPreference = findPreference(R.id.pref_main_notification_sounds);
        notificationPreference.setIntent(intent);

        Intent blockedActivityIntent = new Intent(getActivity(), BlockedContactsActivity.class);
        Preference blockedUsersPreference = findPreference(R.id.pref_blocked_users);
        blockedUsersPreference.setIntent(blockedActivityIntent);

        Intent wallpaperSelectIntent = new Intent(getActivity(), WallpaperSelectActivity.class);
        Preference wallpaperPreference = findPreference(R.id.pref_chat_background);
        wallpaperPreference.setIntent(wallpaperSelectIntent);
    }

}
