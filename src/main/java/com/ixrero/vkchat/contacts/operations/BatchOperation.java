package com.ixrero.vkchat.contacts.operations;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Queues contacts provider operations and applies them as one batch.
 */
public class BatchOperation {
    private static final String TAG = "BatchOperation";
    private final ContentResolver resolver;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public BatchOperation(Context context, ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * The index the next added operation will get, which ContactOperations keeps as a back
     * reference.
     */
    public int size() {
        return operations.size();
    }

    /**
     * Order matters: back references point to positions in this list.
     */
    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /**
     * Applies the queued operations, if any, and empties the queue. A failed batch is logged and
     * dropped.
     */
    public void execute() {
        // An empty queue sends nothing to the provider.
        if (operations.isEmpty()) {
            return;
        }
        try {
            // Everything goes in one applyBatch call, so back references resolve against indexes
            // in this same list.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.e(TAG, "applyBatch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "applyBatch failed", e);
        }
        // Cleared after a failure too, so a later execute never retries the failed batch.
        operations.clear();
    }
}
