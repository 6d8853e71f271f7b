/*
 * Screen that lists the user's blocked contacts and lets them block another user. On create it
 * registers for three event types on the UI thread and requests the blocked list; the response
 * either creates the adapter or replaces its data. Picking a user from ContactListActivity sends a
 * block request. The block response shows a toast and requests the list again, so the screen
 * refreshes through the same onGetBlocked path. Image downloads only redraw the rows.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.Subscriber;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.ContactBlocked;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.activity.actions.ActivityActions;
import com.ixrero.vkchat.adapter.BlockedContactsAdapter;

import org.holoeverywhere.widget.ListView;

import java.util.ArrayList;

public class BlockedContactsActivity extends CompatRoboActivity implements EventDispatcher {

    private ListView blockedContactsList;
    /**
     * The same array is passed to both register and unregister, so both calls cover exactly these
     * event types.
     */
    private final Event.Type[] events = {
            Event.Type.DOWNLOADED_IMAGE,
            Event.Type.GET_BLOCKED_RESPONSE,
            Event.Type.BLOCK_USER_RESPONSE,
    };

    @Override
    public void dispatch(Event event) {
        // Each case casts the event to the subclass that matches its type; any other type is
        // ignored.
        switch (event.getType()) {
            case DOWNLOADED_IMAGE:
                onDownloadedImage(((Event.OnDownloadedImage) event));
                break;
            case GET_BLOCKED_RESPONSE:
                onGetBlocked(((Event.OnGetBlockedResponse) event));
                break;
            case BLOCK_USER_RESPONSE:
                onBlockUser((Event.OnBlockUserResponse) event);
                break;
        }
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.BlockedUsers));
    }

    private void initLayout() {
        setContentView(R.layout.blocked_contacts);

        blockedContactsList = (ListView) findViewById(R.id.blocked_contacts_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.chat_edit_menu, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
        initActionBar();

        // The listener is registered before the request below is sent, so it is already in place
        // when the response is dispatched.
        GlobalEventManager.register(this, ThreadType.UI, events);

        // Requests the blocked contacts with arguments 0 and 100 and an empty list; the result
        // arrives as GET_BLOCKED_RESPONSE and is handled by onGetBlocked.
        TelegramInstance.getClient().users.getBlocked(Subscriber.ui(this), 0, 100, new ArrayList<ContactBlocked>());
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching this activity after it is destroyed.
        GlobalEventManager.unregister(this, events);
        super.onDestroy();
    }

    public void onDownloadedImage(Event.OnDownloadedImage event) {
        // the blocked list may not have arrived yet
        if (blockedContactsList.getAdapter() == null) {
            return;
        }
        ((BaseAdapter) blockedContactsList.getAdapterSource()).notifyDataSetChanged();
    }

    public void onGetBlocked(Event.OnGetBlockedResponse event) {
        // The first response creates the adapter; later responses, such as the one that follows a
        // block, reuse it and only swap its list.
        if (blockedContactsList.getAdapter() == null) {
            blockedContactsList.setAdapter(new BlockedContactsAdapter(this, event.getBlocked()));
        } else {
            ((BlockedContactsAdapter) blockedContactsList.getAdapterSource()).setBlockedList(event.getBlocked());
        }
    }

    public void onBlockUser(Event.OnBlockUserResponse event) {
        // The toast reports the block result, and the list is fetched again in either case.
        if (event.getResult() != Result.SUCCESS) {
            Toast.makeText(this, "Error blocking user", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "User blocked", Toast.LENGTH_LONG).show();
        }
        // Fetching the list again lets onGetBlocked update the existing adapter so it includes the
        // newly blocked user.
        TelegramInstance.getClient().users.getBlocked(Subscriber.ui(this), 0, 100, new ArrayList<ContactBlocked>());
    }

    public void onAddMember(MenuItem menuItem) {
        Intent addContactsIntent = new Intent(this, ContactListActivity.class);
        // Opens the contact list with the action "pick"; the chosen user comes back to
        // onActivityResult.
        addContactsIntent.setAction("pick");
        // Request code PICK_USER must match the check in onActivityResult.
        startActivityForResult(addContactsIntent, ActivityActions.PICK_USER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == ActivityActions.PICK_USER) {
            // The picked user is read from the PEER extra as a Peer, and its user id goes to
            // blockUser, whose response arrives as BLOCK_USER_RESPONSE.
            Peer peer = ((Peer) data.getExtras().get("PEER"));
            TelegramInstance.getClient().users.blockUser(peer.getUserId(), Subscriber.ui(this));
        }
    }
}
