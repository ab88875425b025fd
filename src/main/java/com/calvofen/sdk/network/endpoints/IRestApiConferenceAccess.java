package com.calvofen.sdk.network.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.events.restapi.ReplayConferenceResult;
import com.calvofen.sdk.json.SdkConferenceReplayBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Access of the local participant to a conference.
 */
public interface IRestApiConferenceAccess {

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
}
