/*
 * On create it sends a user who is not signed in to SignupActivity and closes. Otherwise it hosts
 * DialogListFragment in chats_list_wrapper and passes every edit of the search field to the
 * fragment's filter. Tapping a conversation opens DialogActivity with the Peer under "PEER". Each
 * pause of this screen also pauses the shared TelegramInstance.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.fragment.DialogListFragment;

/**
 * The launcher: the conversation list of a signed-in user, who gets the sign-up screen instead.
 * Its menu leads to new messages, new groups and the settings.
 */
public class DialogListActivity extends CompatRoboActivity implements DialogListFragment.OnConversationClick {

	private DialogListFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!TelegramInstance.getClient().auth.isAuthenticated()) {
			startActivity(new Intent(this, SignupActivity.class));
			finish();
			// Returning here skips setContentView, so no fragment or search listener is set up for
			// an activity that is finishing.
			return;
		}
		setContentView(R.layout.dialog_list_activity);

		// The fragment is added only on first creation. After recreation the fragment manager has
		// already restored it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			fragment = new DialogListFragment();
			fragment.setOnConversationClickListener(this);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.chats_list_wrapper, fragment);
			transaction.commit();
		} else {
			// Finds the restored fragment by its container, so the search watcher below filters
			// the instance that is actually shown.
			fragment = (DialogListFragment) getSupportFragmentManager().findFragmentById(R.id.chats_list_wrapper);
		}

		((EditText) findViewById(R.id.chats_search)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				// Runs on every edit, including clearing the field, which passes an empty filter.
				fragment.changeFilter(s.toString());
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including when another activity such as DialogActivity comes on
		// top.
		TelegramInstance.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.dialog_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.dialog_list_new_message:
				startActivity(new Intent(this, ContactListActivity.class));
				return true;
			case R.id.dialog_list_new_group:
				startActivity(new Intent(this, CreateChatActivity.class));
				return true;
			case R.id.dialog_list_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
		}
		// Any other id, including home, goes to the base class, which maps Up to back.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConversationClick(Peer peer) {
		startActivity(new Intent(this, DialogActivity.class).putExtra("PEER", peer));
	}
}
