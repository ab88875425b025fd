/*
 * Wraps an OkHttp WebSocket with automatic reconnection, a keep-alive ping and fan-out of events
 * to registered SocketListeners. connect builds a request carrying the JWT token and opens the
 * socket through the provider's fallback client. The adapter's callbacks then update mState and
 * mExpandedState and notify listeners. On failure or close, checkRetry posts this object on the
 * main handler with a doubling delay; run calls connect again with the saved provider. Pings run
 * on a separate handler thread. cancel sets a flag that makes the guarded methods return early,
 * disconnecting first if the socket is still open.
 */
package com.calvofen.sdk.network.websocket;

import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.authent.user_agent.UserAgentHelper;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.handlers.Handlers;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketProxy implements Runnable {

    /**
     * Retry cap compared against mCount in checkRetry; disconnect sets mCount to this value so no
     * further retry is counted as available.
     */
    private static final int MAXIMUM_RETRY = 60;

    /**
     * Starting delay for backoff; because checkRetry doubles before posting, the first retry
     * actually waits 1000 ms.
     */
    private static final long SOCKET_RETRY_AFTER = 500;

    /**
     * Backoff ceiling in ms, so successive retry delays run 1000, 2000, 2000, 2000 and so on.
     */
    private static final long SOCKET_RETRY_MAX = 1000 * 2;

    /**
     * Keep-alive interval in ms between pings while the socket is open.
     */
    private static final long DELAY_PING = 1000 * 30;

    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    private String mVersionName;

    private CalvofenHttp mProvider;

    private WebSocketListener mAdapter;

    private ConnectListener mConnectListener;

    private WebSocketState mState = WebSocketState.CLOSED;

    private WebSocketExpandedState mExpandedState = WebSocketExpandedState.CLOSED;

    /**
     * Consecutive retries since the last successful open; onOpen resets it to 0.
     */
    private int mCount = 0;

    /**
     * Delay in ms used for the next scheduled reconnect; onOpen resets it to SOCKET_RETRY_AFTER.
     */
    private long mSocketCurrentRetryDelay;

    /**
     * Dedicated thread handler used only for pings, while reconnects are posted on HANDLER.
     */
    private Handler mHandler;

    /**
     * Cleared by disconnect so that the following close reports CLOSED instead of reconnecting;
     * onOpen sets it back to true.
     */
    private boolean shouldRetry = true;

    private WebSocket mWebSocket;

    private List<SocketListener> mListeners;

    /**
     * Set by cancel and never cleared, so once canceled the guarded methods all return early for
     * the life of the object.
     */
    private boolean isCanceled = false;

    /**
     * Sequence number for KeepAlive messages, post-incremented on each ping so the first ping
     * carries 0.
     */
    private int seq = 0;

    private boolean pinging = false;

    /**
     * Sends one KeepAlive and reschedules itself every DELAY_PING while pinging stays true.
     */
    private Runnable pingRunnable = new Runnable() {

        public void run() {
            if (pinging) {
                String value = EventsFactory.getJson(new KeepAlive(seq++));
                // Falls back to an empty JSON object when EventsFactory returns null, so a ping is
                // still sent.
                if (null == value) {
                    value = "{}";
                }
                Logger.d("run: sending ping : " + value);
                mWebSocket.send(value);
                // Rechecks the flag after sending, because stopPing may have run on another thread
                // during the send and must not be undone by a new post.
                if (pinging)
                    mHandler.postDelayed(pingRunnable, DELAY_PING);
            }
        }
    };

    /**
     * Main-thread handler that schedules reconnect attempts by posting this Runnable.
     */
    private static final Handler HANDLER = Handlers.main();

    public WebSocketProxy(String versionName) {
        mVersionName = versionName;
        mState = WebSocketState.CLOSED;
        mExpandedState = WebSocketExpandedState.CLOSED;
        mHandler = Handlers.forThread("HANDLER_THREAD_SOCKETS");
        mListeners = new ArrayList<>();
        mSocketCurrentRetryDelay = SOCKET_RETRY_AFTER;
        mCount = 0;

        // Listener passed to OkHttp; its callbacks drive all state changes after connect.
        mAdapter = new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Logger.d("onOpen: websocket:=" + webSocket + " response:=" + response);

                if (isCanceled) {
                    checkCancel();
                    return;
                }

                // Started before mWebSocket is assigned; the first ping only fires DELAY_PING
                // later, by which time the field holds this socket.
                startPing();
                mWebSocket = webSocket;
                mState = WebSocketState.CONNECTED;
                mExpandedState = WebSocketExpandedState.CONNECTED;
                // A successful open resets the backoff, so a later drop starts again at a 1000 ms
                // delay.
                mSocketCurrentRetryDelay = SOCKET_RETRY_AFTER;
                mCount = 0;
                shouldRetry = true;

                try {
                    // Notifies and then drops the one-shot connect listener; exceptions are caught
                    // so the state change and listeners below still run.
                    attemptConnectListenerConnected(webSocket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onStateChanged(webSocket, mState);
                for (SocketListener listener : mListeners) {
                    try {
                        listener.onConnect(webSocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Logger.d("onMessage: websocket:=" + webSocket + " message:=" + text);

                if (isCanceled) {
                    checkCancel();
                    return;
                }

                for (SocketListener listener : mListeners) {
                    try {
                        listener.onTextMessage(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Logger.d("onFailure: websocket:=" + webSocket + " cause:=" + t + " isCanceled"
                        + WebSocketProxy.this.isCanceled);

                if (isCanceled) {
                    checkCancel();
                    return;
                }

                // Pings stop before listeners are told about the error, then a retry is
                // considered.
                stopPing();
                t.printStackTrace();
                Logger.d("onClosed: cause:=" + t);

                sendInitialFailed(response);
                checkRetry(webSocket, t.getMessage());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                if (isCanceled) {
                    checkCancel();
                    return;
                }

                // Only marks the closing state; reconnection is decided in onClosed.
                stopPing();
                mState = WebSocketState.CLOSING;
                mExpandedState = WebSocketExpandedState.CLOSING;
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Logger.d("onClosed: websocket:=" + webSocket + " code:=" + code + " reason" + reason);
                if (isCanceled) {
                    checkCancel();
                    return;
                }

                stopPing();
                Logger.d("onClosed: code:=" + code + " reason:=" + reason);
                checkRetry(webSocket, reason);
            }

            private void sendInitialFailed(
                    final Response response) {
                final HttpException e = HttpException.throwResponse(response);

                for (SocketListener listener : mListeners) {
                    try {
                        listener.onError(e);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            // Example: after one failure from a fresh open, mCount goes 0 to 1 and the delay 500
            // to 1000 ms; a second gives 2 and 2000 ms. Once mCount reaches 60, the connect
            // listener gets an error and listeners get onDisconnected.
            private void checkRetry(final WebSocket webSocket, final String reason) {
                Logger.d("onClosed: reason := " + reason + " shouldRetry:=" + WebSocketProxy.this.shouldRetry);

                if (shouldRetry) {
                    if (mCount < MAXIMUM_RETRY) {
                        mExpandedState = WebSocketExpandedState.CONNECTING;
                        mState = WebSocketState.CONNECTING;
                        mCount++;

                        mSocketCurrentRetryDelay = Math.min(mSocketCurrentRetryDelay * 2, SOCKET_RETRY_MAX);
                        // Posting this object makes run call connect again with the saved provider
                        // and connect listener.
                        HANDLER.postDelayed(WebSocketProxy.this, mSocketCurrentRetryDelay);
                        onReconnecting();
                    } else {
                        mExpandedState = WebSocketExpandedState.CLOSED;
                        mState = WebSocketState.CLOSED;
                        attemptConnectListenerDisconnected();
                        onDisconnected();
                    }
                } else {
                    // Retrying is off, as after disconnect, so the socket is reported CLOSED and
                    // listeners get onDisconnected.
                    mExpandedState = WebSocketExpandedState.CLOSED;
                    mState = WebSocketState.CLOSED;
                    onStateChanged(webSocket, mState);
                    onDisconnected();
                }
            }

            void onStateChanged(final WebSocket webSocket, final WebSocketState newState) {
                if (isCanceled) {
                    checkCancel();
                    return;
                }

                for (SocketListener socketListener : mListeners) {
                    try {
                        socketListener.onStateChanged(newState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private void attemptConnectListenerDisconnected() {
        if (isCanceled) {
            checkCancel();
            return;
        }

        // Notifies once and clears the field, so a connect listener receives at most one result.
        if (null != mConnectListener) {
            mConnectListener.onConnectError(new HttpException((Response) null));
            mConnectListener = null;
        }
    }

    private void attemptConnectListenerConnected(WebSocket webSocket) {
        if (isCanceled) {
            checkCancel();
            return;
        }

        if (null != mConnectListener) {
            mConnectListener.onConnect(webSocket);
            mConnectListener = null;
        }
    }

    /**
     * Returns null when there is no JWT token, and connect then does nothing. The token is added
     * as a query parameter, with a "?" prefix when the URL has no query yet and "&" otherwise.
     */
    private Request setWebSocketRequest() {
        if (isCanceled) {
            checkCancel();
            return null;
        }

        // URL and token are read from the provider on every attempt, so each retry uses the token
        // current at that moment.
        String url = mProvider.getSocketUrl();
        final String jwtToken = mProvider.getJwtToken();
        if (null != jwtToken) {
            if (!url.contains("?")) {
                url += "?Token=" + jwtToken;
            } else {
                url += "&Token=" + jwtToken;
            }
            return UserAgentHelper.setUserAgent(new Request.Builder(), mVersionName).url(url).build();
        }
        return null;
    }

    public void connect(CalvofenHttp provider, ConnectListener connectListener) {
        // The fallback client must be set; without it nothing is opened and no listener is called.
        if (isCanceled || provider.getClientFallback() == null) {
            checkCancel();
            return;
        }
        // Stored so that run can repeat this call on a scheduled retry.
        mConnectListener = connectListener;
        mProvider = provider;
        Request request = setWebSocketRequest();
        // A null request means no token, in which case state stays unchanged and no socket is
        // opened.
        if (null != request) {
            mState = WebSocketState.CONNECTING;
            mExpandedState = WebSocketExpandedState.CONNECTING;
            for (SocketListener socketListener : mListeners) {
                try {
                    socketListener.onConnecting();
                } catch (Exception e) {
                }
            }

            // newWebSocket returns at once, and the outcome arrives later through the adapter's
            // callbacks.
            mWebSocket = provider.getClientFallback().newWebSocket(request, mAdapter);
        }
    }

    private void onReconnecting() {
        if (isCanceled) {
            checkCancel();
            return;
        }

        for (SocketListener socketListener : mListeners) {
            socketListener.onReconnecting();
        }
    }

    private void onDisconnected() {
        if (isCanceled) {
            checkCancel();
            return;
        }

        for (SocketListener socketListener : mListeners) {
            socketListener.onDisconnected();
        }
    }

    public void addListener(SocketListener socketListener) {
        // Duplicate registrations are ignored, judged by equals.
        if (!mListeners.contains(socketListener)) {
            mListeners.add(socketListener);
        }
    }

    public void removeListener(SocketListener socketListener) {
        mListeners.remove(socketListener);
    }

    @Override
    public void run() {
        // Entry point for the delayed reconnect posted by checkRetry.
        if (isCanceled) {
            checkCancel();
            return;
        }

        connect(mProvider, mConnectListener);
    }

    public boolean isOpen() {
        // True only in CONNECTED; CONNECTING and CLOSING count as not open.
        return WebSocketState.CONNECTED.equals(mState);
    }

    public void disconnect() {
        // Disables retries before closing, so the close callbacks that follow take the no-retry
        // branch of checkRetry; code 1000 is a normal WebSocket closure.
        stopPing();
        mState = WebSocketState.CLOSED;
        mCount = MAXIMUM_RETRY;
        shouldRetry = false;
        if (null != mWebSocket)
            mWebSocket.close(1000, "Closing socket from client");
        for (SocketListener socketListener : mListeners)
            socketListener.onClose();

    }

    public void removeListeners() {
        // Also drops the adapter reference used by later connect calls.
        mListeners.clear();
        mAdapter = null;
    }

    public WebSocketState getState() {
        return mState;
    }

    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    private void checkCancel() {
        Logger.d("checkCancel: isCanceled:=" + isCanceled + " isOpen:=" + isOpen());
        // Called by every guarded method after cancel, and only closes the socket when it is still
        // in CONNECTED.
        if (isCanceled && isOpen()) {
            disconnect();
        }
    }

    public void cancel() {
        // Listeners are cleared before the flag is set, so no listener is notified by the cleanup
        // that follows.
        removeListeners();
        isCanceled = true;
    }

    private void startPing() {
        // Idempotent: a second start while already pinging posts nothing.
        if (!pinging) {
            Logger.d("startPing");
            pinging = true;
            mHandler.postDelayed(pingRunnable, DELAY_PING);
        }
    }

    private void stopPing() {
        // Only removes the callback when pinging, keeping repeated stops harmless.
        if (pinging) {
            Logger.d("stopPing");
            pinging = false;
            mHandler.removeCallbacks(pingRunnable);
        }
    }

    public WebSocketExpandedState expandedSocketState() {
        return mExpandedState;
    }

    public WebSocketState socketState() {
        return mState;
    }

    public boolean sendAck(
            final AckMessage ackMessage) {
        // Serializes the ack with a new ObjectMapper on each call and returns the socket's send
        // result, or false when serialization fails.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            final String message_ack = objectMapper.writeValueAsString(ackMessage);
            return mWebSocket.send(message_ack);
        } catch (JsonProcessingException e) {
            Logger.e("Json serialization failed", e);
        }

        return false;
    }
}
