package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Starts the media of a participant in a conference.
 */
public interface IRestApiAudioVideo {

    /**
     * @return the offer of the peer that the media engine answers
     */
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/start")
    Call<MediaResponse> startMedia(@Path("conferenceId") String conferenceId,
                                   @Path("participantId") String participantId,
                                   @Body MediaBody body);

    /**
     * Which media to start.
     */
    class MediaBody {
        public boolean video;
        public boolean audio;

        public MediaBody(boolean video, boolean audio) {
            this.video = video;
            this.audio = audio;
        }
    }
}
