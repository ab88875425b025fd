/*
 * Fires when a conference timeout elapses: unless canceled, it asks the ConferenceService to
 * leave, posts ConferenceTimeoutNoParticipantsJoinedEvent carrying the timeout, and records that
 * it ran.
 */
package com.calvofen.sdk.services;

import com.calvofen.sdk.events.sdk.ConferenceTimeoutNoParticipantsJoinedEvent;
import com.calvofen.sdk.logger.CalvofenLogger;

import org.greenrobot.eventbus.EventBus;

class TimeoutRunnable implements Runnable {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private boolean mTriggered;
    private boolean mCanceled;
    private long mTimeout;
    private EventBus mEventBus;

    ConferenceService mService;

    private TimeoutRunnable() {
        this.setCanceled(false);
        this.mTriggered = false;
    }

    TimeoutRunnable(ConferenceService service, EventBus bus, long timeout) {
        this();

        mService = service;
        mEventBus = bus;
        mTimeout = timeout;
    }

    /**
     * Callers set this before run executes to make run do nothing.
     */
    void setCanceled(boolean canceled) {
        this.mCanceled = canceled;
    }

    private boolean isCanceled() {
        return this.mCanceled;
    }

    public void run() {
        if (!isCanceled()) {
            // The leave is not awaited; the event and the triggered flag follow immediately,
            // whatever the leave result.
            this.mService.leave()
                    .then(b -> Logger.d("run: auto leave"))
                    .error(Throwable::printStackTrace);
            this.mEventBus.post(new ConferenceTimeoutNoParticipantsJoinedEvent(this.mTimeout));
            this.mTriggered = true;
        }
    }

    boolean isTriggered() {
        return this.mTriggered;
    }
}
