/*
 * Extends the media engine with a promise-based way to answer a remote peer's offer and with
 * bookkeeping that ties asynchronous engine callbacks to the requests waiting on them.
 * createAnswerForPeer creates the peer connection, applies the remote description and candidates,
 * registers a pending ANSWER wait and asks the engine for the answer; onSessionCreated later hands
 * the produced description to that wait, which resolves the promise. Discovered ICE candidates are
 * kept per peer under their own lock, and onIceGatheringComplete unlocks a CANDIDATES wait.
 * Pending waits live in one list guarded by a static lock, and a wait equal to one already pending
 * is refused.
 */
package com.calvofen.sdk.media;

import android.content.Context;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaEngineEnvironment;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.errors.CreateAnswerError;
import com.calvofen.android.media.errors.CreatePeerConnectionError;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.RemoteDescriptionError;
import com.calvofen.android.media.utils.PeerConnectionState;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.media.peer.PendingPeerCallback;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.SdpCandidates;
import com.calvofen.sdk.media.peer.SdpDescription;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.media.peer.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

public class MediaSDK extends MediaEngine {
    /**
     * Candidates discovered by the engine, grouped by peer id; read and written only under
     * mCandidateLock.
     */
    private SdpCandidates mPeerCandidates = new SdpCandidates();
    /**
     * Waits registered by WaitForSdpMessage and removed when unlocked or timed out; read and
     * written only under mOperationLock.
     */
    private List<PendingPeerOperation> mPeerOperations = new ArrayList<>();

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * One cached pool for all instances; it starts threads as needed and reuses idle ones.
     */
    private static ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

    /**
     * Static, so a single lock serializes access to the operation lists of every instance.
     */
    private static final Object mOperationLock = new Object();

    private static final Object mCandidateLock = new Object();

    public static void setDescriptionTimeout(long descriptionTimeout) {
        DescriptionTimeout = descriptionTimeout;
    }

    /**
     * Read each time a wait starts, so setDescriptionTimeout affects only waits started
     * afterwards.
     */
    private static long DescriptionTimeout = 5000;

    public static void setContext(Context context) {
        // Writes the engine's static Context, which every engine instance shares.
        MediaEngine.Context = context;
    }

    public static Context context() {
        return MediaEngine.Context;
    }

    @Override
    protected void onEglBaseRecreated(EglBase eglBase) {
        // Posted on the default EventBus so subscribers holding the old EGL context can switch to
        // the new one.
        EventBus.getDefault().post(new EglBaseRefreshEvent(eglBase));
    }

    public MediaSDK(MediaEngineEnvironment environment, Context context, VideoCapturerProvider videoCapturerProvider, StreamListener streamListener, boolean disableMic) {
        super(environment, context, videoCapturerProvider, streamListener, disableMic);
    }

    public Promise<SdpMessage> createAnswerForPeer(final String peerId,
                                                   final PeerConnectionState peerConnectionState,
                                                   final long sessionId,
                                                   final SdpDescription description,
                                                   final List<SdpCandidate> candidates,
                                                   boolean customAudioDevice) {
        // The queued task only submits the work to the pool; the promise settles solely through
        // solver, by a reject below or by resolve when the answer description arrives.
        return mQueue.enqueue(solver -> CACHED_THREAD_POOL.submit(() -> {
            try {
                /* create peer connection */
                manageConnection(peerId, peerConnectionState, customAudioDevice);

                /* store remote description for peer */
                String errorMessage = setPeerDescription(peerId, sessionId, description.type, description.sdp);
                // Rejecting here and returning happens before any wait is registered, so a bad
                // description leaves no pending operation behind.
                if (null != errorMessage) {
                    RemoteDescriptionError descriptionError = new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", peerId, errorMessage));
                    solver.reject(descriptionError);
                    return;
                }

                checkMasterStream();

                /* store candidates for peer */
                for (SdpCandidate candidate : candidates) {
                    setPeerCandidate(peerId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
                }

                /* prepare result answer */
                WaitForSdpMessage(peerId, Type.ANSWER, solver::resolve);

                /* create answer */
                try {
                    // The ANSWER wait was registered just above, before the engine produces the
                    // answer, so onSessionCreated finds a wait to unlock; if an ANSWER wait for
                    // this peer is already pending, registration throws and the outer catch
                    // rejects the promise.
                    createAnswer(peerId, customAudioDevice);
                } catch (MediaEngineException e) {
                    // A failed answer drops its wait at once, so that the peer can be answered again.
                    synchronized (mOperationLock) {
                        mPeerOperations.remove(new PendingPeerOperation(Type.ANSWER, peerId));
                    }
                    // Rethrown so the outer catch turns it into the promise's rejection.
                    throw e;
                }
            } catch (MediaEngineException e) {
                // Every MediaEngineException from the steps above, including a
                // CreatePeerConnectionError, ends up here wrapped in a CreateAnswerError that
                // keeps only its message.
                solver.reject(new CreateAnswerError(String.format("Unable to create answer for Peer: %s %s", peerId, e.getMessage())));
            }
        }));
    }

    /**
     * Runs the same description and candidate steps on the caller's thread, signals a description
     * error by throwing, and registers no wait.
     */
    @Deprecated
    public void addPeerFromAnswer(String peerId, long sessionId, SdpDescription description, List<SdpCandidate> candidates) throws MediaEngineException {
        /* store remote description for peer */
        String errorMessage = setPeerDescription(peerId, sessionId, description.type, description.sdp);
        if (null != errorMessage) {
            throw new RemoteDescriptionError(String.format("Unable set remote SDP for Peer: %s :: %s", peerId, errorMessage));
        }

        checkMasterStream();

        /* store candidates for peer */
        for (SdpCandidate candidate : candidates) {
            setPeerCandidate(peerId, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }
    }

    @Override
    public void onSessionCreated(String peerId, String sdp, String type) {
        Logger.d(String.format("Session description received for peer: %s with type: %s and SDP: %s", peerId, type, sdp));
        Type operationType = Type.fromString(type);
        // A null type means the string matched no known Type, so the description is only logged
        // and no wait is unlocked.
        if (null != operationType) {
            SdpDescription description = new SdpDescription(type, sdp);
            unlockPeerOperation(operationType, peerId, description);
        } else {
            Logger.w(String.format("Session description received from an unknown type: %s", type));
        }
    }

    @Override
    public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates) {
        Logger.d(String.format("ICE candidate discovered for peer: %s with id", peerId));
        // After unsetStreamListener this forward reaches a no-op listener, but the candidates are
        // still stored below.
        streamListener.onIceCandidateDiscovered(peerId, candidates);

        synchronized (mCandidateLock) {
            for (SdpCandidate candidate : candidates) {
                mPeerCandidates.add(peerId, candidate);
            }
        }
    }

    @Override
    public void onIceGatheringComplete(String peerId) {
        Logger.d(String.format("ICE candidate gathering complete for peer: %s", peerId));
        List<SdpCandidate> candidates;
        synchronized (mCandidateLock) {
            candidates = mPeerCandidates.candidates(peerId);
        }
        // An empty list only warns; the CANDIDATES wait is unlocked either way.
        if (candidates.isEmpty()) {
            Logger.w(String.format("No ICE candidate gathered for peer: %s", peerId));
        }

        unlockPeerOperation(Type.CANDIDATES, peerId, null);
    }

    public void unsetStreamListener() {
        // A no-op listener instead of null lets callers such as onIceCandidateDiscovered call
        // streamListener without a null check.
        streamListener = new StreamListener() {
            @Override
            public void onStreamAdded(String peerId, MediaStream mediaStream) {

            }

            @Override
            public void onStreamUpdated(String peerId, MediaStream mediaStream) {

            }

            @Override
            public void onStreamRemoved(String peerId) {
            }

            @Override
            public void onIceCandidateDiscovered(String s, SdpCandidate[] sdpCandidates) {
            }

            @Override
            public void onScreenStreamAdded(String s, MediaStream mediaStream) {

            }

            @Override
            public void onScreenStreamRemoved(String s) {

            }

            @Override
            public void onShutdown() {

            }

            @Override
            public void onPeerConnectionError(String s, Throwable throwable) {
            }

            @Override
            public void onPeerConnectionStatusChanged(String s, PeerConnection.PeerConnectionState peerConnectionState) {

            }

            @Override
            public void onDvcError(String s, String s1) {
            }
        };
    }

    private void manageConnection(String peerId, PeerConnectionState peerConnectionState, boolean customAudioDevice) throws MediaEngineException {
        try {
            managePeerConnection(peerId, peerConnectionState, customAudioDevice);
        } catch (MediaEngineException e) {
            // The original exception is dropped and only its message is kept, prefixed with the
            // peer id.
            throw new CreatePeerConnectionError(String.format("Unable to create connection with Peer: %s: %s", peerId, e.getMessage()));
        }
    }

    private PendingPeerOperation createPeerOperation(final Type type, final String peerId) throws MediaEngineException {
        PendingPeerOperation operation = new PendingPeerOperation(type, peerId);
        synchronized (mOperationLock) {
            // contains relies on PendingPeerOperation equality, so a second request matching a
            // pending one fails at once instead of waiting.
            if (mPeerOperations.contains(operation)) {
                throw new MediaEngineException(String.format("An operation of type: %s is already pending for peer: %s", type.name(), peerId));
            }
            mPeerOperations.add(operation);
        }
        return operation;
    }

    private void unlockPeerOperation(final Type type, final String peerId, final SdpDescription description) {
        Logger.d("unlockPeerOperation: " + type + " " + peerId + " " + description);
        boolean found = false;
        synchronized (mOperationLock) {
            // Only the first operation whose tryUnlock accepts the message is removed; breaking
            // straight after the remove is required, since continuing a for-each over an ArrayList
            // after a removal throws ConcurrentModificationException.
            for (final PendingPeerOperation operation : mPeerOperations) {
                Logger.d("unlockPeerOperation: " + operation + " :: " + "valid value ? " + (description == null));
                if (operation.tryUnlock(type, peerId, description)) {
                    found = true;
                    mPeerOperations.remove(operation);
                    break;
                }
            }

            // An unmatched message, such as an answer arriving after its wait timed out and was
            // removed, is only logged.
            if (!found) {
                Logger.w(String.format("No pending operation found for peer: %s with type: %s", peerId, type.name()));
            }
        }
    }

    private void WaitForSdpMessage(final String peerId, final Type type, PendingPeerCallback callback) throws MediaEngineException {
        final PendingPeerOperation operation = createPeerOperation(type, peerId);
        // A timed-out wait is removed too (itself, not a later wait for the peer), so that the peer can be answered again.
        operation.setListener(message -> {
            synchronized (mOperationLock) {
                mPeerOperations.removeIf(pending -> pending == operation);
            }
            // The callback runs after mOperationLock is released, so resolving the promise never
            // happens while holding the lock.
            callback.onMessage(message);
        });
        // The timeout is the DescriptionTimeout value current at this moment.
        operation.waitOperation(DescriptionTimeout);
    }
}
