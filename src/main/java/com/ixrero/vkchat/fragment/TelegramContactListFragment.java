/*
 * Lists all of the account's contacts, sorted, and reports a tap on a contact who is a user as a
 * USER Peer to OnContactSelectedListener. onAttach makes sure the adapter exists, then reads
 * contacts on a worker thread and posts them to the adapter through the activity's handler.
 * onCreateView binds that same adapter to the list and hides the progress bar when rows are
 * already loaded. The selection and checkable hooks are empty.
 */
package com.ixrero.vkchat.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.adapter.ContactListAdapter;
import com.ixrero.vkchat.contacts.ContactManagerNG;
import com.ixrero.vkchat.contacts.model.AggregatedContact;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class TelegramContactListFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {
    private ListView contactListView;
    private ProgressBar progressBar;
    private ContactListAdapter contactListAdapter;

    public interface OnContactSelectedListener {
        public void onContactSelected(Peer contact);
    }

    /**
     * No-op default keeps onItemClick from reaching a null before setOnContactSelectedListener is
     * called.
     */
    private OnContactSelectedListener onContactSelectedListener = new OnContactSelectedListener() {
        @Override
        public void onContactSelected(Peer peer) {
        }
    };

    public void setOnContactSelectedListener(OnContactSelectedListener onContactSelectedListener) {
        this.onContactSelectedListener = onContactSelectedListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires at least one account of the app's type and uses the first one returned.
        Account account = AccountManager.get(getActivity().getApplicationContext()).getAccountsByType("com.ixrero.vkchat")[0];
        final Handler handler = activity.getUserHandler();
        // The adapter must exist before the thread starts, since the posted runnable writes into
        // it.
        initAdaper();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Data is read on the worker thread; the adapter takes it and is notified on the
                // UI thread via the posted runnable.
                final List<AggregatedContact> contacts = ContactManagerNG.getAllContactsSorted(getActivity(), account);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        contactListAdapter.setContacts(contacts);
                        contactListAdapter.notifyDataSetChanged();
                        // progressBar is null if the data arrives before onCreateView; that method
                        // then hides the bar itself when the adapter has rows.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    private void initAdaper() {
        // Creates the adapter only once, so a later attach or the call from onCreateView keeps the
        // existing adapter and its contacts.
        if (contactListAdapter == null) {
            contactListAdapter = new ContactListAdapter(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        android.view.View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        contactListView = (ListView) view.findViewById(R.id.contacts_list);
        progressBar = (ProgressBar) view.findViewById(R.id.contact_list_progress);

        contactListView.setAdapter(contactListAdapter);
        contactListAdapter.notifyDataSetChanged();
        // A nonzero count means the load already finished, for example when the view is rebuilt
        // for a fragment still attached, so the spinner is hidden here.
        if (contactListAdapter.getCount() != 0) {
            progressBar.setVisibility(View.GONE);
        }
        contactListView.setOnItemClickListener(this);
        initAdaper();

        return view;
    }

    /**
     * Returns the list found in onCreateView; null before the view is created.
     */
    public ListView getContactListView() {
        return contactListView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row through the ListView's adapter, which is contactListAdapter as set in
        // onCreateView.
        AggregatedContact info = (AggregatedContact) contactListView.getAdapter().getItem(position);
        // A device contact who is not a user (user id 0) starts and returns nothing.
        if (info.getUserId() != 0) {
            onContactSelectedListener.onContactSelected(new Peer(Peer.Type.USER, info.getUserId()));
        }
    }

    public void enableCheckable() {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
