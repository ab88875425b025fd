/*
 * Keeps the active-speaker lists per conference and the polled audio levels, and answers queries
 * about both. The inner Events object must be registered on a bus before any data arrives. An
 * active speaker change event replaces the speaker list for its conference. A JOINED status event
 * records the current conference and clears the levels if the conference changed. It then starts a
 * loop on the main handler that runs every 100 ms and asks the media engine for remote levels and
 * then the local level. audioLevel only answers for the conference that was last joined.
 */
package com.calvofen.sdk.services.conference;

import android.os.Handler;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.MediaEngine;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.conference.information.ConferenceStatus;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.sdk.utils.handlers.Handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioLevelAggregator {

    private final CalvofenLogger Logger = new CalvofenLogger(this.getClass().getSimpleName());

    private Events events = new Events();

    /**
     * Keyed by conference id, or by "" when the event carried no id. Each value is the list stored
     * from the event, and activeSpeakers hands it out as is.
     */
    private HashMap<String, List<String>> activeSpeakers = new HashMap<>();

    /**
     * Cleared at the start of every poll and then refilled by the media engine. The local
     * participant's level is added under the session participant id.
     */
    private ConcurrentHashMap<String, Float> levelSpeakers = new ConcurrentHashMap<>();

    /**
     * Id from the last JOINED event. audioLevel returns 0 for any other conference, including a
     * null conference, which reads as "".
     */
    private String currentConference = null;

    private Handler handler = Handlers.main();

    public AudioLevelAggregator() {
    }

    public void register(EventBus bus) {
        if (!bus.isRegistered(events)) bus.register(this.events);
    }

    public void unregister(EventBus bus) {
        if (bus.isRegistered(events)) bus.unregister(this.events);
    }

    /**
     * Tries three lookups in order: the exact "participant@conference" key, then the bare
     * participant id, then the first key that contains "participant@conference". For participant
     * "p1" in conference "c9" it tries "p1@c9", then "p1", then a key such as "x/p1@c9". The
     * result is the absolute value of the level. It returns 0 when nothing matches, when
     * participantId is null, on a conference mismatch, or on any throwable.
     */
    public double audioLevel(Conference conference, String participantId) {
        try {
            String conferenceId = Opt.of(conference).then(Conference::getId).or("");
            if (null == participantId || !conferenceId.equals(currentConference))
                return 0.f;

            String key = participantId + "@" + conferenceId;

            if (levelSpeakers.containsKey(key)) {
                return Math.abs(levelSpeakers.get(key));
            } else if (levelSpeakers.containsKey(participantId)) {
                return Math.abs(levelSpeakers.get(participantId));
            } else {
                // Takes the first containing key found while iterating, and the map's iteration
                // order is unspecified.
                for (String levelKey : levelSpeakers.keySet()) {
                    if (null != levelKey && levelKey.indexOf(key) >= 0) {
                        return Math.abs(levelSpeakers.get(levelKey));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the cached list itself, so a caller that changes it changes the cache. A null or
     * unknown conference, or a null list, gives a fresh empty list.
     */
    public List<String> activeSpeakers(Conference conference) {
        String id = Opt.of(conference).then(Conference::getId).orNull();
        if (null != id && activeSpeakers.containsKey(id)) {
            List<String> list = activeSpeakers.get(id);
            if (null == list) return new ArrayList<>();
            else return list;
        }
        return new ArrayList<>();
    }

    /**
     * Returns false for a null participant id, a null or unknown conference, or an empty list.
     */
    public boolean isActiveSpeaker(Conference conference, String participantId) {
        String id = Opt.of(conference).then(Conference::getId).orNull();
        if (null == participantId || null == id || false == activeSpeakers.containsKey(id))
            return false;
        List<String> list = activeSpeakers.get(id);
        if (null == list || 0 == list.size()) return false;

        return list.contains(participantId);
    }

    /**
     * participant must be non-null, since getId is called on it directly.
     */
    public boolean isActiveSpeaker(Conference conference, Participant participant) {
        return isActiveSpeaker(conference, participant.getId());
    }

    /**
     * The current polling task. Each JOINED event replaces it, and a task that no longer matches
     * this field stops rescheduling, so only the newest loop keeps running.
     */
    private Runnable runnable;

    public class Events {

        @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(ActiveSpeakerChangeEvent event) {
            // Overwrites any earlier list for the conference. A null id is stored under "" and a
            // null list as an empty list.
            activeSpeakers.put(Opt.of(event.conferenceId).or(""), Opt.of(event.activeSpeakers).or(new ArrayList<>()));
        }

        @Subscribe(threadMode = ThreadMode.MAIN) public void onEvent(ConferenceStatusUpdatedEvent event) {
            try {
                // Only JOINED starts a loop. Other states leave the existing loop as it is.
                if (ConferenceStatus.JOINED.equals(event.state)) {
                    String conferenceId = Opt.of(event.conference).then(Conference::getId).orNull();
                    // Levels are cleared only when joining a different non-null conference, so
                    // rejoining the same conference keeps them. A null id still overwrites
                    // currentConference.
                    if (null != conferenceId && !conferenceId.equals(currentConference)) {
                        AudioLevelAggregator.this.levelSpeakers.clear();
                    }
                    currentConference = conferenceId;
                    AudioLevelAggregator.this.runnable = new Runnable() {
                        @Override public void run() {
                            // This identity check lets a task that has been replaced exit without
                            // doing anything.
                            if (AudioLevelAggregator.this.runnable == this) {
                                // When the conference is not live or there is no media engine, the
                                // task returns without rescheduling, and polling stops until the
                                // next JOINED event.
                                if (CalvofenSDK.conference().isLive()) {
                                    MediaEngine mediaEngine = CalvofenSDK.mediaDevice().getMedia();
                                    if (null == mediaEngine) return;

                                    // Clearing before the fetch means participants who are no
                                    // longer reported do not keep their old levels.
                                    AudioLevelAggregator.this.levelSpeakers.clear();

                                    // The task is checked again on completion because a newer
                                    // JOINED event may have replaced it while the fetch was
                                    // pending.
                                    final Runnable reschedule = () -> {
                                        if (AudioLevelAggregator.this.runnable == this) {
                                            // schedule the run every 100 ms
                                            handler.postDelayed(this, 100);
                                        }
                                    };

                                    // Fills the map with remote levels, then fetches the local
                                    // level, which is stored only when it is non-null and
                                    // non-zero. Both the success path and the error path
                                    // reschedule, so one failed fetch does not end the loop.
                                    mediaEngine.fetchTalkingLevels(levelSpeakers)
                                            .then((ThenPromise<Boolean, Double>) result -> mediaEngine.fetchTalkingLevel())
                                            .then(result -> {
                                                if (null != result && 0 != result.doubleValue()) {
                                                    AudioLevelAggregator.this.levelSpeakers.put(CalvofenSDK.session().getParticipantId(), result.floatValue());
                                                }
                                                reschedule.run();
                                            })
                                            .error(error -> {
                                                AudioLevelAggregator.this.Logger.e("caught exception", error);
                                                reschedule.run();
                                            });
                                }
                            }
                        }
                    };

                    // The first poll runs 100 ms after the join event.
                    handler.postDelayed(runnable, 100);
                }
            } catch (Exception noop) {
            }
        }
    }
}
