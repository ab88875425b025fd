package com.calvofen.sdk.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.network.endpoints.IRestApiConferenceAccess;
import com.calvofen.sdk.services.conference.ConferenceConfigurations;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.services.conference.promises.LeavePromise;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Joins, leaves and describes conferences. It holds the information of each known conference, the
 * current one and the participant factory they share.
 */
@AnnotationService(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-conferenceservice",
        metadata = {
                @Metadata(key = "title", value = "Conference Service for Android | Video SDK"),
                @Metadata(key = "description", value = "The Conference Service lets the application " +
                        "join, replay and leave conferences, and read their participants and state."),
        })
public class ConferenceService extends AbstractCalvofenService {

    public ConferenceConfigurations ConferenceConfigurations = new ConferenceConfigurations();

    private final ParticipantFactory participantFactory = new ParticipantFactory();
    private final ConferenceInformationHolder conferenceInformationHolder = new ConferenceInformationHolder();
    private final ReentrantLock joinLock = new ReentrantLock();

    @Nullable
    private volatile ConferenceInformation currentConferenceInformation;
    private volatile boolean isInConference = false;
    @Nullable
    private TimeoutRunnable timeoutRunnable;

    public ConferenceService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    /**
     * Leaves the current conference. Rejects with NotInConferenceException when there is none.
     */
    public Promise<Boolean> leave() {
        ConferenceInformation information = currentConferenceInformation;
        if (null == information) return Promise.reject(new NotInConferenceException());

        return new LeavePromise(this,
                getSDKService(MediaDeviceService.class),
                getWebService(IRestApiConferenceAccess.class, information),
                information,
                getEventBus()).createPromise();
    }

    /**
     * Stops the local video in the current conference.
     */
    public Promise<Boolean> stopVideo() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return true while the current conference is joined
     */
    public boolean isLive() {
        ConferenceInformation information = currentConferenceInformation;
        return isInConference && null != information
                && ConferenceStatus.JOINED.equals(information.getConferenceState());
    }

    public boolean isInConference() {
        return isInConference;
    }

    public ParticipantFactory getParticipantFactory() {
        return participantFactory;
    }

    /**
     * @return the current conference, or null when there is none
     */
    @Nullable
    public Conference getConference() {
        return Opt.of(currentConferenceInformation).then(ConferenceInformation::getConference).orNull();
    }

    /**
     * @return the conference of that id, created on first request
     */
    @NonNull
    public Conference getConference(@NonNull String conferenceId) {
        return getConferenceInformation(conferenceId).getConference();
    }

    /**
     * @return the participants of the current conference, empty when there is none
     */
    public List<Participant> getParticipants() {
        Conference conference = getConference();
        return null == conference ? new ArrayList<>() : conference.getParticipants();
    }

    /**
     * @return the id of the current conference, or null
     */
    @Nullable
    public String getConferenceId() {
        return Opt.of(getConference()).then(Conference::getId).orNull();
    }

    /**
     * @return the alarms of the media engine, or null when there is no engine
     */
    @Nullable
    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        return Opt.of(getSDKService(MediaDeviceService.class))
                .then(MediaDeviceService::getMedia)
                .then(MediaSDK::getAlarmsStatus)
                .orNull();
    }

    /**
     * @return the information of the conference of that id, created on first request
     */
    @NonNull
    public ConferenceInformation getConferenceInformation(@NonNull String conferenceId) {
        return conferenceInformationHolder.getInformation(conferenceId, participantFactory,
                getSDKService(SessionService.class));
    }

    /**
     * @return true when the participant may be sending video in the current conference
     */
    public boolean isVideoPossiblyEnabled(String participantId) {
        ConferenceInformation information = currentConferenceInformation;
        return null != information && information.getVideoForwarding().isVideoPossiblyEnabled(participantId);
    }

    /**
     * @return the participant of the current conference with that id, or null
     */
    @Nullable
    public Participant findParticipantById(String participantId) {
        if (null == participantId) return null;
        for (Participant participant : getParticipants()) {
            if (participantId.equals(participant.getId())) return participant;
        }
        return null;
    }

    void joinLock() {
        joinLock.lock();
    }

    void joinUnlock() {
        joinLock.unlock();
    }

    void setIsInConference(boolean isInConference) {
        this.isInConference = isInConference;
    }

    /**
     * The information becomes the current one unless another conference is still joining or
     * joined.
     */
    void setCurrentConferenceIfNotInPreviousConference(ConferenceInformation information) {
        ConferenceInformation previous = currentConferenceInformation;
        boolean inPrevious = null != previous && previous != information
                && (ConferenceStatus.JOINING.equals(previous.getConferenceState())
                || ConferenceStatus.JOINED.equals(previous.getConferenceState()));
        if (!inPrevious) currentConferenceInformation = information;
    }

    /**
     * Cancels the pending waiting-for-participants timeout, if any.
     */
    void removeTimeoutCallbacks() {
        TimeoutRunnable runnable = timeoutRunnable;
        if (null != runnable) {
            runnable.setCanceled(true);
            handler.removeCallbacks(runnable);
            timeoutRunnable = null;
        }
    }
}
