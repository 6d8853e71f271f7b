/*
 * Inflates the title step's layout and keeps its text field, which getChatTitle reads;
 * onCreateView must run first, since only it sets chatTitle.
 */
package com.ixrero.vkchat.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrero.vkchat.R;

import org.holoeverywhere.LayoutInflater;

/**
 * New group step 2: the group's title.
 */
public class SetupChatFragment extends BaseFragment {
    private EditText chatTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_chat_fragment, container, false);
        chatTitle = (EditText) view.findViewById(R.id.setup_chat_title);
        return view;
    }

    public String getChatTitle() {
        // The text is trimmed, so a title of only spaces comes back as an empty string.
        return chatTitle.getText().toString().trim();
    }
}
