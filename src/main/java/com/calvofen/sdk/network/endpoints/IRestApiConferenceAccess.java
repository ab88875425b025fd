package com.calvofen.sdk.network.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.json.SdkConferenceReplayBody;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.models.v1.CreateConferenceResult;
import com.calvofen.sdk.models.v1.RestParticipant;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Access of the local participant to a conference.
 */
public interface IRestApiConferenceAccess {

    @POST("v1/conferences/create")
    Call<CreateConferenceResult> create(@Body CreateBody body);

    /**
     * @return the participants of the conference and the offer the local participant answers
     */
    @POST("v1/conferences/{conferenceId}/join")
    Call<JoinResult> join(@Path("conferenceId") String conferenceId, @Body JoinParameters body);

    @POST("v1/conferences/{conferenceId}/answer")
    Call<Void> answer(@Path("conferenceId") String conferenceId, @Body AnswerBody body);

    @POST("v1/conferences/{conferenceId}/leave")
    Call<Void> leave(@Path("conferenceId") String conferenceId, @Body LeaveBody body);

    /**
     * @return the conference that replays the recorded one
     */
    @POST("v1/conferences/{conferenceId}/replay")
    Call<ReplayConferenceResult> replay(@Path("conferenceId") String conferenceId,
                                        @Body SdkConferenceReplayBody body);

    /**
     * Sent as an empty JSON object; the class annotation lets Jackson write a bean without
     * properties.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class LeaveBody {
        public LeaveBody() {
        }
    }

    /**
     * The alias, metadata and parameters of a conference to create.
     */
    class CreateBody {
        public String alias;
        public HashMap<String, Object> metadata;
        public HashMap<String, Object> params;

        public CreateBody(String alias, HashMap<String, Object> metadata, HashMap<String, Object> params) {
            this.alias = alias;
            this.metadata = metadata;
            this.params = params;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class JoinResult {
        public String conferenceId;
        public String conferenceAlias;
        public boolean dolbyVoice;
        public List<RestParticipant> participants;
        public MediaResponse offer;
    }

    /**
     * The answer of the local engine to the offer made to that participant.
     */
    class AnswerBody {
        public String participantId;
        public SdpDescription description;

        public AnswerBody(String participantId, SdpDescription description) {
            this.participantId = participantId;
            this.description = description;
        }
    }
}
