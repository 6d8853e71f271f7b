/*
 * Shows profile and general settings, and handles renaming and logout through the network client.
 * Renaming starts NameEditActivity with the current names and sends the returned names as a
 * profile update. When UPDATE_PROFILE_RESPONSE arrives, the confirmed names are written into the
 * profile fragment. Logout asks for confirmation first and, once ON_LOGOUT_RESPONSE reports
 * success, restarts at SignupActivity; both responses pass through dispatch between the register
 * call in onCreate and the unregister in onDestroy.
 */
package com.ixrero.vkchat.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.fragment.settings.ProfileEditPreferenceFragment;
import com.ixrero.vkchat.fragment.settings.SettingsFragment;

import org.holoeverywhere.app.AlertDialog;

public class SettingsActivity extends CompatRoboActivity
		implements ProfileEditPreferenceFragment.OnChangeNameActivityRequest, EventDispatcher {

	/**
	 * Registered in onCreate and unregistered with the same array in onDestroy.
	 */
	private static final Event.Type[] events = { Event.Type.UPDATE_PROFILE_RESPONSE,
			Event.Type.ON_LOGOUT_RESPONSE };

	private Button logoutButton;

	private TelegramClient telegramClient = TelegramInstance.getClient();

	ProfileEditPreferenceFragment profileEditPreferenceFragment;

	SettingsFragment settingsFragment;

	@Override
	public void dispatch(Event e) {
		// Each registered type goes to its handler; other types are ignored.
		switch (e.getType()) {
		case UPDATE_PROFILE_RESPONSE:
			onUpdateProfileResponse((Event.OnUpdateProfileResponse) e);
			break;
		case ON_LOGOUT_RESPONSE:
			onLogout((Event.OnLogoutResponse) e);
			break;
		}
	}

	private void initLayout() {
		setContentView(R.layout.settings);
		logoutButton = (Button) findViewById(R.id.settings_logout_button);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features must be set before content is
		// added.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		initLayout();
		GlobalEventManager.register(this, ThreadType.UI, events);

		initActionBar();

		// Fragments are created only on first launch; after recreation the restored profile
		// fragment is taken back and given its handler again.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			profileEditPreferenceFragment = new ProfileEditPreferenceFragment();
			settingsFragment = new SettingsFragment();
			profileEditPreferenceFragment.setOnChangeNameActivityRequestHandler(this);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.profile_preferences_wrapper, profileEditPreferenceFragment);
			transaction.add(R.id.basic_settings_wrapper, settingsFragment);

			transaction.commit();
		} else {
			profileEditPreferenceFragment = (ProfileEditPreferenceFragment) getSupportFragmentManager()
					.findFragmentById(R.id.profile_preferences_wrapper);
			profileEditPreferenceFragment.setOnChangeNameActivityRequestHandler(this);
		}

		// The logout listener is attached on every creation, restored or not.
		logoutButton.setOnClickListener(logoutListener);
	}

	@Override
	protected void onDestroy() {
		GlobalEventManager.unregister(this, events);
		super.onDestroy();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle("Settings");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// CHANGE_NAME is the request code used by onChangeNameRequested for NameEditActivity.
		if (requestCode == ActivityActions.CHANGE_NAME && resultCode == RESULT_OK) {
			// These keys are the ones NameEditActivity puts in its result.
			String firstname = data.getExtras().getString("firstname");
			String lastname = data.getExtras().getString("lastname");
			// The reply comes back as UPDATE_PROFILE_RESPONSE and is handled in
			// onUpdateProfileResponse.
			telegramClient.settings.updateProfile(firstname, lastname, Subscriber.ui(this));
		}
	}

	@Override
	public void onChangeNameRequested() {
		Intent i = new Intent(this, NameEditActivity.class);
		// Prefills the editor with the signed-in user's current names, under the keys it reads.
		i.putExtra("firstname", telegramClient.users.getUserSelf().getFirstName());
		i.putExtra("lastname", telegramClient.users.getUserSelf().getLastName());
		startActivityForResult(i, ActivityActions.CHANGE_NAME);
	}

	public void onUpdateProfileResponse(Event.OnUpdateProfileResponse event) {
		// On success, the names shown come from the user object in the response, not from the
		// typed text.
		if (event.getResult() != Result.SUCCESS) {
			Toast.makeText(this, "Error updating user name", Toast.LENGTH_SHORT).show();
		} else {
			profileEditPreferenceFragment.updateName(event.getUser().getFirstName(),
					event.getUser().getLastName());
		}
	}

	private View.OnClickListener logoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the positive button sends a logout request; its answer comes back as
			// ON_LOGOUT_RESPONSE.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						telegramClient.auth.logout(Subscriber.ui(SettingsActivity.this));
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button clicked
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			// The dialog is shown straight from the builder chain, so nothing here keeps a
			// reference to it.
			builder.setMessage(R.string.AreYouSure).setTitle(R.string.AppName)
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();
		}
	};

	public void onLogout(Event.OnLogoutResponse event) {
		// On failure, the user stays on this screen and sees a short message.
		if (event.getResult() != Result.SUCCESS) {
			Toast.makeText(this, "Unable to logout", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, SignupActivity.class);
			// CLEAR_TASK with NEW_TASK leaves the signup screen as the only one in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Finishes this screen before starting signup.
			finish();
			startActivity(intent);
		}
	}
}
