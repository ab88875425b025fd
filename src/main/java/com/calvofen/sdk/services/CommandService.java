/*
 * Sends a text message to every participant of one conference. The service holds no state of its
 * own: each send call gathers the conference service, the media device service, the messaging REST
 * endpoint, the conference's information and the event bus, and hands them to a broadcast-message
 * promise builder.
 */
package com.calvofen.sdk.services;

import androidx.annotation.NonNull;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.conference.promises.SendBroadcastMessagePromise;

@AnnotationService(
        service = AnnotationServiceType.CommandService,
        slug = "android-client-sdk-commandservice",
        metadata = {
                @Metadata(key = "title", value = "Command Service for Android | Video SDK | Dolby.io"),
                @Metadata(key = "description", value = "CommandService allows the application to send textual " +
                        "ChatMessage messages to all clients and redistributes them across the " +
                        "EventBus."),
        })
public class CommandService extends AbstractCalvofenService {

    public CommandService(SdkEnvironmentHolder environment) {
        // The environment goes to the base class, which supplies the inherited getWebService and
        // getEventBus used by send.
        super(environment);
    }

    public Promise<Boolean> send(@NonNull String conferenceId, @NonNull String message) {
        // A new builder is made on each call, and the conference information is looked up by
        // conferenceId at that moment. The Boolean result comes from createPromise.
        return new SendBroadcastMessagePromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiMessaging.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId,
                message).createPromise();
    }
}
