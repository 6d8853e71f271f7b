package com.ixrero.vkchat.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;

import com.ixrero.mtproto.enums.InputPhoneContact;
import com.ixrero.mtproto.service.newnetwork.TelegramClient;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;
import com.ixrero.mtproto.vk.objects.ImportedContact;
import com.ixrero.vkchat.contacts.model.AggregatedContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the device's phone contacts to the chat service for import, then creates or updates raw
 * contacts in this account for the users that match.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String SYNC_MARKER_KEY = "com.ixrero.vkchat.marker";
    private static final String TAG = "SyncAdapter";
    private final TelegramClient telegramClient = TelegramInstance.getClient();
    private final Context context;
    private final AccountManager accountManager;
    private static final boolean NOTIFY_AUTH_FAILURE = true;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        accountManager = AccountManager.get(context);
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter.
     * {@link AbstractThreadedSyncAdapter} guarantees that this will be called on a non-UI thread,
     * so it is safe to perform blocking I/O here.
     *
     * @param account    User account for sync
     * @param extras     Adapter-specific parameters
     * @param authority  Provider authority (NB: not used here)
     * @param provider   Content provider (NB: not used here)
     * @param syncResult Sync stats.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            StringBuilder sb = new StringBuilder();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    sb.append(key + "[" + extras.get(key) + "] ");
                }
            }
            Log.d(TAG, "onPerformSync for account[" + account.name + "]. Extras: " + sb.toString());
            // By default, contacts from a 3rd party provider are hidden in the contacts
            // list. So let's set the flag that causes them to be visible, so that users
            // can actually see these contacts.
            ContactManagerNG.setAccountContactsVisibility(getContext(), account, true);

            // Get an authtoken from the AccountManager
            accountManager.blockingGetAuthToken(account, AccountParams.AUTHTOKEN_TYPE, NOTIFY_AUTH_FAILURE);
            //fetch all account contacts locally before sync
            List<AggregatedContact> localContacts = ContactManagerNG.getContacts(context, account);
            if (localContacts.size() != 0) {
                List<InputPhoneContact> inputPhoneContacts = new ArrayList<>();
                for (AggregatedContact aggregatedContact : localContacts) {
                    inputPhoneContacts.add(new InputPhoneContact(aggregatedContact.getContactId(), aggregatedContact.getPhoneNumber(),
                            aggregatedContact.getFirstName(), aggregatedContact.getLastName()));
                }
                List<ImportedContact> importedContacts = telegramClient.users.importContactsSync(inputPhoneContacts);
                if (importedContacts == null) { // the import failed
                    syncResult.stats.numIoExceptions++;
                    return;
                }
                List<AggregatedContact> contactsToUpdate = new ArrayList<>();
                for (ImportedContact importedContact : importedContacts) {
                    // The client id comes back as a long and is narrowed to int, matching the int
                    // contact id that was sent.
                    contactsToUpdate.add(new AggregatedContact(importedContact.getUserId(), (int) importedContact.getClientId()));
                }
                ContactManagerNG.updateContacts(contactsToUpdate, context, account);
            }
        } catch (final AuthenticatorException e) {
            Log.e(TAG, "AuthenticatorException", e);
            // An authentication failure is counted here as a parse exception. A cancelled
            // operation is logged but not counted.
            syncResult.stats.numParseExceptions++;
        } catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledExcetpion", e);
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
        } catch (final ParseException e) {
            Log.e(TAG, "ParseException", e);
            syncResult.stats.numParseExceptions++;
        }
    }
}
