/*
 * Bridges RPC callbacks to a blocking Future and to listeners. Each of the four RPCListener
 * callbacks wraps its outcome in an RPCResult and hands it to complete. complete stores the result
 * under this object's monitor, opens the latch that get waits on, and then calls whichever
 * listeners were already set. A listener set after completion is instead called at once on the
 * thread that sets it.
 */
package com.ixrero.mtproto.service.newnetwork;

import com.ixrero.mtproto.engine.OnDoneListener;
import com.ixrero.mtproto.engine.OnSuccessListener;
import com.ixrero.mtproto.event.Result;
import com.ixrero.mtproto.service.newnetwork.other.RPCListener;
import com.ixrero.mtproto.service.newnetwork.other.RPCResult;
import com.ixrero.mtproto.service.newnetwork.schema.TLObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending outcome of one submitted call. Listeners run on the thread that completes it (the
 * reader for results, the writer for timeouts), or at once if it is already done.
 */
public class MTProtoRequestFuture implements RPCListener, Future<RPCResult> {
    private final String expectedType;
    private final TelegramMTProtoClient client;
    /**
     * Counts down once, after result has been assigned. get and isDone read the latch rather than
     * result, so a waiting thread sees the stored result through the latch's happens-before
     * guarantee.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private RPCResult result;
    private OnDoneListener onDoneListener;
    private OnSuccessListener onSuccessListener;

    public MTProtoRequestFuture(String expectedType, TelegramMTProtoClient client) {
        this.expectedType = expectedType;
        this.client = client;
    }

    /**
     * Stores the listener under the monitor and returns if there is no result yet. Otherwise it
     * calls the listener after leaving the monitor, so the listener never runs while holding it.
     * Setting a second listener replaces the first.
     */
    public MTProtoRequestFuture setOnDoneListener(OnDoneListener listener) {
        synchronized (this) {
            onDoneListener = listener;
            if (result == null) {
                return this;
            }
        }
        listener.onDone(result);
        return this;
    }

    public MTProtoRequestFuture setOnSuccessListener(OnSuccessListener listener) {
        synchronized (this) {
            onSuccessListener = listener;
            if (result == null) {
                return this;
            }
        }
        // Only a SUCCESS result reaches the success listener. Errors, exceptions and timeouts are
        // visible only through the done listener or get.
        if (result.getResult() == Result.SUCCESS) {
            listener.onSuccess(result.getObject());
        }
        return this;
    }

    private void complete(RPCResult rpcResult) {
        OnDoneListener doneListener;
        OnSuccessListener successListener;
        synchronized (this) {
            // Listeners are read inside the monitor and called after it. A listener set before
            // this point runs here; one set afterwards finds result non-null and runs in its
            // setter, so each listener is called once.
            result = rpcResult;
            doneListener = onDoneListener;
            successListener = onSuccessListener;
        }
        // The latch is released before the listeners run, so a thread blocked in get can resume
        // while they are still executing.
        done.countDown();
        if (doneListener != null) {
            doneListener.onDone(rpcResult);
        }
        if (successListener != null && rpcResult.getResult() == Result.SUCCESS) {
            successListener.onSuccess(rpcResult.getObject());
        }
    }

    @Override
    public void onSuccess(TLObject result) {
        complete(new RPCResult(result));
    }

    @Override
    public void onError(int errorCode, String errorTag) {
        complete(new RPCResult(errorCode, errorTag));
    }

    @Override
    public void onException(Exception e) {
        complete(new RPCResult(e));
    }

    @Override
    public void onTimeout() {
        // A timeout is represented by an RPCResult built with no arguments.
        complete(new RPCResult());
    }

    /**
     * The request's message id is not known here, so a sent call cannot be withdrawn.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public RPCResult get() throws InterruptedException, ExecutionException {
        done.await();
        return result;
    }

    @Override
    public RPCResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // On a timeout this throws without changing any state, so the future can still complete
        // later and a later get will return the result.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result;
    }
}
