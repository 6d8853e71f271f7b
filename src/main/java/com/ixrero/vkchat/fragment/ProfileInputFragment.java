/*
 * Only the last-name field advances on an editor action; the first-name field has no such
 * listener. Both getters trim their text and need the view to exist.
 */
package com.ixrero.vkchat.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrero.vkchat.R;

import org.holoeverywhere.LayoutInflater;

/**
 * Sign-up step 3, for a number not registered yet: first and last name.
 */
public class ProfileInputFragment extends NavigationalRoboFragment {
    private EditText firstName;
    private EditText lastName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_name, container, false);
        firstName = (EditText) view.findViewById(R.id.signup_first_name);
        lastName = (EditText) view.findViewById(R.id.signup_last_name);
        lastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onNavigationPressedListener.onNextButtonPressed();
                return true;
            }
        });
        return view;
    }

    public String getFirstName() {
        // An all-space name comes back empty, and nothing here rejects it.
        return firstName.getText().toString().trim();
    }

    public String getLastName() {
        return lastName.getText().toString().trim();
    }
}
