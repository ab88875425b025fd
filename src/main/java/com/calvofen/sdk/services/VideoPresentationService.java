/*
 * Controls a shared video presentation by pairing REST calls with server events. Each public
 * action sends its request and hands its solver, together with the list for that action, to
 * consumeInternalCall. When the matching event arrives, onInternalServiceEvent updates the stored
 * VideoPresentation, reposts the event on the bus, then passes the presentation and the same list
 * to tryUnlock. The inherited presentations list holds started presentations, looked up by key
 * through getPresentationInformation.
 */
package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.network.endpoints.IRestApiVideoPresentation;
import com.calvofen.sdk.services.abstracts.AbstractPresentationService;
import com.calvofen.sdk.services.presentation.PresentationState;
import com.calvofen.sdk.services.presentation.video.VideoPresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@AnnotationService(
        service = AnnotationServiceType.VideoPresentationService,
        slug = "android-client-sdk-videopresentationservice",
        metadata = {
                @Metadata(key = "title", value = "Video Presentation Service SDK for Android | Dolby.io"),
                @Metadata(key = "description", value = "The Video Presentation Service allows an application to share a hosted video file with the participants, and synchronously control the playback for all participants."),
        }
)
public class VideoPresentationService extends AbstractPresentationService<VideoPresentation, IRestApiVideoPresentation> {
    // One list per action; the action methods pass their list to consumeInternalCall and the
    // matching event handler passes the same list to tryUnlock.
    private List<Solver<VideoPresentation>> mCachePausedSolvers;
    private List<Solver<VideoPresentation>> mCachePlaySolvers;
    private List<Solver<VideoPresentation>> mCacheSeekSolvers;
    private List<Solver<VideoPresentation>> mCacheStartedSolvers;
    private List<Solver<VideoPresentation>> mCacheStoppedSolvers;

    public VideoPresentationService(SdkEnvironmentHolder dependencyHolder) {
        super(dependencyHolder);
        this.mCacheStartedSolvers = new ArrayList<>();
        this.mCacheStoppedSolvers = new ArrayList<>();
        this.mCachePausedSolvers = new ArrayList<>();
        this.mCachePlaySolvers = new ArrayList<>();
        this.mCacheSeekSolvers = new ArrayList<>();
        this.registerEventBus();
    }

    /**
     * @inherit
     */
    @Override
    protected IRestApiVideoPresentation service() {
        return getWebService(IRestApiVideoPresentation.class);
    }

    // An unknown key yields a fresh presentation with an empty URL, which gets the event URL,
    // joins the list and becomes STARTED.
    void onInternalServiceEvent(VideoPresentationStarted event) {
        VideoPresentation presentation = this.getPresentationInformation(event.key);
        presentation.url = event.url;
        presentations.add(presentation);
        presentation.state = PresentationState.STARTED;
        presentation.lastSeekTimestamp = event.timestamp;

        // The event is reposted before the solvers are unlocked.
        this.getEventBus().post(event);
        this.tryUnlock(presentation, this.mCacheStartedSolvers);
    }

    // Marked STOP and removed from the list; for an unknown key the removal does nothing, but
    // waiting solvers are still unlocked with the detached object.
    void onInternalServiceEvent(VideoPresentationStopped event) {
        VideoPresentation presentation = this.getPresentationInformation(event.key);
        presentation.state = PresentationState.STOP;
        presentations.remove(presentation);

        this.getEventBus().post(event);
        this.tryUnlock(presentation, this.mCacheStoppedSolvers);
    }

    // For an unknown key the state and timestamp land on a detached object that is not stored, so
    // getCurrentPresentation will not see it.
    void onInternalServiceEvent(VideoPresentationPaused event) {
        VideoPresentation presentation = this.getPresentationInformation(event.key);
        presentation.state = PresentationState.PAUSED;
        presentation.lastSeekTimestamp = event.timestamp;

        this.getEventBus().post(event);
        this.tryUnlock(presentation, this.mCachePausedSolvers);
    }

    void onInternalServiceEvent(VideoPresentationPlay event) {
        VideoPresentation presentation = this.getPresentationInformation(event.key);
        presentation.state = PresentationState.PLAY;
        presentation.lastSeekTimestamp = event.timestamp;

        this.getEventBus().post(event);
        this.tryUnlock(presentation, this.mCachePlaySolvers);
    }

    void onInternalServiceEvent(VideoPresentationSeek event) {
        VideoPresentation presentation = this.getPresentationInformation(event.key);
        presentation.state = PresentationState.SEEK;
        presentation.lastSeekTimestamp = event.timestamp;

        this.getEventBus().post(event);
        this.tryUnlock(presentation, this.mCacheSeekSolvers);
    }

    /**
     * @param url : The URL where a video is available.
     * @return : a {@link Promise} of {@link VideoPresentation}
     */
    public Promise<VideoPresentation> start(String url) {
        // The URL travels in the request body; the conference id comes from getConferenceId at
        // call time.
        return this.createPromise((service, solver) -> {
            IRestApiVideoPresentation.VideoPresentationUrl body = new IRestApiVideoPresentation.VideoPresentationUrl(url);
            consumeInternalCall(solver, this.mCacheStartedSolvers,
                    internalCall(service.startVideoPresentation(getConferenceId(), body)));
        });
    }

    /**
     * Stops the active video presentation
     *
     * @return the Promise of the video presentation
     */
    public Promise<VideoPresentation> stop() {
        return this.createPromise((service, solver) -> consumeInternalCall(solver,
                this.mCacheStoppedSolvers,
                internalCall(service.stopVideoPresentation(getConferenceId()))));
    }

    /**
     * Plays the active video presentation
     *
     * @return the Promise of the video presentation
     */
    public Promise<VideoPresentation> play() {
        return this.createPromise((service, solver) -> consumeInternalCall(solver,
                this.mCachePlaySolvers,
                internalCall(service.playVideoPresentation(getConferenceId()))));
    }

    /**
     * @param offsetInMs : The offset of the playing video in the last seek mode.
     * @return : a {@link Promise} of {@link VideoPresentation}
     */
    public Promise<VideoPresentation> pause(long offsetInMs) {
        // The pause request carries the offset in the same seek body type that seek uses.
        return this.createPromise((service, solver) -> {
            IRestApiVideoPresentation.VideoPresentationSeek body = new IRestApiVideoPresentation.VideoPresentationSeek(offsetInMs);

            consumeInternalCall(solver,
                    this.mCachePausedSolvers,
                    internalCall(service.pauseVideoPresentation(getConferenceId(), body)));
        });
    }

    /**
     * @param offsetInMs :  The time to seek the playing video in milliseconds relative to the length of the video.
     * @return :  a {@link Promise} of {@link VideoPresentation}
     */
    public Promise<VideoPresentation> seek(long offsetInMs) {
        return this.createPromise((service, solver) -> {
            IRestApiVideoPresentation.VideoPresentationSeek body = new IRestApiVideoPresentation.VideoPresentationSeek(offsetInMs);

            consumeInternalCall(solver,
                    this.mCacheSeekSolvers,
                    internalCall(service.seekVideoPresentation(getConferenceId(), body)));
        });
    }

    /**
     * Retrieves the current active presentation
     *
     * @return the current active {@link VideoPresentation} or null if none is available
     */
    public VideoPresentation getCurrentPresentation() {
        // Returns a clone of the first stored presentation not in STOP, rather than the stored
        // instance, or null when there is none.
        Iterator<VideoPresentation> iterator = this.presentations.iterator();
        VideoPresentation presentation;
        while (iterator.hasNext()) {
            presentation = iterator.next();
            if (!PresentationState.STOP.equals(presentation.state))
                return presentation.clone();
        }
        return null;
    }

    // key must be non-null because equals is called on it; a miss returns a new presentation that
    // is not added to the list.
    private VideoPresentation getPresentationInformation(String key) {
        VideoPresentation presentation;
        Iterator<VideoPresentation> iterator = this.presentations.iterator();

        while (iterator.hasNext()) {
            presentation = iterator.next();
            if (key.equals(presentation.key))
                return presentation;
        }

        return new VideoPresentation(key, "");
    }
}
