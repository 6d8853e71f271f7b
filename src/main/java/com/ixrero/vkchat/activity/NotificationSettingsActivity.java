/*
 * Hosts the notification settings fragment under an action bar titled with the
 * NotificationsAndSounds string, and applies default values from the notification preference XML.
 */
package com.ixrero.vkchat.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixrero.vkchat.R;
import com.ixrero.vkchat.fragment.settings.NotificationSettingsFragment;

import org.holoeverywhere.preference.PreferenceManager;

public class NotificationSettingsActivity extends CompatRoboActivity {

	private NotificationSettingsFragment notificationSettingsFragment;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_notification);

		// The fragment is added only on first creation; after recreation the fragment manager
		// brings it back, and adding it again would create a second copy.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			notificationSettingsFragment = new NotificationSettingsFragment();

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.preferences_notification_wrapper, notificationSettingsFragment);

			transaction.commit();
		}

		initActionBar();

		// Runs on every creation; passing false writes the defaults only if they were not applied
		// before.
		PreferenceManager.setDefaultValues(this, R.xml.notification_preferences, false);
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.NotificationsAndSounds);
	}
}
