/*
 * Watches the volume of chosen Android audio streams and notifies subscribers when one changes.
 * Callers add and remove interest per stream with incObserverCount and decObserverCount, which
 * keep a counted entry holding the last volume seen. A ContentObserver registered on all system
 * settings fires for any settings change and hands detection to the given executor. Detection
 * rereads every observed stream, compares it with the stored reading and sends each changed
 * reading to the subscribers. The stream map is guarded by the monitor on this. destroy()
 * unregisters the observer and clears the map.
 */
package com.zalsalin.voice.devicemanagement.volume;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Manages the volume change listeners for the different streams
 * and dispatches volume change events to the subscribed observers.
 */
public class AudioStreamVolumeManager extends Observable<AudioStreamVolume> {

    private static final String TAG = "StreamVolumeManager";

    private final NLog mLog;
    /**
     * Keyed by stream type; an entry exists only while its observer count is above zero.
     */
    private final Map<Integer, StreamData> mObservedStreams = new HashMap<>();
    private final AudioManager mAudioManager;
    private final SystemSettingsContentObserver mSystemSettingsContentObserver;
    /**
     * Runs detection away from the ContentObserver callback.
     */
    private final Executor mExecutor;
    private final ContentResolver mContentResolver;

    // region Construction
    public AudioStreamVolumeManager(
            Context context, NLog log,
            ContentResolver contentResolver, Executor executor) {

        mLog = Objects.requireNonNull(log);
        mContentResolver = Objects.requireNonNull(contentResolver);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mExecutor = Objects.requireNonNull(executor);
        mSystemSettingsContentObserver = new SystemSettingsContentObserver();
        mLog.i(TAG, "Start observing system settings changes");
        // notifyForDescendants is true, so a change under any Settings.System URI triggers a
        // check, including ones that have nothing to do with volume.
        mContentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, mSystemSettingsContentObserver);
    }

    /**
     * Call this method to cut links to the external elements, stop observing changes and free memory.
     */
    public void destroy() {
        synchronized (this) {
            mLog.i(TAG, "Destroying...");
            mLog.i(TAG, "Stop observing system settings changes");
            // After unregistering, clearing the map means any detection task still queued finds no
            // streams to compare.
            mContentResolver.unregisterContentObserver(mSystemSettingsContentObserver);
            mObservedStreams.clear();
        }
    }

    // endregion

    // region Audio Volumes

    public void incObserverCount(int stream) {
        synchronized (this) {
            // The first request for a stream stores the current volume as its baseline, so only
            // later changes are reported. Example: the count goes 0 to 1 with the baseline set,
            // and a second call goes 1 to 2 with the baseline kept.
            StreamData data = mObservedStreams.get(stream);
            if (data == null) {
                mLog.i(TAG, "Start observing volume of " + AudioStreamVolume.streamTypeToString(stream));
                data = new StreamData(stream);
                data.mLastEvent = getAudioStreamVolume(stream);
                mObservedStreams.put(stream, data);
            }
            ++data.mObserverCount;
            mLog.d(TAG, "Increased observer count. Stream=" + AudioStreamVolume.streamTypeToString(stream) + ". Count=" + data.mObserverCount);
        }
    }

    /**
     * Unknown streams are ignored. Example: two inc calls then two dec calls remove the entry, and
     * a later inc starts again with a fresh baseline.
     */
    public void decObserverCount(int stream) {
        synchronized (this) {
            StreamData data = mObservedStreams.get(stream);
            if (data != null) {
                --data.mObserverCount;
                mLog.d(TAG, "Decreased observer count. Stream=" + AudioStreamVolume.streamTypeToString(stream) + ". Count=" + data.mObserverCount);
                if (data.mObserverCount <= 0) {
                    mLog.i(TAG, "Stop observing volume of " + AudioStreamVolume.streamTypeToString(stream));
                    mObservedStreams.remove(stream);
                }
            }
        }
    }

    /**
     * @return AudioStreamVolume containing the current sound volume for a given audio stream
     */
    public AudioStreamVolume getAudioStreamVolume(final int audioStream) {
        // Reads the current and maximum volume from AudioManager on every call and builds a new
        // object, so readings are compared with equals, not identity.
        return new AudioStreamVolume( mAudioManager.getStreamVolume(audioStream),
                                      mAudioManager.getStreamMaxVolume(audioStream),
                                      audioStream);
    }
    // endregion

    // region Private

    private void detectOnStreamVolumeChange() {
        synchronized (this) {

            // Changes are collected first and reported only after the loop over the map has
            // finished.
            List<AudioStreamVolume> changedVolumes = Utils.emptyList();

            synchronized (this) {

                for (StreamData streamData : mObservedStreams.values()) {

                    AudioStreamVolume streamVolume = getAudioStreamVolume(streamData.mStreamType);

                    // A settings change that leaves a stream's reading equal to the stored one
                    // produces no event. A changed one updates the baseline, so the same value is
                    // reported once.
                    if (!streamVolume .equals(streamData.mLastEvent)) {
                        streamData.mLastEvent = streamVolume;
                        changedVolumes.add(streamVolume);
                    }
                }
            }

            // Subscribers are notified while the monitor on this is still held.
            Utils.forEach(changedVolumes, o -> notifyOnEvent(o));
        }
    }

    // endregion

    // region Internal classes

    final class SystemSettingsContentObserver extends ContentObserver {
        public SystemSettingsContentObserver() {
            // With no Handler, onChange is not posted to a looper; the work is handed to mExecutor
            // instead.
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            asyncOnChange();
        }

        private void asyncOnChange() {
            mExecutor.execute(Task.create("StreamVolumeManager" +  "detectOnStreamVolumeChange", () -> detectOnStreamVolumeChange()));
        }
    }

    /**
     * Mutable per-stream record; the manager changes its fields only while holding its own
     * monitor.
     */
    final static class StreamData {
        final int mStreamType;
        AudioStreamVolume mLastEvent = null;
        int mObserverCount = 0;

        StreamData(int streamType) {
            mStreamType = streamType;
        }

        @Override
        public String toString() {
            return "StreamData{" +
                    "mStreamType=" + mStreamType +
                    ", mLastEvent=" + mLastEvent +
                    ", mObserverCount=" + mObserverCount +
                    '}';
        }
    }

    // endregion
}
