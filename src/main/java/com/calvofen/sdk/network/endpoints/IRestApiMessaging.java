package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.services.chat.InternalChatMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Messages sent to the participants of a conference.
 */
public interface IRestApiMessaging {

    /**
     * The server pushes the message, with its sender, to each participant of the conference.
     */
    @POST("v1/conferences/{conferenceId}/message")
    Call<Void> sendBroadcastMessage(@Path("conferenceId") String conferenceId, @Body InternalChatMessage message);
}
