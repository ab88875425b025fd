/*
 * Routes what the websocket reports onto the default EventBus through static entry points. A
 * socket state becomes a SocketStateChangeEvent, and an error report becomes a
 * SocketConnectErrorEvent without any decoding. A received message is decoded by EventsFactory,
 * and undecodable payloads are dropped. Video presentation events go to the
 * VideoPresentationService on the main looper. Chat messages are posted with their sender looked
 * up in the conference, and every other event is posted as decoded.
 */
package com.calvofen.sdk.services;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.error.SocketConnectErrorEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.json.VideoPresentationPaused;
import com.calvofen.sdk.json.VideoPresentationPlay;
import com.calvofen.sdk.json.VideoPresentationSeek;
import com.calvofen.sdk.json.VideoPresentationStarted;
import com.calvofen.sdk.json.VideoPresentationStopped;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.chat.ChatMessageEvent;
import com.calvofen.sdk.services.chat.InternalChatMessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns what the websocket reports into events on the bus of the SDK.
 */
public class CalvofenDispatcher {

    /**
     * Only the static methods are used; no instance can be created.
     */
    private CalvofenDispatcher() {
    }

    public static void dispatch(WebSocketState state) {
        EventBus.getDefault().post(new SocketStateChangeEvent(state));
    }

    /**
     * @param type    CalvofenWebSocket.SOCKET_MESSAGE with the text received, or
     *                CalvofenWebSocket.SOCKET_ERROR with the error text
     */
    public static void dispatch(String type, String payload) {
        // The error type is tested first, so an error text is never passed to the decoder.
        if (CalvofenWebSocket.SOCKET_ERROR.equals(type)) {
            EventBus.getDefault().post(new SocketConnectErrorEvent(payload));
            return;
        }
        Event event = EventsFactory.decode(payload);
        // A payload that does not decode is dropped without posting anything.
        if (null == event) return;

        // The video presentation pushes release the callers that wait in the service, which posts
        // them itself; a message goes to the bus with its sender; the other pushes go to the bus.
        VideoPresentationService presentations = CalvofenSDK.videoPresentation();
        // These five cases run later on the main thread; every other branch posts at once from the
        // calling thread.
        if (event instanceof VideoPresentationStarted) {
            onMain(() -> presentations.onInternalServiceEvent((VideoPresentationStarted) event));
        } else if (event instanceof VideoPresentationStopped) {
            onMain(() -> presentations.onInternalServiceEvent((VideoPresentationStopped) event));
        } else if (event instanceof VideoPresentationPaused) {
            onMain(() -> presentations.onInternalServiceEvent((VideoPresentationPaused) event));
        } else if (event instanceof VideoPresentationPlay) {
            onMain(() -> presentations.onInternalServiceEvent((VideoPresentationPlay) event));
        } else if (event instanceof VideoPresentationSeek) {
            onMain(() -> presentations.onInternalServiceEvent((VideoPresentationSeek) event));
        } else if (event instanceof InternalChatMessageEvent) {
            InternalChatMessageEvent chat = (InternalChatMessageEvent) event;
            // The sender is resolved by the chat's userId through the conference service at
            // dispatch time.
            EventBus.getDefault().post(new ChatMessageEvent(CalvofenSDK.conference().findParticipantById(chat.userId),
                    new ChatMessage(chat.message)));
        } else {
            // Posted as the decoded type, so subscribers match on the concrete event class.
            EventBus.getDefault().post(event);
        }
    }

    private static void onMain(Runnable runnable) {
        // Creates a new main-looper handler for each call; the runnable runs after dispatch has
        // returned.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
