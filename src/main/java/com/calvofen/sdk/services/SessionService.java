/*
 * Opens and closes the SDK session. open() identifies the participant over HTTP and then connects
 * the websocket. Every caller's solver waits in a list guarded by a ReentrantLock, and only the
 * first caller starts the login. Socket events from the event bus settle that list: CONNECTED
 * (after a telemetry configuration fetch) resolves each waiter true, and a connect error resolves
 * each false. close() rejects pending opens, leaves any live conference, logs out over HTTP, then
 * closes the socket and posts a success or error event.
 */
package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.events.error.SdkLogoutErrorEvent;
import com.calvofen.sdk.events.error.SocketConnectErrorEvent;
import com.calvofen.sdk.events.sdk.SdkLogoutSuccessEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.Opt;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@AnnotationService(
        service = AnnotationServiceType.SessionService,
        slug = "android-client-sdk-sessionservice",
        metadata = {
                @Metadata(
                        key = "title",
                        value = "Session Service for Android SDK | Dolby.io"
                ),
                @Metadata(
                        key = "description",
                        value = "It is mandatory for the application to open a session before it can interact with the " +
                                "service. During the life cycle, it may open and close sessions multiple times."
                )
        }
)
public class SessionService extends AbstractCalvofenService {

    private static final String TAG = SessionService.class.getSimpleName();
    // Guards mWaitForLogInSocket and the choice of which open() call starts the login; it is often
    // taken in one callback and released in a later one.
    private ReentrantLock lockConnectAttempt = new ReentrantLock();

    final private CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());
    // Built once in the constructor and never reassigned, so every method here works on the same
    // socket.
    private CalvofenWebSocket _calvofen_websocket;

    // Last participant info that started a login; open() with no argument reuses it.
    private ParticipantInfo _participant_infos;
    // Solvers of open() promises still waiting for the login outcome; each drain path settles
    // every entry and then clears the list.
    private CopyOnWriteArrayList<Solver<Boolean>> mWaitForLogInSocket = new CopyOnWriteArrayList<>();

    public SessionService(SdkEnvironmentHolder holder) {
        super(holder);
        // Registering on the event bus is what lets the two @Subscribe methods below receive
        // socket state and connect-error events.
        _calvofen_websocket = new CalvofenWebSocket(holder.calvofenEnvironmentHolder, holder.calvofenHttp);
        registerEventBus();
    }

    private void connectSocket() {
        _calvofen_websocket.connect();
    }

    public Promise<Boolean> open(ParticipantInfo participantInfo) {
        // A null argument is rejected at once, without touching the stored info or the waiting
        // list.
        if (null == participantInfo) return rejectParticipantNull("open(participantInfo)");

        return openWithParticipantInfo(participantInfo);
    }

    /**
     * this method will allow the service to connect with the previously known participant infos
     */
    public Promise<Boolean> open() {
        // Rejects until some earlier open(participantInfo) has stored participant info.
        if (null == _participant_infos) return rejectParticipantNull("open");

        return openWithParticipantInfo(_participant_infos);
    }

    private Promise<Boolean> openWithParticipantInfo(final ParticipantInfo participantInfo) {
        // Runs on every open, so the token-expiration handler is registered again each time.
        getCalvofenHttp().registerTokenExpirationListener(() -> handleTokenExpiration());

        // Socket already up: any queued waiters and this caller resolve true without a new login.
        if (isOpen()) {
            return new Promise<Boolean>(solver -> {
                Logger.d("onCall: socket opened");
                lockConnectAttempt();
                resolveLoginSockets();
                unlockConnectAttempt();
                solver.resolve(true);
            });
        }

        // This promise is not settled here. Its solver waits in the list until CONNECTED resolves
        // it true, a connect error resolves it false, an identify failure rejects it, or close()
        // rejects it.
        return new Promise<Boolean>(solver -> {
            // The check above found the socket closed, so this branch closes it only if it opened
            // between the two checks.
            if (null != _calvofen_websocket && isOpen()) {
                _calvofen_websocket.close(true);
            }
            Logger.d("onCall: start login in promise");

            lockConnectAttempt();
            Logger.d("onCall: having the list with elements := " + mWaitForLogInSocket);
            // With two overlapping calls, the first sees size 0, queues itself and starts
            // identification. The second sees size 1, queues itself and waits, and both settle
            // together.
            if (0 == mWaitForLogInSocket.size()) {
                mWaitForLogInSocket.add(solver);
                unlockConnectAttempt();
                // Only the first caller's info is stored; participant info passed by callers that
                // join an attempt already in progress is ignored.
                _participant_infos = participantInfo;
                getCalvofenHttp().identifyChain(_participant_infos).then(result -> {
                    Logger.d("onCall: first login part done success ? " + String.valueOf(result));
                    if (null != result && result) {
                        connectSocket();
                    } else {
                        // A false or null identify result throws instead of connecting, so no
                        // CONNECTED event will come for this attempt.
                        throw new IllegalStateException("Unfortunately, the login could not go through");
                    }
                }).error(error -> {
                    // The waiters are rejected and then cleared under the lock, so the next open()
                    // sees an empty list and starts a fresh attempt.
                    Logger.d("onError: login error " + error.getMessage());
                    lockConnectAttempt();
                    rejectLoginSockets(error);
                    clearLoginSockets();
                    unlockConnectAttempt();
                    Logger.d("onError: login error managed");
                });
            } else {
                // Joins the running attempt; its solver settles with the first caller's.
                Logger.d("onCall: already have a login attempt in progress");
                mWaitForLogInSocket.add(solver);
                unlockConnectAttempt();
            }
            Logger.d("onCall: start login done... can take a time");
        });
    }

    public void closeSocket() {
        _calvofen_websocket.close(true);
    }

    @Deprecated
    public void cleanParticipantSession(String id) {
        getCalvofenHttp().cleanParticipantSession(id);
    }


    public boolean isOpen() {
        return _calvofen_websocket.isOpen();
    }

    // Kept only as an alias of isOpen().
    @Deprecated
    public boolean isSocketOpen() {
        return isOpen();
    }

    public WebSocketExpandedState expandedSocketState() {
        return _calvofen_websocket.expandedSocketState();
    }

    public WebSocketState socketState() {
        return _calvofen_websocket.socketState();
    }

    public ParticipantInfo getParticipantInfo() {
        return _participant_infos;
    }

    /*
     * Participant getters
     */

    /**
     * @return the current participant ID
     */
    public String getParticipantId() {
        // The id is read from preferences, not from the stored participant info; closeInSafeState
        // treats null as already logged out.
        return CalvofenPreferences.id();
    }

    /**
     * @return the current participant
     */
    public Participant getParticipant() {
        // Ends in orNull(), so a missing id, ConferenceService or factory result is returned as
        // null.
        final String participantId = getParticipantId();
        final ParticipantInfo participantInfo = getParticipantInfo();
        return Opt.of(participantId)
                .then(id -> {
                    return Opt.of(getSDKService(ConferenceService.class))
                            .then(ConferenceService::getParticipantFactory)
                            .then(factory -> factory.createParticipant(id, participantInfo))
                            .orNull();
                }).orNull();
    }

    public boolean isLocalParticipant(Participant participant) {
        // participant itself must be non-null; a null id compares false.
        final String participantId = participant.getId();
        return null != participantId && participantId.equals(getParticipantId());
    }

    public Promise<Boolean> close() {
        return new Promise<Boolean>(solver -> {
            // The log connection is dropped before any check, even when close() is later rejected.
            LogFactory.instance.disconnect();
            Logger.d("onCall: logout called");

            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            lockConnectAttempt();
            // On a bad service state, waiting opens and this close() are rejected with the same
            // exception, and no logout is attempted.
            if (!isInProperServiceState(conferenceService)) {
                try {
                    throwInvalidServices();
                } catch (IllegalStateException exception) {
                    rejectLoginSockets(exception);
                    clearLoginSockets();
                    unlockConnectAttempt();
                    solver.reject(exception);
                }
                return;
            }
            // The exception is thrown and caught at once only to build the error handed to each
            // pending open(); the catch block then runs the logout chain.
            try {
                throw new IllegalStateException("You have awaiting login, the logout automatically canceled those");
            } catch (Exception exception) {
                rejectLoginSockets(exception);
                clearLoginSockets();
                unlockConnectAttempt();
                Logger.d("onCall: clean awaiting sockets done");
                // Leave first, then log out; safelyLeave never rejects, so a failed leave still
                // reaches the logout.
                safelyLeave().then((ThenPromise<Boolean, Boolean>) result -> {
                    Logger.d("Success managing intermediate leave : " + result);
                    return closeInSafeState();
                }).then((aBoolean, next) -> {
                    Logger.d("onCall: logout result := " + String.valueOf(aBoolean) + " ... propagating...");
                    solver.resolve(aBoolean);
                }).error(error -> solver.reject(error));
            }
        });
    }

    private Promise<Boolean> safelyLeave() {
        return new Promise<>(solver -> {
            ConferenceService conferenceService = getSDKService(ConferenceService.class);
            // Leaving only matters for a live conference; otherwise the step resolves true at
            // once.
            if (null != conferenceService && conferenceService.isLive()) {
                conferenceService.leave().then(result -> {
                    Logger.d("onCall: leaving while logging out done");
                    solver.resolve(true);
                }).error(error -> {
                    Logger.e("onError: leaving when logout error -- for information :", error);
                    // A failed leave resolves false rather than rejecting, so close() carries on
                    // to logout.
                    solver.resolve(false);
                });
            } else {
                solver.resolve(true);
            }
        });
    }

    private Promise<Boolean> closeInSafeState() {
        return new Promise<Boolean>(solver -> {
            final String participantId = getParticipantId();
            // With no stored id, no HTTP logout is sent, and a success event is still posted.
            if (null != participantId) {
                Logger.d("Attempting to logout");
                getCalvofenHttp().logout(participantId).then((aBoolean, next) -> {

                    // Preferences are cleared and the socket closed whatever the server answered;
                    // only the posted event and the resolved value depend on it.
                    CalvofenPreferences.onLogout();
                    closeSocket();
                    if (null != aBoolean && aBoolean) {
                        getEventBus().post(new SdkLogoutSuccessEvent("Logout success"));
                        solver.resolve(true);
                    } else {
                        getEventBus().post(new SdkLogoutErrorEvent("Logout failed"));
                        solver.resolve(false);
                    }
                }).error(error -> {
                    error.printStackTrace();

                    CalvofenPreferences.onLogout();
                    closeSocket();
                    // An HTTP error rejects close() after the same local cleanup and an error
                    // event.
                    getEventBus().post(new SdkLogoutErrorEvent(handleError(error)));
                    solver.reject(error);
                });
            } else {
                Logger.d("Already logged out");
                getEventBus().post(new SdkLogoutSuccessEvent("Already logged out"));
                solver.resolve(true);
            }
        });
    }

    /*
     * Event bus subscribe methods
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketStateChangeEvent event) {
        // Only CONNECTED drains the list; other state changes leave waiters queued.
        if (WebSocketState.CONNECTED.equals(event.state)) {
            lockConnectAttempt();
            // Waiters resolve true whether the telemetry configuration fetch succeeds or fails;
            // the error is only logged. The lock stays held until either callback runs.
            getSDKService(TelemetryService.class).configuration().then(configuration -> {
                resolveLoginSockets();
                unlockConnectAttempt();
            }).error(error -> {
                Logger.e("Configuration management issue in session", error);
                resolveLoginSockets();
                unlockConnectAttempt();
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketConnectErrorEvent event) {
        lockConnectAttempt();
        // A connect error resolves waiters false rather than rejecting, so open() callers get a
        // fulfilled promise holding false.
        for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
            Logger.d("onEvent: calling resolved false");
            Solver<Boolean> solver = mWaitForLogInSocket.get(i);
            try {
                solver.resolve(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearLoginSockets();
        unlockConnectAttempt();
    }

    /*
     * Internal
     */
    private void lockConnectAttempt() {
        try {
            // Exceptions from locking are swallowed so callers inside promise callbacks never fail
            // here.
            lockConnectAttempt.lock();
        } catch (Exception e) {

        }
    }

    private void unlockConnectAttempt() {
        try {
            // The isLocked() guard skips unlock when no thread holds the lock, and any exception
            // from unlock is swallowed.
            if (lockConnectAttempt.isLocked()) lockConnectAttempt.unlock();
        } catch (Exception e) {

        }
    }

    private void rejectLoginSockets(Throwable error) {
        try {
            // Each solver has its own try, so one throwing solver does not stop the rest from
            // being rejected; the list is not cleared here, and callers call clearLoginSockets()
            // next.
            for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                Logger.d("onError: calling reject");
                Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                try {
                    solver.reject(error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resolveLoginSockets() {
        try {
            // Same per-solver isolation as rejectLoginSockets, but this path clears the list
            // itself afterwards.
            for (int i = 0; i < mWaitForLogInSocket.size(); i++) {
                Logger.d("onEvent: calling resolved true");
                Solver<Boolean> solver = mWaitForLogInSocket.get(i);
                try {
                    solver.resolve(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearLoginSockets();
    }

    private void clearLoginSockets() {
        try {
            mWaitForLogInSocket.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Promise<Boolean> rejectParticipantNull(String method) {
        // The method name is embedded in the message, e.g. "sent from open" for the no-argument
        // open().
        return Promise.reject(new IllegalStateException("Invalid ! participant not set ! sent from " + method));
    }

    boolean sendConferenceAccessTokenAck(String token) {
        // Wraps the token in an AckMessage and returns the websocket's send result.
        return _calvofen_websocket.sendAck(new AckMessage(token));
    }

    // leaves the live conference, if any, once the access token has expired
    private void handleTokenExpiration() {
        Logger.d("onTokenExpiration: access token expired");

        ConferenceService conferenceService = getSDKService(ConferenceService.class);
        // A null ConferenceService fails inside this try and is only logged; a failed leave is
        // also only logged, and the session itself stays open.
        try {
            if (conferenceService.isLive()) {
                conferenceService.leave().then((result, solver) -> {
                    Logger.d("onCall: leaving while token expired");
                }).error(error -> {
                    Logger.d("onError: leaving when token expired error -- for information :");
                    error.printStackTrace();
                });
            }
        } catch (Exception e) {
            Logger.d("onCall: WARNING :: please report this error :");
            e.printStackTrace();
        }
    }
}
