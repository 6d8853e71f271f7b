/*
 * Shows the conversation list and hands the tapped conversation back to the caller. The peer goes
 * back under "PEER", along with any "MESSAGE" extra the caller passed in, and the activity closes
 * with RESULT_OK. MediaViewActivity reads the "PEER" result under its PICK_DIALOG request.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.vk.persistence.Message;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.fragment.DialogListFragment;

public class SelectDialogsActivity extends CompatRoboActivity implements DialogListFragment.OnConversationClick {

	private Intent incomingIntent;

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.SelectContact);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_list_activity);

		incomingIntent = getIntent();

		// The list fragment is added, with this activity as its click listener, only on first
		// creation.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			DialogListFragment fragment = new DialogListFragment();
			fragment.setOnConversationClickListener(this);

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.chats_list_wrapper, fragment);

			transaction.commit();
		}

		initActionBar();
	}

	@Override
	public void onConversationClick(Peer peer) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("PEER", peer);

		// A caller that starts this without extras, such as the media viewer's share action, gets
		// only the peer back.
		if (incomingIntent.getExtras() != null) {
			returnIntent.putExtra("MESSAGE", (Message) incomingIntent.getExtras().get("MESSAGE"));
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
