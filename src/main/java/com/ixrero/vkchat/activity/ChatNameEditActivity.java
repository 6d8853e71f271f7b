/*
 * Shows the incoming name in an edit field and swaps the action bar for a custom done/cancel bar.
 * Done returns the field's text as the result. Cancel finishes without calling setResult, so the
 * caller receives RESULT_CANCELED.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.ixrero.vkchat.R;

/**
 * Edits a group's name: given and returned under "chatname".
 */
public class ChatNameEditActivity extends CompatRoboActivity {

	private EditText chatName;

	private void initActionBar() {
		// Home, Up and title are hidden so that the custom view fills the bar alone.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayShowCustomEnabled(true);

		View v = getLayoutInflater().inflate(R.layout.nameedit_ab, null);

		v.findViewById(R.id.nameedit_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is read at tap time and is not trimmed, so an empty or whitespace-only
				// name is returned as it is.
				setResult(RESULT_OK, new Intent().putExtra("chatname", chatName.getText().toString()));
				finish();
			}
		});

		v.findViewById(R.id.nameedit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatname_edit);

		chatName = (EditText) findViewById(R.id.chat_name_edit);
		// A missing extra gives null, which leaves the field empty.
		chatName.setText(getIntent().getCharSequenceExtra("chatname"));

		initActionBar();
	}
}
