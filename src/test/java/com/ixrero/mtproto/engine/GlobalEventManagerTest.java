/*
 * Checks two parts of the event engine under Robolectric. A subscriber registered for the UI
 * thread gets an event fired on another thread on the main thread, once the main looper runs, and
 * gets nothing after unregistering. The thread pool runs submitted work, and a timer keeps calling
 * its listener until it is unregistered.
 */
package com.ixrero.mtproto.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixrero.mtproto.event.Event;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GlobalEventManagerTest {

    /**
     * Records the last event and the thread it arrived on, for the assertions.
     */
    static class Recorder implements EventDispatcher {
        Event event;
        Thread thread;

        @Override
        public void dispatch(Event event) {
            this.event = event;
            this.thread = Thread.currentThread();
        }
    }

    @Test
    public void uiSubscriberGetsEventFiredElsewhereOnMainThread() throws Exception {
        Recorder recorder = new Recorder();
        Event.Type[] types = {Event.Type.CONTACTS_CHANGE};
        GlobalEventManager.register(recorder, ThreadType.UI, types);
        final Event event = new Event.OnContactsChange();
        Thread poster = new Thread(new Runnable() {
            public void run() {
                GlobalEventManager.fire(event);
            }
        });
        poster.start();
        poster.join();
        // Robolectric does not run the main looper by itself, so the posted dispatch happens only
        // here.
        ShadowLooper.idleMainLooper();
        assertSame(event, recorder.event);
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);

        recorder.event = null;
        GlobalEventManager.unregister(recorder, types);
        // The same event fired after unregister must reach the recorder neither directly nor
        // through the looper.
        GlobalEventManager.fire(event);
        ShadowLooper.idleMainLooper();
        assertEquals(null, recorder.event);
    }

    @Test
    public void poolRunsWorkAndTimerTicksUntilUnregistered() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        GlobalEventManager.toTP(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        final AtomicInteger ticks = new AtomicInteger();
        final CountDownLatch twice = new CountDownLatch(2);
        EventTimerListener listener = new EventTimerListener() {
            public void onTimer() {
                ticks.incrementAndGet();
                twice.countDown();
            }
        };
        GlobalEventManager.registerTimer(listener, 20);
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        GlobalEventManager.unregisterTimer(listener);
        // The first wait lets any tick already under way finish, so the count read after it is
        // final; the second wait would reveal any later tick.
        Thread.sleep(50);
        int stopped = ticks.get();
        Thread.sleep(100);
        assertEquals(stopped, ticks.get());
    }
}
