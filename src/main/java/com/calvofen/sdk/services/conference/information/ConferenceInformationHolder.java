/*
 * Registry of ConferenceInformation objects keyed by conference id in a concurrent map.
 * getInformation creates an entry on first request, seeded with the session participant. The video
 * and audio setters update the information and post VideoStateEvent or AudioStateEvent only when
 * the state changes. cleanConference stops both media, posting events for whichever was running,
 * and then resets the conference. moveConference re-keys an entry when the conference id changes.
 */
package com.calvofen.sdk.services.conference.information;

import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.media.MediaState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class ConferenceInformationHolder {
    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    /**
     * Conference in progress with corresponding list of participants
     * <br/>
     * conferenceID/ConferenceInformation
     */
    private final ConcurrentHashMap<String, ConferenceInformation> mConferenceInformations;

    public ConferenceInformationHolder() {
        mConferenceInformations = new ConcurrentHashMap<>();
    }

    /**
     * conferenceId must be non-null, because the concurrent map rejects null keys. On a miss, the
     * information is built with the session participant, or with a participant created from an
     * empty ParticipantInfo when there is no session participant.
     */
    public ConferenceInformation getInformation(String conferenceId, ParticipantFactory participantFactory, SessionService sessionService) {
        ConferenceInformation information = null;

        if (mConferenceInformations.containsKey(conferenceId)) {
            information = mConferenceInformations.get(conferenceId);
        }

        if (information == null) {
            Participant participant = sessionService.getParticipant();
            if (null == participant)
                participant = participantFactory.createParticipant(new ParticipantInfo());

            information = new ConferenceInformation(participant, conferenceId);
            // another thread may have stored one meanwhile: every caller keeps the stored one
            ConferenceInformation stored = mConferenceInformations.putIfAbsent(conferenceId, information);
            if (null != stored) information = stored;
        }

        return information;
    }

    public void setVideoState(ConferenceInformation information, MediaState state, EventBus eventBus) {
        MediaState preState = information.getVideoState();
        information.setVideoState(state);

        // For example, if video is STOPPED and is set to STARTED, the event is posted. Setting
        // STARTED again posts nothing.
        if (!preState.equals(state)) {
            eventBus.post(new VideoStateEvent(information.getConference(), state));
        }
    }


    public void setAudioState(ConferenceInformation information, MediaState state, EventBus eventbus) {
        MediaState preState = information.getAudioState();
        information.setAudioState(state);
        //silent if the state did not change
        if (!preState.equals(state)) {
            eventbus.post(new AudioStateEvent(information.getConference(), state));
        }
    }

    public void cleanConference(ConferenceInformation conferenceInformation, EventBus eventBus) {
        // The state events are posted before the information is reset and marked LEFT.
        setVideoState(conferenceInformation, MediaState.STOPPED, eventBus);
        setAudioState(conferenceInformation, MediaState.STOPPED, eventBus);

        conferenceInformation.cleanConference();
    }

    /**
     * The old id is read before the model gets the new one. The entry is stored under the new id
     * before the old key is removed, so for a move from "tmp" to "c42" a reader can find it under
     * "c42" at once.
     */
    public void moveConference(String newConferenceId, ConferenceInformation conferenceInformation) {
        String conferenceId = conferenceInformation.getConference().getId();

        conferenceInformation.getConference().setConferenceId(newConferenceId);

        // Adding the new conference id, then removing the previous id
        mConferenceInformations.put(newConferenceId, conferenceInformation);
        mConferenceInformations.remove(conferenceId);
    }

    public void clearConferencesInformation() {
        Logger.d("clearConferencesInformation: need consensus to what must be done when logging out...");
        // Each entry's positions, participants and mixers are emptied before all entries are
        // dropped.
        synchronized (mConferenceInformations) {
            for (Map.Entry<String, ConferenceInformation> entry : mConferenceInformations.entrySet()) {
                entry.getValue().clean();
            }
            mConferenceInformations.clear();
        }
    }

    /**
     * Forwards to the information's own lazy service cache, so each conference keeps its own
     * client and services.
     */
    public <TYPE> TYPE getService(CalvofenHttp http, ConferenceInformation information, Class<TYPE> klass) {
        return information.getService(http, klass);
    }
}
