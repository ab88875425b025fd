/*
 * Declares the Retrofit POST calls that start, stop, play, pause and seek the video presentation
 * of a conference, each addressed by the conference id in the path. Start sends the video URL as
 * its body, pause and seek send a position, and stop and play send no body.
 */
package com.calvofen.sdk.network.endpoints;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Actions on the video presentation of a conference. The answers carry nothing: the server
 * pushes the matching VideoPresentation event on the websocket.
 */
public interface IRestApiVideoPresentation {

    @POST("v1/conferences/{conferenceId}/videopresentation/start")
    Call<Void> startVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationUrl body);

    @POST("v1/conferences/{conferenceId}/videopresentation/stop")
    Call<Void> stopVideoPresentation(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/videopresentation/play")
    Call<Void> playVideoPresentation(@Path("conferenceId") String conferenceId);

    @POST("v1/conferences/{conferenceId}/videopresentation/pause")
    Call<Void> pauseVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationSeek body);

    @POST("v1/conferences/{conferenceId}/videopresentation/seek")
    Call<Void> seekVideoPresentation(@Path("conferenceId") String conferenceId, @Body VideoPresentationSeek body);

    class VideoPresentationUrl {
        /**
         * Serialized as a JSON object with the single field "url".
         */
        public String url;

        public VideoPresentationUrl(String url) {
            this.url = url;
        }
    }

    /**
     * The position in the video, in milliseconds.
     */
    class VideoPresentationSeek {
        public long timestamp;

        /**
         * The offset is sent under the JSON name "timestamp"; for example, 90000 places the video
         * one and a half minutes in.
         */
        public VideoPresentationSeek(long offsetInMs) {
            this.timestamp = offsetInMs;
        }
    }
}
