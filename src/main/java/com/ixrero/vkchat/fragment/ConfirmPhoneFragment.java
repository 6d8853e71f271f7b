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
 * Sign-up step 1: the phone number, with its country code.
 */
public class ConfirmPhoneFragment extends NavigationalRoboFragment {
    private EditText phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_phone, container, false);
        phone = (EditText) view.findViewById(R.id.signup_phone);
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action moves to the next step, and returning true consumes it.
                onNavigationPressedListener.onNextButtonPressed();
                return true;
            }
        });
        return view;
    }

    /**
     * Digits only, country code first, without "+". Read from the field, which keeps its text
     * after the next step replaced this screen.
     */
    public String getPhone() {
        // Every non-digit is dropped. For example, "+1 (555) 010-99" gives "155501099", and text
        // with no digits gives "".
        return phone.getText().toString().replaceAll("[^0-9]", "");
    }
}
