package com.ixrero.vkchat.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the contacts sync adapter for the system's SyncManager. It runs in the app's process,
 * where the sync adapter finds the network client.
 */
public class SyncService extends Service {
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The adapter is static and built once under the lock, so every instance and bind of this
        // service share one SyncAdapter.
        synchronized (lock) {
            if (syncAdapter == null) {
                // The application context keeps the static adapter from holding on to this
                // service.
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
