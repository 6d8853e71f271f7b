/*
 * AccountManager reaches it through AuthenticatorService, and only getAuthToken and hasFeatures
 * give real answers. The token is one of two fixed AccountParams values, chosen at call time from
 * the shared client's sign-in state, so nothing is stored per account. Adding, confirming or
 * updating credentials returns null, and editing properties throws.
 */
package com.ixrero.vkchat.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.ixrero.mtproto.service.newnetwork.TelegramInstance;

/**
 * Authenticates the account that SignupActivity adds after sign-in. The network session holds the
 * real credentials, so the auth token only tells whether that session is signed in.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public Authenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        // Echoes the account's name and type next to the token under the AccountManager result
        // keys.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Checked on each request, so after sign-out the same account receives the FAIL value
        // without being removed or added again.
        result.putString(AccountManager.KEY_AUTHTOKEN, TelegramInstance.getClient().auth.isAuthenticated()
                ? AccountParams.AUTHTOKEN_VALUE_OK : AccountParams.AUTHTOKEN_VALUE_FAIL);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports false for any requested features, including an empty list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // Returns null, as do the next three methods: no result bundle or intent is offered.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Throws on every call, unlike the methods above, which return null.
        throw new UnsupportedOperationException();
    }
}
