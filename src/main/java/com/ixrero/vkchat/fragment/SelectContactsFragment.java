/*
 * Lets the user tick contacts from the app's account in a ListView and keeps the chosen user ids
 * in selectedIds. onAttach creates the adapter over that list and loads contacts on a background
 * thread, handing them to the adapter through the activity's handler; onCreateView binds the
 * adapter and hides the progress bar if rows are already there. Each row click toggles the row's
 * checkbox, adds or removes the user id, and reports the new count to the OnContactSelected
 * listener. The ids survive recreation through onSaveInstanceState and onCreate.
 */
package com.ixrero.vkchat.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.persistence.User;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.adapter.SelectableContactListAdapter;
import com.ixrero.vkchat.contacts.ContactManagerNG;
import com.ixrero.vkchat.contacts.model.AggregatedContact;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectContactsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView contactListView;
    private ProgressBar progressBar;
    private SelectableContactListAdapter selectableContactListAdapter;
    private TelegramClient telegramClient = TelegramInstance.getClient();
    /**
     * The same list object is given to the adapter and returned by getSelectedIds, so every change
     * here is visible to both.
     */
    private List<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * Default listener only logs, so clicks before setOnContactSelected reach an object instead of
     * null.
     */
    private OnContactSelected onContactSelected = new OnContactSelected() {
        @Override
        public void selectionChanged(int selectedNum) {
            logger.info("OnContactSelected stub");
        }

    };

    private static final Logger logger = LoggerFactory.getLogger(SelectContactsFragment.class);

    public interface OnContactSelected {
        public void selectionChanged(int selectedNum);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        final Handler handler = activity.getUserHandler();
        selectableContactListAdapter = new SelectableContactListAdapter(activity, selectedIds);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Requires at least one account of the app's type and uses the first one returned.
                Account account = AccountManager.get(getActivity().getApplicationContext()).getAccountsByType("com.ixrero.vkchat")[0];
                final List<AggregatedContact> contacts = ContactManagerNG.getTelegramContacts(activity, account);
                // Contacts are set and notifyDataSetChanged is called together on the UI thread,
                // so the ListView only sees the change there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectableContactListAdapter.setContacts(contacts);
                        selectableContactListAdapter.notifyDataSetChanged();
                        // progressBar is still null if the load ends before onCreateView runs.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment restored with its screen takes back the ids picked before.
        if (savedInstanceState != null) {
            selectedIds.addAll(savedInstanceState.getIntegerArrayList("SELECTED_IDS"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into a new ArrayList because putIntegerArrayList takes an ArrayList rather than
        // any List.
        outState.putIntegerArrayList("SELECTED_IDS", new ArrayList<Integer>(selectedIds));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        contactListView = (ListView) view.findViewById(R.id.contacts_list);

        contactListView.setAdapter(selectableContactListAdapter);
        contactListView.setOnItemClickListener(this);
        selectableContactListAdapter.notifyDataSetChanged();

        progressBar = (ProgressBar) view.findViewById(R.id.contact_list_progress);
        // A nonzero count means the load already finished while progressBar was null, so the bar
        // is hidden here instead.
        if (selectableContactListAdapter.getCount() != 0) {
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's checkbox state decides the toggle: checked means the id is removed, unchecked
        // means it is added.
        CheckBox cb = (CheckBox) view.findViewById(R.id.contact_select_checkbox);
        AggregatedContact aggregatedContact = selectableContactListAdapter.getItem(position);
        User user = telegramClient.users.getUser(aggregatedContact.getUserId());
        if (cb.isChecked()) {
            cb.setChecked(false);
            // Boxed so List.remove(Object) drops the matching id; remove(int) would treat the id
            // as an index.
            selectedIds.remove(new Integer(user.getId()));
        } else {
            cb.setChecked(true);
            selectedIds.add(user.getId());
        }
        // Reports the size after the change; ticking two rows then unticking one reports 1.
        onContactSelected.selectionChanged(selectedIds.size());
    }

    public void setOnContactSelected(OnContactSelected onContactSelected) {
        this.onContactSelected = onContactSelected;
    }

    /**
     * Returns the live list, not a copy, so callers see later clicks and their own changes affect
     * the selection.
     */
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }
}
