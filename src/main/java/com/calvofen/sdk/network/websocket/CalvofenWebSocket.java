/*
 * Wraps a WebSocketProxy and turns its socket callbacks into SDK events. Plain states go through
 * CalvofenDispatcher, expanded states go to the default EventBus, and text frames and errors are
 * dispatched under the SOCKET_TEXT and SOCKET_ERROR keys. connect() tears down any existing proxy
 * and builds a fresh one that uses the same listener, while close() dispatches CLOSED and drops
 * the proxy. Acks that cannot be sent are queued and retried when a SocketStateChangeEvent reports
 * CONNECTED. This object receives that event because its constructor registers it on the EventBus.
 */
package com.calvofen.sdk.network.websocket;

import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.events.sdk.WebSocketExpandedStateChangeEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalvofenWebSocket {

    /**
     * These are the keys passed to CalvofenDispatcher.dispatch for socket errors and for raw text
     * frames.
     */
    public static final String SOCKET_ERROR = "SOCKET_ERROR";
    public static final String SOCKET_MESSAGE = "SOCKET_TEXT";

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    private AbstractCalvofenEnvironmentHolder environmentHolder;

    private WebSocketProxy webSocketProxy;

    private CalvofenHttp calvofenHttp;

    //--------------------------------
    // Listener
    //--------------------------------

    private SocketListener listener = new SocketListener() {
        // A connection is reported on both channels: as WebSocketState.CONNECTED through the
        // dispatcher and as the expanded CONNECTED state on the EventBus.
        @Override
        public void onConnect(WebSocket webSocket) {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTED);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTED));

        }

        @Override
        public void onTextMessage(String message) {
            CalvofenDispatcher.dispatch(SOCKET_MESSAGE, message);
        }

        @Override
        public void onError(HttpException exception) {
            exception.printStackTrace();

            // The response body may be missing or may fail to print, so this logging is wrapped
            // and any exception from it is only printed. The SOCKET_ERROR dispatch below runs in
            // either case.
            if (exception.getResponse() != null) {
                try {
                    CalvofenWebSocket.this.Logger.d("onError: http exception for socket (message) " + exception.getResponse().message());
                    CalvofenWebSocket.this.Logger.d("onError: http exception for socket (body) " + exception.getResponse().body().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            CalvofenDispatcher.dispatch(SOCKET_ERROR, "Error " + exception.getMessage());
        }

        @Override
        public void onStateChanged(WebSocketState newState) {
            CalvofenWebSocket.this.Logger.d("onStateChanged: newState:=" + newState);
            CalvofenDispatcher.dispatch(newState);
        }

        @Override
        public void onDisconnected() {
            CalvofenWebSocket.this.Logger.d("Websocket disconnect by server");
            CalvofenDispatcher.dispatch(WebSocketState.CLOSED);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CLOSED));
        }

        // onClose publishes nothing. A closed state reaches subscribers only through
        // onDisconnected or clear().
        @Override
        public void onClose() {

        }

        // Reconnecting exists only as an expanded state, so it is posted to the EventBus and not
        // dispatched.
        @Override
        public void onReconnecting() {
            CalvofenWebSocket.this.Logger.d("Websocket reconnecting");
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.RECONNECTING));
        }

        @Override
        public void onConnecting() {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTING);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTING));
        }
    };

    private ArrayList<AckMessage> mQueuedAcks = new ArrayList<>();

    public CalvofenWebSocket(AbstractCalvofenEnvironmentHolder environmentHolder, CalvofenHttp http) {
        this.environmentHolder = environmentHolder;
        calvofenHttp = http;
        EventBus.getDefault().register(this);
    }

    /**
     * Listeners are removed from the old proxy before it is cancelled and disconnected. This keeps
     * any callbacks it fires while shutting down from reaching the shared listener.
     */
    public void connect() {
        if (null != webSocketProxy) {
            webSocketProxy.removeListeners();
            webSocketProxy.cancel();
            webSocketProxy.disconnect();
        }

        createProxy();

        webSocketProxy.connect(calvofenHttp, null);
    }

    /**
     * CLOSED is dispatched before the teardown. The field is nulled even when no proxy existed,
     * after which isOpen returns false.
     */
    private void clear() {
        CalvofenDispatcher.dispatch(WebSocketState.CLOSED);

        if (null != webSocketProxy) {
            webSocketProxy.cancel();
            webSocketProxy.disconnect();
            webSocketProxy.removeListener(listener);
            webSocketProxy.removeListeners();
        }
        webSocketProxy = null;
    }

    private void createProxy() {
        webSocketProxy = new WebSocketProxy(environmentHolder.getVersionName());
        webSocketProxy.addListener(listener);
    }

    /**
     * Disconnect the web socket
     */
    public void close(boolean force) {
        clear();
    }

    public boolean isOpen() {
        return webSocketProxy != null && webSocketProxy.isOpen();
    }

    public boolean isInit() {
        return webSocketProxy != null && webSocketProxy.isOpen();
    }

    public WebSocketExpandedState expandedSocketState() {
        return Opt.of(webSocketProxy).then((proxy) -> proxy.expandedSocketState()).or(WebSocketExpandedState.CLOSED);
    }

    public WebSocketState socketState() {
        return Opt.of(webSocketProxy).then((proxy) -> proxy.socketState()).or(WebSocketState.CLOSED);
    }

    /**
     * The message is queued whenever the result is false, both when there is no proxy and when the
     * proxy fails to send. For example, two acks sent before connect() leave two queued entries.
     */
    public boolean sendAck(AckMessage message) {
        boolean result = false;
        if (null != webSocketProxy) {
            result = webSocketProxy.sendAck(message);
        }
        if (!result) {
            mQueuedAcks.add(message);
        }
        return result;
    }

    private void dispatchQueuedAcks() {
        // The queue is swapped for a new list before resending, because sendAck queues failures
        // again. Failures land in the new list rather than the one being iterated, and they wait
        // for the next CONNECTED event.
        ArrayList<AckMessage> ackMessages = mQueuedAcks;
        mQueuedAcks = new ArrayList<>();

        for (AckMessage message : ackMessages) {
            sendAck(message);
        }
    }

    /**
     * EventBus delivers this event on the main thread. Only the CONNECTED state triggers a resend
     * of the queued acks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketStateChangeEvent event) {
        if (event.state == WebSocketState.CONNECTED) {
            dispatchQueuedAcks();
        }
    }
}
