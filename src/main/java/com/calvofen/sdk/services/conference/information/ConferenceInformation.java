/*
 * Holds the state of one conference. This covers the Conference model, the local video and
 * screen-share flags, the participant type, spatial positions, permissions from the access token,
 * and an HTTP client and Retrofit services that are created lazily. The public constructor seeds
 * the model with the local participant and the conference id. Video and audio state and cleanup
 * are package-private, so ConferenceInformationHolder changes them and posts the matching events.
 * The HTTP client gets a supplier that reads the current token field rather than a copy of it.
 */
package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.authent.token.AccessToken;
import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.ConferencePermission;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.audio.ParticipantPosition;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.models.v1.RestParticipant;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

@AnnotationModel(
        service = AnnotationServiceType.ConferenceService,
        slug = "android-client-sdk-model-conferenceinformation")
public class ConferenceInformation {
    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    /**
     * Filled only by participantsToConferenceParticipants, which maps each external id to itself.
     */
    private Map<String, String> participantIdsCached;
    private List<Participant> mLastInvitationReceived;

    /**
     * Current conference
     */
    private Conference mConference;

    private LocalConferenceType mConferenceType;

    private boolean mOwnScreenShareStarted;

    private boolean mOwnVideoStarted;

    private boolean spatialAudio;

    private ConferenceStatus state;

    /**
     * Retrofit services keyed by interface class. The telemetry service is added when the Retrofit
     * instances are first built.
     */
    private HashMap<Class<?>, Object> services;

    /**
     * Positions keyed by participant id. A missing id reads as position (0, 0).
     */
    private HashMap<String, ParticipantPosition> mPositions;

    private MediaState videoState;
    private MediaState audioState;

    /**
     * permission will define what can be done while in the conference
     */
    private AccessToken accessToken;

    private OkHttpClient client;
    private CalvofenHttp.Clientretrofit retrofits;

    private boolean telecomMode = false;

    public void setTelecomMode(boolean telecomMode) {
        this.telecomMode = telecomMode;
    }

    public boolean isTelecomMode() {
        return telecomMode;
    }

    private ConferenceParticipantType participantType;

    private final VideoForwarding videoForwardingStrategyParameters = new VideoForwarding();

    private ConferenceInformation() {
        services = new HashMap<>();
        state = ConferenceStatus.UNINITIALIZED;

        videoState = MediaState.STOPPED;
        participantType = ConferenceParticipantType.NORMAL;

        participantIdsCached = new HashMap<>();
        mLastInvitationReceived = new ArrayList<>();
        mConference = new Conference(this);
        mConferenceType = LocalConferenceType.NONE;

        mOwnScreenShareStarted = false;
        mOwnVideoStarted = false;
        spatialAudio = false;
        mPositions = new HashMap<>();
        // participantType was set to NORMAL just above, so audio always starts as STARTED here.
        audioState = ConferenceParticipantType.LISTENER.equals(participantType) ?
                MediaState.STOPPED : MediaState.STARTED;
    }

    public ConferenceInformation(Participant participant, String conferenceId) {
        this();
        // The participant is added to the model before the conference id is set.
        mConference.updateParticipant(participant);
        mConference.setConferenceId(conferenceId);
    }

    public ParticipantPosition getPosition(Participant participant) {
        return getPosition(participant.getId());
    }

    /**
     * The default (0, 0) position is a new object that is not stored, so callers must call
     * setPosition to keep a position.
     */
    public ParticipantPosition getPosition(String id) {
        ParticipantPosition position = mPositions.get(id);
        if (null == position) position = new ParticipantPosition(0, 0);
        return position;
    }

    public void setPosition(Participant participant, ParticipantPosition position) {
        setPosition(participant.getId(), position);
    }

    public void setPosition(String id, ParticipantPosition position) {
        mPositions.put(id, position);
    }

    public Conference getConference() {
        return mConference;
    }

    public void setConferenceType(LocalConferenceType type) {
        this.mConferenceType = type;
    }

    public LocalConferenceType getConferenceType() {
        return mConferenceType;
    }

    @Deprecated
    public Map<String, String> getParticipantIdsCached() {
        return participantIdsCached;
    }

    @Deprecated
    public List<Participant> getLastInvitationReceived() {
        return mLastInvitationReceived;
    }

    /**
     * Any state can be set from any other, with no transition check.
     */
    public void setConferenceState(ConferenceStatus conferenceState) {
        this.state = conferenceState;
    }

    public ConferenceStatus getConferenceState() {
        return state;
    }

    /**
     * Logs both when the value is set and when it is read.
     */
    public void setRequestedOwnVideo(boolean requestedOwnVideo) {
        Logger.d("setRequestedOwnVideo: " + requestedOwnVideo);
        this.mOwnVideoStarted = requestedOwnVideo;
    }

    public boolean isOwnVideoStarted() {
        Logger.d("isOwnVideoStarted: " + mOwnVideoStarted);
        return mOwnVideoStarted;
    }

    public void setConferenceParticipantType(ConferenceParticipantType type) {
        this.participantType = type;
    }

    public ConferenceParticipantType getConferenceParticipantType() {
        return participantType;
    }

    public boolean isBroadcaster() {
        return ConferenceParticipantType.BROADCASTER.equals(participantType);
    }

    public boolean isListener() {
        return ConferenceParticipantType.LISTENER.equals(participantType);
    }

    public void setScreenShareOn(boolean screenShareOn) {
        this.mOwnScreenShareStarted = screenShareOn;
    }

    public boolean isScreenShareOn() {
        return mOwnScreenShareStarted;
    }

    public void setSpatialAudio(boolean spatialAudio) {
        this.spatialAudio = spatialAudio;
    }

    public boolean isSpatialAudio() {
        return spatialAudio;
    }

    /**
     * A null list is ignored. Each external id is mapped to itself, so duplicates just overwrite,
     * and the conference model then updates its participants from the same list.
     */
    public void participantsToConferenceParticipants(List<RestParticipant> participants, ParticipantFactory participantFactory) {
        if (participants != null) {
            Map<String, String> participantIds = getParticipantIdsCached();
            for (RestParticipant participant : participants) {
                participantIds.put(participant.getExternalId(), participant.getExternalId());
            }
            getConference().updateRestParticipants(participants, participantFactory);
        }
    }

    public MediaState getVideoState() {
        return videoState;
    }

    public MediaState getAudioState() {
        return audioState;
    }

    /**
     * Empties positions, participants and mixers but keeps the state, flags, token and cached
     * services. The holder calls this before it drops all entries.
     */
    void clean() {
        mPositions.clear();
        mConference.getParticipants().clear();
        mConference.getMixers().clear();
    }

    public List<Participant> getParticipants() {
        return getConference().getParticipants();
    }

    @Override public String toString() {
        return "ConferenceInformation{" +
                "Conference='" + mConference + '\'' +
                '}';
    }

    void setVideoState(MediaState state) {
        this.videoState = state;
    }

    void setAudioState(MediaState state) {
        this.audioState = state;
    }

    public VideoForwarding getVideoForwarding() {
        return this.videoForwardingStrategyParameters;
    }

    public void setConferenceAccessToken(AccessToken newAccessToken) {
        this.accessToken = newAccessToken;
    }

    /**
     * Returns the token's authorities. Without a token it returns a new set of every
     * ConferencePermission value.
     */
    public Set<ConferencePermission> getConferencePermissions() {
        if (null != accessToken) {
            return accessToken.getBody().getAuthorities();
        } else {
            //without a conference access token, every permission is granted
            return new HashSet<>(Arrays.asList(ConferencePermission.values()));
        }
    }

    /**
     * Resets own video and screen share and sets LEFT. Audio and video state are not touched here,
     * because ConferenceInformationHolder.cleanConference stops them first so their change events
     * are posted.
     */
    void cleanConference() {
        setRequestedOwnVideo(false);
        setScreenShareOn(false);

        setConferenceState(ConferenceStatus.LEFT);
        getConference().cleanConference();
    }

    <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS getService(CalvofenHttp http, Class<RETROFIT_SERVICE_KLASS> klass) {
        // Returns null while the HTTP layer is not initialised, or when creating the client or the
        // Retrofit instances fails. Nothing is cached in those cases, so the next call tries
        // again.
        if (!http.isInitialized()) {
            Logger.d("get service returning null = http layer not ready");
            return null;
        }

        if (null == client) {
            // The client is created once per conference. Its token supplier reads accessToken each
            // time it is called, so it returns null until a token is set.
            client = http.createClient(() -> Opt.of(accessToken).then(AccessToken::getTokenString).orNull());
            if (null == client) {
                Logger.d("get service returning null = no client defined");
                return null;
            }
        }

        if (null == retrofits) {
            retrofits = http.createClientRetrofits(client);
            if (null == retrofits) {
                Logger.d("get service returning null = no retrofit instances valid");
                return null;
            }

            // The telemetry service comes from the telemetry Retrofit, so a later request for
            // IRestApiTelemetry returns it rather than a restapi instance.
            services.put(IRestApiTelemetry.class, retrofits.telemetry.create(IRestApiTelemetry.class));
        }

        // The unchecked cast holds because each entry is stored under the class it was created
        // for.
        if (services.containsKey(klass)) {
            Object service = services.get(klass);
            if (null != service) {
                return (RETROFIT_SERVICE_KLASS) service;
            }
        }

        // Any other interface is created from the restapi Retrofit on its first request and then
        // cached.
        RETROFIT_SERVICE_KLASS restapi = retrofits.restapi.create(klass);
        services.put(klass, restapi);
        return restapi;
    }
}
