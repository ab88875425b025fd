/*
 * Asks the server to start audio for a given participant in the current conference. It rejects
 * with NotInConferenceException when there is no conference information or the parent is not in a
 * conference, and with InDolbyVoiceConferenceListenerException when the conference's isDolbyVoice
 * flag is set and the local role is LISTENER. Otherwise it sends startMedia for that participant;
 * success notifies the optional stream wrapper and resolves true, while a server failure rejects
 * with the error and leaves no state changed.
 */
package com.calvofen.sdk.services.conference.promises;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.promises.InDolbyVoiceConferenceListenerException;
import com.calvofen.sdk.events.promises.NotInConferenceException;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.stream.FakeMediaStreamWrapper;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiAudioVideo;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.services.conference.information.ConferenceParticipantType;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

public class StartRemoteAudioPromise extends AbstractPromiseable<Boolean, IRestApiAudioVideo> {
    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    private final ConferenceInformationHolder conferenceInformationHolder;

    private final FakeMediaStreamWrapper mediaStreamWrapper;

    @Nullable
    private final Participant participant;

    public StartRemoteAudioPromise(@NonNull final ConferenceService conferenceService,
                                   final MediaDeviceService mediaDeviceService,
                                   @NonNull final IRestApiAudioVideo accessService,
                                   @NonNull final ConferenceInformation information,
                                   @NonNull final EventBus eventBus,
                                   @NonNull final ConferenceInformationHolder conferenceInformationHolder,
                                   @Nullable final Participant participant,
                                   @Nullable final FakeMediaStreamWrapper mediaStreamWrapper) {
        super(conferenceService, mediaDeviceService, accessService, information, eventBus);
        this.conferenceInformationHolder = conferenceInformationHolder;
        this.participant = participant;
        this.mediaStreamWrapper = mediaStreamWrapper;
    }

    @Override
    protected Promise<Boolean> createPromise(@NonNull final IRestApiAudioVideo accessService) {
        return new Promise<>(solver -> {
            ConferenceInformation information = getInformation();

            // Both conditions must hold: information alone is not enough if the parent reports not
            // being in a conference.
            if (information != null && getParent().isInConference()) {

                // Only this pairing of voice flag and LISTENER role is refused; a listener in any
                // other conference continues to the request.
                if (information.getConference().isDolbyVoice() && ConferenceParticipantType.LISTENER.equals(information.getConferenceParticipantType())) {
                    // in a Dolby Voice conference, a listener can't start the remote audio
                    Logger.d("startAudio: in listener mode");
                    Promise.reject(solver, new InDolbyVoiceConferenceListenerException());
                    return;
                }

                // The request names the target participant's id, not the local session id, with
                // the same MediaBody and START_AUDIO origin used for local audio.
                HttpHelper.promise(accessService.startMedia(information.getConference().getId(), this.participant.getId(), new IRestApiAudioVideo.MediaBody(false, true)),
                        ServerErrorOrigin.START_AUDIO)
                        .then(data -> {
                            // The wrapper is optional; without it the call still resolves true,
                            // and false marks the participant's audio as not stopped.
                            if (null != mediaStreamWrapper) mediaStreamWrapper.onParticipantUpdatedStoppedAudio(participant, false);
                            solver.resolve(true);
                        })
                        .error(error -> {
                            // No audio state is changed on failure; the error from HttpHelper is
                            // passed through unchanged.
                            solver.reject(error);
                        });
            } else {
                Logger.d("start remote audio: not in conf");
                Promise.reject(solver, new NotInConferenceException());
            }
        });
    }
}
