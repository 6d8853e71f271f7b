/*
 * Shows the contact list fragment for one of two uses: opening a dialog with the chosen contact
 * or, when started with the action "pick", handing the chosen contact back to the caller. onCreate
 * reads the mode from the intent, adds or recovers the fragment, and registers itself as the
 * fragment's listener. onContactSelected then branches on that mode.
 */
package com.ixrero.vkchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.ixrero.mtproto.vk.persistence.serializable.Peer;
import com.ixrero.vkchat.R;
import com.ixrero.vkchat.fragment.TelegramContactListFragment;

public class ContactListActivity extends CompatRoboActivity implements TelegramContactListFragment.OnContactSelectedListener {

    private TelegramContactListFragment contactListFragment;
    /**
     * Set only by processIntent, which must run before any contact can be selected.
     */
    private boolean pickEnabled = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.contacts_actionbar, menu);

        return true;
    }

    private void processIntent(Intent intent) {
        if ("pick".equals(intent.getAction())) {
            pickEnabled = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts);

        processIntent(getIntent());


        FragmentManager fragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager restores the list, which only needs its listener again.
        if (savedInstanceState == null) {
            contactListFragment = new TelegramContactListFragment();
            contactListFragment.setOnContactSelectedListener(this);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.contact_list_wrapper, contactListFragment);
            fragmentTransaction.commit();
        } else {
            // The recovered fragment is the one restored under the same container id.
            contactListFragment = (TelegramContactListFragment) fragmentManager.findFragmentById(R.id.contact_list_wrapper);
            contactListFragment.setOnContactSelectedListener(this);
        }

        initActionBar();

    }

    public void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.SelectContact));
    }

    /**
     * The superclass's result is ignored and every item reports as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.contacts_create_chat:
                Intent intent = new Intent(this, CreateChatActivity.class);
                startActivity(intent);
                // Finishes so that going back skips this list after a chat has been created.
                finish();
                break;
            default:
                // unhandled item click, sent to super()
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onContactSelected(Peer peer) {

        // In pick mode, the Peer is returned under "PEER" with RESULT_OK, and ChatEditActivity
        // reads it for its add-member request.
        if (pickEnabled) {
            Intent result = new Intent();
            result.putExtra("PEER", peer);
            setResult(RESULT_OK, result);

            finish();
        } else {
            Intent intent = new Intent(ContactListActivity.this, DialogActivity.class);
            intent.putExtra("PEER", peer);
            startActivity(intent);
            // Finishes so this list is not left behind the opened dialog.
            finish();
        }

    }
}
