/*
 * Handles a hardware video encoder initialisation failure reported through WebRTC's
 * MediaCodecVideoHelperFactory. It stores the throwable, then on the main handler posts
 * UnrecoverableHardwareVideoEncoderEvent on the default bus and stops local video. One static
 * instance exists. register hooks both the factory's static listener and the default bus, and
 * unregister clears both. A JOINED status event resets the stored exception to null.
 */
package com.calvofen.sdk.services.conference;

import android.os.Handler;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v3.UnrecoverableHardwareVideoEncoderEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.handlers.Handlers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.MediaCodecVideoHelperFactory;

public class ConferenceWarnVideoIssue {
    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    public static ConferenceWarnVideoIssue instance = new ConferenceWarnVideoIssue();

    private Events events;

    private Handler handler;

    public Throwable exception;

    private ConferenceWarnVideoIssue() {
        events = new Events();
        handler = Handlers.main();
    }

    public void register() {
        // The listener slot is a single static field, so setting it replaces whatever listener was
        // there before.
        MediaCodecVideoHelperFactory.hardwareEncoderFailedInitListener = events;
        if (!EventBus.getDefault().isRegistered(events)) EventBus.getDefault().register(events);
    }

    public void unregister() {
        MediaCodecVideoHelperFactory.hardwareEncoderFailedInitListener = null;
        if (EventBus.getDefault().isRegistered(events)) EventBus.getDefault().unregister(events);
    }

    private void onHardwareEncoderInitFailed(Throwable throwable) {
        exception = throwable;
        // The exception is stored at once, while the event post and stopVideo run later on the
        // main handler rather than in the calling thread.
        handler.post(() -> {
            Logger.d("automatically stop video...");
            postException();
            CalvofenSDK.conference().stopVideo()
                    .then(result -> Logger.d("automatically stop video... result " + result))
                    .error(error -> Logger.e("automatically stop video... error ", error));
        });
    }

    /**
     * Posts whatever exception is currently stored. That is null before any failure or after a
     * JOINED reset.
     */
    public void postException() {
        EventBus.getDefault().post(new UnrecoverableHardwareVideoEncoderEvent(exception));
    }

    public class Events implements MediaCodecVideoHelperFactory.IOnHardwareEncoderFailedInitListener {
        @Override
        public void onHardwareEncoderInitFailed(Throwable throwable) {
            ConferenceWarnVideoIssue.this.onHardwareEncoderInitFailed(throwable);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ConferenceStatusUpdatedEvent event) {
            if (ConferenceStatus.JOINED == event.state) {
                exception = null;
            }
        }
    }
}
