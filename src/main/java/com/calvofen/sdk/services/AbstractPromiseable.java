package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.Opt;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Base of the conference-scoped operations: each one is built with the conference service, the
 * media service, a REST service, the conference information and the bus, and gives one promise.
 *
 * @param <TYPE>   the type the promise resolves with
 * @param <ACCESS> the REST service the operation calls
 */
public abstract class AbstractPromiseable<TYPE, ACCESS> {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private final ConferenceService parent;
    private final MediaDeviceService mediaDeviceService;
    private final ACCESS accessService;
    @Nullable
    private final ConferenceInformation information;
    private final EventBus eventBus;

    protected AbstractPromiseable(ConferenceService parent,
                                  MediaDeviceService mediaDeviceService,
                                  ACCESS accessService,
                                  @Nullable ConferenceInformation information,
                                  EventBus eventBus) {
        this.parent = parent;
        this.mediaDeviceService = mediaDeviceService;
        this.accessService = accessService;
        this.information = information;
        this.eventBus = eventBus;
    }

    protected abstract Promise<TYPE> createPromise(@NonNull ACCESS accessService);

    /**
     * Rejects when no REST service could be built, for instance before the SDK is initialized.
     */
    public Promise<TYPE> createPromise() {
        if (null == accessService) {
            return Promise.reject(new IllegalStateException("No web service available for " + getClass().getSimpleName()));
        }
        return createPromise(accessService);
    }

    protected ConferenceService getParent() {
        return parent;
    }

    @Nullable
    protected ConferenceInformation getInformation() {
        return information;
    }

    protected EventBus getEventBus() {
        return eventBus;
    }

    /**
     * @return the media engine, or null when there is none
     */
    @Nullable
    protected MediaSDK getMedia() {
        return Opt.of(mediaDeviceService).then(MediaDeviceService::getMedia).orNull();
    }

    protected void log(String message) {
        Logger.d(message);
    }

    protected void joinLock() {
        parent.joinLock();
    }

    protected void joinUnlock() {
        parent.joinUnlock();
    }

    @NonNull
    protected ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        return parent.getConferenceInformation(conferenceId);
    }

    /**
     * Gets or creates the information of the conference, then stores the alias and the access
     * token when they are given. A null id is kept under the empty id.
     */
    @NonNull
    protected ConferenceInformation createOrSetConferenceWithParams(@Nullable String conferenceId,
                                                                    @Nullable String conferenceAlias,
                                                                    @Nullable String accessToken) {
        ConferenceInformation conferenceInformation = getConferenceInformation(Opt.of(conferenceId).or(""));
        if (null != conferenceAlias) conferenceInformation.getConference().setConferenceAlias(conferenceAlias);
        if (null != accessToken) conferenceInformation.setConferenceAccessToken(new AccessToken(accessToken));
        return conferenceInformation;
    }

    protected void setIsInConference(boolean isInConference) {
        parent.setIsInConference(isInConference);
    }

    protected void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation conferenceInformation) {
        parent.setCurrentConferenceIfNotInPreviousConference(conferenceInformation);
    }

    protected void removeTimeoutCallbacks() {
        parent.removeTimeoutCallbacks();
    }

    /**
     * Joins the conference of the information with the options: REST join, media engine, offer
     * and answer, media states, then JOINED.
     */
    protected Promise<Conference> joinConference(ConferenceJoinOptions options, ConferenceInformation conferenceInformation) {
        throw new UnsupportedOperationException();
    }

    /**
     * Releases the media engine and resets the local state of the conference.
     */
    protected Promise<Boolean> closeMedia() {
        throw new UnsupportedOperationException();
    }

    /**
     * Answers the server's offer for the peer with the media engine and sends the answer back.
     */
    protected Promise<Boolean> createMediaAnswer(String participantId,
                                                 SdpDescription description,
                                                 List<SdpCandidate> candidates,
                                                 PeerConnectionState state) {
        throw new UnsupportedOperationException();
    }
}
