/*
 * Shows the user's dialog list in a ListView and reports a tapped row's Peer to a replaceable
 * click listener. onViewCreated builds the DialogListAdapter, wires item clicks and the Delete
 * context menu, and registers with GlobalEventManager for contact, dialog and image events on the
 * UI thread; onDestroy unregisters the same event set. Every event handled in dispatch ends in the
 * same adapter refresh plus notifyDataSetChanged, so the rows are rebuilt from the adapter's
 * source and the event's payload is not read. changeFilter narrows the shown rows through the
 * adapter's filter.
 */
package com.ixrero.vkchat.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;
import com.ixrero.mtproto.engine.EventDispatcher;
import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.mtproto.engine.ThreadType;
import com.ixrero.mtproto.event.Event;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.service.newnetwork.other.Dialog;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.adapter.DialogListAdapter;

import org.holoeverywhere.LayoutInflater;

public class DialogListFragment extends BaseFragment implements EventDispatcher {
    private ListView chatList;

    private DialogListAdapter dialogListAdapter;
    /**
     * Taken here at construction and again in onViewCreated, so the delete handler uses the client
     * TelegramInstance returns when the view is made.
     */
    private TelegramClient telegramClient = TelegramInstance.getClient();

    /**
     * Item id of the single context-menu entry; onContextItemSelected compares against it.
     */
    private static final int DELETE_MENU_ITEM = 1;

    public static interface OnConversationClick {
        public void onConversationClick(Peer peer);
    }

    /**
     * The same array goes to register and unregister, so both calls cover exactly these three
     * types.
     */
    private static final Event.Type[] events = {Event.Type.CONTACTS_CHANGE, Event.Type.DIALOGS_DATA_CHANGED, Event.Type.DOWNLOADED_IMAGE};

    /**
     * No-op default, so a click before any listener is set does nothing instead of hitting a null.
     */
    private OnConversationClick onConversationClickListener = new OnConversationClick() {
        @Override
        public void onConversationClick(Peer peer) {}
    };

    @Override
    public void dispatch(Event event) {
        // Each case casts to the event subclass matching its type; any other type falls through
        // the switch and is ignored.
        switch (event.getType()) {
            case CONTACTS_CHANGE:
                onContactsChange((Event.OnContactsChange) event);
                break;
            case DIALOGS_DATA_CHANGED:
                onDialogsUpdate((Event.OnDialogsDataChanged) event);
                break;
            case DOWNLOADED_IMAGE:
                onDownloadedImage((Event.OnDownloadedImage) event);
                break;
        }
    }

    public void setOnConversationClickListener(OnConversationClick onConversationClickListener) {
        this.onConversationClickListener = onConversationClickListener;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // Only the dialog list gets the Delete entry; other views add nothing to the menu.
        if (v.getId() == R.id.chats_list) {
            menu.add(0,DELETE_MENU_ITEM,0,R.string.Delete);
        }
    }

    @Override
    public boolean onContextItemSelected(com.actionbarsherlock.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == DELETE_MENU_ITEM) {
            Peer peer = dialogListAdapter.getItem(info.position).getPeer();
            // The dialog is not removed here; the list updates once a DIALOGS_DATA_CHANGED event
            // arrives.
            telegramClient.dialogs.deleteDialog(peer);
        }
        // Returns true for every item, so the selection counts as handled even when it is not
        // Delete.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatList = (ListView) view.findViewById(R.id.chats_list);
        this.telegramClient = TelegramInstance.getClient();
        this.dialogListAdapter = new DialogListAdapter(getActivity());
        chatList.setAdapter(dialogListAdapter);

        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Dialog dialog = dialogListAdapter.getItem(position);
                Peer peer = dialog.getPeer();
                onConversationClickListener.onConversationClick(peer);
            }
        });
        registerForContextMenu(chatList);
        // Registered with ThreadType.UI, so the handlers can touch the adapter directly; onDestroy
        // undoes this.
        GlobalEventManager.register(this, ThreadType.UI, events);

    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.dialog_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        GlobalEventManager.unregister(this, events);
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A restored fragment gets its host back as the listener.
        if (getActivity() instanceof OnConversationClick) {
            setOnConversationClickListener((OnConversationClick) getActivity());
        }
    }

    public void onDialogsUpdate(Event.OnDialogsDataChanged event) {
        dialogListAdapter.refresh();
        dialogListAdapter.notifyDataSetChanged();
    }

    public void onContactsChange(Event.OnContactsChange event) {
        dialogListAdapter.refresh();
        dialogListAdapter.notifyDataSetChanged();
    }

    public void onDownloadedImage(Event.OnDownloadedImage event) {
        dialogListAdapter.refresh();
        dialogListAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the text to the adapter's Filter, which filters asynchronously and updates the list
     * when done.
     */
    public void changeFilter(String filter) {
        dialogListAdapter.getFilter().filter(filter);
    }
}
