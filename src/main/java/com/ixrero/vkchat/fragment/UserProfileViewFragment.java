/*
 * Shows one user's profile (avatar, name, and either an online status or a last-seen line) and can
 * switch to an edit mode that renames the contact. The caller must supply the Peer through setPeer
 * before onCreateView, which looks up the User for it; the peer is also kept across recreation
 * through the saved state. Between onCreate and onDestroy the fragment gets contact changes from
 * GlobalEventManager and redraws avatar and text on each one. Edit mode swaps the view and edit
 * layouts and installs a custom action bar whose done button saves the names on a background
 * thread.
 */
package com.ixrero.vkchat.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.mtproto.vk.persistence.serializable.UserStatus;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.contacts.ContactManagerNG;
import com.ixrero.vkchat.utils.ImageReceiver;
import com.ixrero.vkchat.utils.StringUtils;
import com.ixrero.vkchat.widget.AsyncImageView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;

public class UserProfileViewFragment extends BaseFragment implements EventDispatcher {
    AsyncImageView avatar;
    TextView name, status, lastseen;
    LinearLayout viewLayout, editLayout;

    /**
     * True while the edit layout is shown; onEditContact toggles on it.
     */
    boolean editModeEnabled;
    private Peer peer;
    /**
     * Action bar display options captured when edit mode starts and put back when it ends.
     */
    int sourceDisplayOptions;
    EditText firstNameEdit;
    EditText lastNameEdit;

    User user;
    private TelegramClient telegramClient = TelegramInstance.getClient();
    private ImageReceiver imageReceiver = ImageReceiver.getInstance();

    /**
     * Passed to both register and unregister, so the fragment only gets CONTACTS_CHANGE.
     */
    private static final Event.Type[] events = {Event.Type.CONTACTS_CHANGE};

    @Override
    public void dispatch(Event event) {
        switch (event.getType()) {
            case CONTACTS_CHANGE:
                onContactsChange((Event.OnContactsChange) event);
                break;
        }
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.user_profile_view_fragment, container, false);

        avatar = (AsyncImageView) view.findViewById(R.id.profile_view_avatar);
        name = (TextView) view.findViewById(R.id.profile_view_name);
        status = (TextView) view.findViewById(R.id.profile_view_onlinestatus);
        lastseen = (TextView) view.findViewById(R.id.profile_view_lastseen);

        viewLayout = (LinearLayout) view.findViewById(R.id.profile_view_info);

        editLayout = (LinearLayout) view.findViewById(R.id.profile_edit_info);
        firstNameEdit = (EditText) view.findViewById(R.id.profile_edit_first_name);
        lastNameEdit = (EditText) view.findViewById(R.id.profile_edit_last_name);


        // Needs peer already set, by setPeer or by onCreate restoring it; the User kept in the
        // field feeds initAvatar and initData.
        user = telegramClient.users.getUser(peer.getUserId());

        initAvatar();
        initData();

        return view;
    }

    private void initAvatar() {
        avatar.setUserAvatar(user);
    }

    private void initData() {
    	name.setText(StringUtils.getPeerName(peer));
// Online users get the status line and everyone else the last-seen line, both filled with the same
// getPeerStatusString text.
if (user.getStatus().getType() == UserStatus.Status.ONLINE) {
            status.setVisibility(View.VISIBLE);
status.setText(StringUtils.getPeerStatusString(peer));
            lastseen.setVisibility(View.GONE);
        } else {
            status.setVisibility(View.GONE);
            lastseen.setVisibility(View.VISIBLE);
lastseen.setText(StringUtils.getPeerStatusString(peer));
        }
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("PEER", peer);
    }

    public void onContactsChange(Event.OnContactsChange event) {
        // Redraws from the User fetched in onCreateView; the field is not reloaded here.
        initAvatar();
        initData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored with its screen takes back the peer it was given.
        if (savedInstanceState != null) {
            peer = (Peer) savedInstanceState.getSerializable("PEER");
        }
        // Registered for the UI thread, so onContactsChange can update views directly.
        GlobalEventManager.register(this, ThreadType.UI, events);
    }

    @Override
    public void onDestroy() {
        GlobalEventManager.unregister(this, events);
        super.onDestroy();
    }

    private void enableEditMode(boolean enabled) {
        editModeEnabled = enabled;
        if (enabled) {
            viewLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            // Saved before the custom view is enabled, so leaving edit mode restores the earlier
            // bar exactly.
            sourceDisplayOptions = getSupportActionBar().getDisplayOptions();
            getSupportActionBar().setCustomView(R.layout.userinfo_ab_edit);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        } else {
            viewLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            getSupportActionBar().setDisplayOptions(sourceDisplayOptions);
        }
    }

    public void onEditContact(Activity activity) {
        if (editModeEnabled) {
            enableEditMode(false);
        } else {
            enableEditMode(true);
            // The done button lives in the custom action bar view, so it can only be found through
            // the activity after enableEditMode(true) has installed that view.
            Button doneEdit = (Button) getActivity().findViewById(R.id.userinfo_edit_done);
            // Fetched anew so the edit fields start from the current first and last name.
            User user = telegramClient.users.getUser(peer.getUserId());
            firstNameEdit.setText(user.getFirstName());
            lastNameEdit.setText(user.getLastName());
            doneEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateUserName(peer.getUserId(), firstNameEdit.getText().toString(), lastNameEdit.getText().toString());
                    // The header is updated at once from the fields, joined by a space, without
                    // waiting for the background save.
                    name.setText(firstNameEdit.getText().toString() + " " + lastNameEdit.getText().toString());
                    enableEditMode(false);
                }
            });
        }
    }

    /**
     * Runs the contact update on a new thread so the click handler returns immediately; no result
     * comes back to the fragment.
     */
    private void updateUserName(final int userId, final String firstName, final String lastName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactManagerNG.updateUserById(getActivity(), userId, firstName, lastName);
            }
        }).start();
    }
}
