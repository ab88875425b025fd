/*
 * Represents a pending SDP exchange keyed by operation type and peer id. tryUnlock delivers a
 * matching description to the listener. If none arrives first, a timeout posted by waitOperation
 * delivers null. equals and hashCode use only type and peer, so these objects can serve as lookup
 * keys.
 */
package com.calvofen.sdk.media.peer;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.sdk.logger.CalvofenLogger;

import java.util.Collections;

public class PendingPeerOperation implements PendingPeerCallback {

    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    private String mPeer;

    private Type mType;

    private SdpDescription mValue;

    private PendingPeerCallback mListener;

    /**
     * Bound to the main looper, so the timeout runs on the main thread whatever thread calls
     * waitOperation.
     */
    private Handler handle;

    public PendingPeerOperation(Type type, String peer) {
        this.handle = new Handler(Looper.getMainLooper());
        this.mType = type;
        this.mPeer = peer;
    }

    public void waitOperation(long time) throws MediaEngineException {
        Logger.d("waitOperation: " + Looper.myLooper());
        // The posted runnable is never cancelled; once tryUnlock has stored a value, the mValue
        // check turns it into a no-op.
        handle.postDelayed(() ->
        {
            // no answer received in time: release the listener with an empty message
            if (mListener != null && mValue == null) {
                onMessage(null);
                Logger.d(String.format("%s timed out for peer: %s", mType.name(), mPeer));
            }
        }, time);
    }

    public boolean tryUnlock(Type type, String peer, SdpDescription value) {
        Logger.d("tryUnlock: " + Looper.myLooper());
        // value is null for CANDIDATES; it is only dereferenced once the type and peer match.
        Logger.d("tryUnlock: " + type + " " + peer + " " + value);

        // This needs the peer given at construction to be non-null; a mismatch leaves the
        // operation pending.
        if (mType == type && mPeer.equals(peer)) {
            // The value is stored before notifying, so a later timeout sees it and does nothing.
            mValue = value;

            SdpMessage message = new SdpMessage(value, Collections.emptyList());

            Logger.d("unlocked: " + type + " " + peer + " " + value.type + " " + value.sdp);

            onMessage(message);
            return true;
        }

        return false;
    }

    public void setListener(PendingPeerCallback listener) {
        mListener = listener;
    }

    private boolean equals(PendingPeerOperation key) {
        if (key == this) return true;

        Logger.d("equals: " +  key.mPeer + " " +  mPeer + " " +  mType + " " +  key.mType);

        // Peer comparison here allows null on both sides.
        return mType == key.mType && (mPeer == null ? key.mPeer == null : mPeer.equals(key.mPeer));
    }

    @Override
    public boolean equals(Object o) {
        Logger.d("equals: " +  o);

        if (null == o || !(o instanceof PendingPeerOperation)) return false;

        return equals((PendingPeerOperation) o);
    }

    @Override
    public int hashCode() {
        int result = mType.value();
        // Multiplication happens before XOR, so type value 2 with peer hash 5 gives (397*2)^5 =
        // 794^5 = 799.
        result = 397 * result ^ (mPeer != null ? mPeer.hashCode() : 0);
        return result;
    }

    @Override
    public void onMessage(SdpMessage message) {
        if (null != message) {
            Logger.d("onMessage: " + message.getDescription().type + " " + message.getDescription());
        } else  {
            Logger.d("onMessage: null");
        }

        // The listener is read once into a local, so it cannot change between the null check and
        // the call.
        PendingPeerCallback listener = mListener;
        if (null != listener) listener.onMessage(message);
    }

}
