/*
 * Turns internal websocket events into public events posted on the same bus. For an invitation,
 * the inviter id is built into a Participant by the factory. For an active speaker change, the
 * reported ids are matched against the conference's participant list and split into matching
 * participants and unmatched ids. The owner must register the instance on the bus for it to
 * receive anything.
 */
package com.calvofen.sdk.services.conference;

import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.websocket.InternalInvitationReceivedEvent;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.ParticipantFactory;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Internal service to handle mapping of internal events
 */
public class ConferenceEvents {

    private final ConferenceService conferenceService;
    private final ParticipantFactory participantFactory;
    private final EventBus eventBus;

    public ConferenceEvents(
            ConferenceService conferenceService,
            ParticipantFactory participantFactory,
            EventBus eventBus) {
        this.conferenceService = conferenceService;
        this.participantFactory = participantFactory;
        this.eventBus = eventBus;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternalInvitationReceivedEvent event) {
        String inviterId = event.getInviterId();
        Participant inviter = null;
        if (null != inviterId) {
            // Without an inviter id the inviter stays null, and the invitation is still posted.
            inviter = participantFactory.createParticipant(inviterId, event.getInviterParticipantInfo());
        }
        InvitationReceivedEvent v3Event = new InvitationReceivedEvent(event, inviter);
        eventBus.post(v3Event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternalActiveSpeakerChangeEvent event) {
        if (event.conferenceId == null) return;

        Conference conference = conferenceService.getConference(event.conferenceId);
        CopyOnWriteArrayList<Participant> participants = conference.getParticipants();

        // A null id list counts as empty. For ids [a, b, null] and participants a and c, active is
        // [a] and inactive is [b].
        List<String> ids = Opt.of(event.activeSpeakers).or(new ArrayList<>());
        List<Participant> active = Map.filter(participants,
                participant -> ids.contains(participant.getId()));

        // Holds the reported ids that match no participant of the conference. Null ids are
        // dropped.
        List<String> inactive = Map.filter(ids, id -> {
            if (id == null) {
                return false;
            }
            for (Participant activeParticipant : active) {
                if (id.equals(activeParticipant.getId())) {
                    return false;
                }
            }
            return true;
        });

        // The public event carries the resolved Conference object rather than the id.
        ActiveSpeakerChangeEvent v3Event = new ActiveSpeakerChangeEvent(conference, active, inactive);
        eventBus.post(v3Event);
    }
}
