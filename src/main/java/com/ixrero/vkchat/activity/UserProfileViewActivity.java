/*
 * Shows one contact's profile and settings in two fragments built for the Peer passed as the PEER
 * extra, with edit, share and block actions in the options menu. A new intent swaps in fresh
 * fragments for the new peer. Blocking sends a request; its BLOCK_USER_RESPONSE reply comes to
 * dispatch on the UI thread, shows a toast and returns to the chat list. Sharing opens a dialog
 * picker, and on return the contact is sent to the picked dialog.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.fragment.UserProfileViewFragment;
import com.ixrero.vkchat.fragment.settings.UserProfileSettingsFragment;

public class UserProfileViewActivity extends CompatRoboActivity implements EventDispatcher {

	private UserProfileViewFragment profileViewFragment;
	private UserProfileSettingsFragment userProfileSettingsFragment;
	/**
	 * The last non-null PEER extra seen; it is kept when a new intent carries none.
	 */
	private Peer peer;

	/**
	 * Obtained when the activity is constructed, so it is ready before any menu action.
	 */
	TelegramClient telegramClient = TelegramInstance.getClient();



	/**
	 * BLOCK_USER_RESPONSE, the only type registered here, is the only one handled.
	 */
	@Override
    public void dispatch(Event event) {
        switch (event.getType()) {
        	case BLOCK_USER_RESPONSE:
        		onBlockUser((Event.OnBlockUserResponse)event);
        		break;
        }
	}

	private final Event.Type[] events = {
			Event.Type.BLOCK_USER_RESPONSE
	};


	/**
	 * The peer is read first so the new fragments get it. replace, unlike the add in onCreate,
	 * drops the fragments already in both containers.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
		// The fragments show the peer they were built with, so a new peer gets new ones.
		profileViewFragment = new UserProfileViewFragment();
		profileViewFragment.setPeer(peer);
		userProfileSettingsFragment = new UserProfileSettingsFragment();
		userProfileSettingsFragment.setPeer(peer);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.userprofile_view_wrapper, profileViewFragment);
		transaction.replace(R.id.userprofile_settings_wrapper, userProfileSettingsFragment);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.profile_view_menu, menu);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_profile_view);
		GlobalEventManager.register(this, ThreadType.UI, events);
		// The peer has to be known before the fragments below are given it.
		processIntent(getIntent());
		initActionBar();
		
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			profileViewFragment = new UserProfileViewFragment();
			profileViewFragment.setPeer(peer);
			userProfileSettingsFragment = new UserProfileSettingsFragment();
			userProfileSettingsFragment.setPeer(peer);

			FragmentTransaction transActionProfile = fragmentManager.beginTransaction();
			transActionProfile.add(R.id.userprofile_view_wrapper, profileViewFragment);
			transActionProfile.add(R.id.userprofile_settings_wrapper, userProfileSettingsFragment);
			transActionProfile.commit();
		} else {
			// After recreation the restored fragments are reused. Only the profile view is looked
			// up, since onEditContact calls it.
			profileViewFragment = (UserProfileViewFragment) getSupportFragmentManager().findFragmentById(R.id.userprofile_view_wrapper);
		}
	}

	@Override
	protected void onDestroy() {
		GlobalEventManager.unregister(this, events);
		super.onDestroy();
	}

	private void processIntent(Intent intent) {
		// getExtras is dereferenced directly, so the intent must carry extras.
		Peer newPeer = (Peer)intent.getExtras().get("PEER");

		if (newPeer != null){
			peer = newPeer;
		}
	}
	
	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.ContactInfo);
	}

	public void onBlockUser(Event.OnBlockUserResponse event){
		if(event.getResult() != Result.SUCCESS) {
			Toast.makeText(this, "Error blocking user", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "User blocked", Toast.LENGTH_LONG).show();
		}
		// Returns to the chat list whatever the outcome; with CLEAR_TOP, activities above an
		// existing chat list instance are dropped.
		Intent intent = new Intent(this, DialogListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}




	// =========== EVENTS =====================
	
	public void onEditContact(MenuItem item) {
		profileViewFragment.onEditContact(this);
	}

	public void onShareContact(MenuItem item){
		Intent selectRecipents = new Intent(this, SelectDialogsActivity.class);
		// The request code PICK_PEER_SHARE_CONTACT must match the case in onActivityResult.
		startActivityForResult(selectRecipents, ActivityActions.PICK_PEER_SHARE_CONTACT);
	}

	public void onBlockContact(MenuItem item){
		// The reply arrives through dispatch as BLOCK_USER_RESPONSE.
		telegramClient.users.blockUser(peer.getUserId(), Subscriber.ui(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed pick shares. The picker returns the chosen peer as PEER, and that
		// peer's dialog receives this profile's user as a contact.
		if(resultCode == RESULT_OK){
			switch(requestCode) {
				case ActivityActions.PICK_PEER_SHARE_CONTACT:
					Peer toShareWithPeer = (Peer) data.getExtras().get("PEER");
					Dialog dialog = telegramClient.dialogs.getDialog(toShareWithPeer);
					dialog.sendContact(telegramClient.users.getUser(peer.getUserId()));
					break;
			}
		}
	}
}
