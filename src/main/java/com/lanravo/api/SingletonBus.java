package com.lanravo.api;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide event bus between the SDK's screens. Events are delivered on the main thread,
 * wherever they are posted from. While the bus is paused (the listening screen is not in front),
 * events are kept and delivered in order when it is resumed.
 * <p/>
 * register, unregister and setPaused are called on the main thread.
 */
public enum SingletonBus {
    INSTANCE;

    private final Bus mBus = new Bus();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Object> mPausedEvents = new ArrayList<>();
    /**
     * Read and written only on the main thread: post moves delivery there, and setPaused is called
     * there.
     */
    private boolean mPaused;

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public void post(final Object event) {
        // On the main thread the event is delivered before post returns. From other threads it
        // waits in the main Handler's queue, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    /**
     * Resuming delivers the events kept while paused, oldest first.
     */
    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            // Copied and cleared first: events posted by subscribers while the kept ones go out
            // are added to a fresh list and come after them.
            List<Object> events = new ArrayList<>(mPausedEvents);
            mPausedEvents.clear();
            for (Object event : events) {
                // Goes to mBus directly, so if a subscriber pauses the bus mid-loop, the rest of
                // the kept events still go out.
                mBus.post(event);
            }
        }
    }

    private void deliver(Object event) {
        if (mPaused) {
            mPausedEvents.add(event);
        } else {
            mBus.post(event);
        }
    }
}
