/*
 * updatePhone must run before onCreateView, which shows the stored number. The code and timer
 * fields exist only once the view is made, so getCode, setCode and updateTimerLabel need the view.
 * Any editor action in the code field asks the navigation listener to advance, as the Next button
 * would.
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
 * Sign-up step 2: the code sent to the phone, and the seconds left until a voice call.
 */
public class ConfirmCodeFragment extends NavigationalRoboFragment {
    private String phone;
    private EditText code;
    private TextView timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_code, container, false);
        ((TextView) view.findViewById(R.id.signup_code_phone)).setText(getString(R.string.CodeSentTo, "+" + phone));
        code = (EditText) view.findViewById(R.id.signup_code);
        timer = (TextView) view.findViewById(R.id.signup_code_timer);
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Advances for every action id, including Enter key events, and reports the action
                // as handled.
                onNavigationPressedListener.onNextButtonPressed();
                return true;
            }
        });
        return view;
    }

    /**
     * Called before this screen is shown; the number appears once the view is made.
     */
    public void updatePhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        // Trimmed, so padded input such as " 12345 " gives "12345".
        return code.getText().toString().trim();
    }

    public void setCode(String code) {
        this.code.setText(code);
    }

    public void updateTimerLabel(int seconds) {
        // Any positive count shows the countdown, and 0 or less switches to the calling text: 1
        // shows the countdown, 0 shows calling.
        timer.setText(seconds > 0 ? getString(R.string.CallIn, seconds) : getString(R.string.Calling));
    }
}
