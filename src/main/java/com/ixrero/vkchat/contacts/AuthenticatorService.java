/*
 * Creates one Authenticator in onCreate and hands its binder to every bind request. onCreate runs
 * before onBind, so the field is already set by then.
 */
package com.ixrero.vkchat.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account authenticator for the system's AccountManager.
 */
public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
