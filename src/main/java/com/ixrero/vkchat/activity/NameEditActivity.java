/*
 * Lets the user edit a first and last name. onCreate fills the two fields from the "firstname" and
 * "lastname" extras. Done returns the edited text under the same keys with RESULT_OK, while Cancel
 * closes without setting a result.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.ixrero.vkchat.R;

public class NameEditActivity extends CompatRoboActivity {

	private EditText firstName;

	private EditText lastName;

	private Button doneButton;

	private Button cancelButton;

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// The custom bar holds its own Done and Cancel buttons, and these are the ones given
		// listeners below.
		View v = getLayoutInflater().inflate(R.layout.nameedit_ab, null);

		doneButton = (Button) v.findViewById(R.id.nameedit_done);
		cancelButton = (Button) v.findViewById(R.id.nameedit_cancel);

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent returnIntent = new Intent();
				// SettingsActivity reads its result under these same keys.
				returnIntent.putExtra("firstname", firstName.getText().toString());
				returnIntent.putExtra("lastname", lastName.getText().toString());

				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	private void initLayout() {
		setContentView(R.layout.preferences_name);

		doneButton = (Button) findViewById(R.id.nameedit_done);
		cancelButton = (Button) findViewById(R.id.nameedit_cancel);

		firstName = (EditText) findViewById(R.id.name_edit_firstname);
		lastName = (EditText) findViewById(R.id.name_edit_lastname);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();

		Intent i = getIntent();

		// Requires the starting intent to carry extras.
		firstName.setText(i.getExtras().getString("firstname"));
		lastName.setText(i.getExtras().getString("lastname"));

		// Runs after initLayout, so firstName and lastName are set before the Done listener can
		// read them.
		initActionBar();
	}
}
