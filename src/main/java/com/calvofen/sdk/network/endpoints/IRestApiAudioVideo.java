package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.services.builders.VideoForwardingOptions;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Starts and stops the media of a participant in a conference, and chooses the forwarded videos.
 */
public interface IRestApiAudioVideo {

    /**
     * @return the offer of the peer that the media engine answers
     */
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/start")
    Call<MediaResponse> startMedia(@Path("conferenceId") String conferenceId,
                                   @Path("participantId") String participantId,
                                   @Body MediaBody body);

    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/stop")
    Call<Void> stopMedia(@Path("conferenceId") String conferenceId,
                         @Path("participantId") String participantId,
                         @Body MediaBody body);

    /**
     * Sends the options as given: maxVideoForwarding, videoForwardingStrategy and participants,
     * null when not set.
     */
    @POST("v1/conferences/{conferenceId}/videoForwarding")
    Call<Void> videoForwarding(@Path("conferenceId") String conferenceId, @Body VideoForwardingOptions options);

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
