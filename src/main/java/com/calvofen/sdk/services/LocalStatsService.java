/*
 * Collects per-participant media statistics from the media engine and turns them into public stats
 * objects, telemetry JSON and quality events on the event bus. When auto-fetch is started, a
 * LocalStatsHandler is given this service as its Runnable, and each run() pulls stats for every
 * conference participant, folds them into a per-conference, per-participant
 * LocalStatsParticipantInfo store and posts one LocalStatsEvent. Separately, it listens for
 * ConferenceStats events and converts the current network alarm severities into a single MOS-like
 * score posted as QualityIndicators. Public getters return null rather than throwing when there is
 * no conference or no media engine.
 */
package com.calvofen.sdk.services;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.json.ConferenceStats;
import com.calvofen.sdk.media.MediaSDK;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.services.localstats.LocalStatsHandler;
import com.calvofen.sdk.services.localstats.LocalStatsParticipantInfo;
import com.calvofen.sdk.services.localstats.events.LocalStatsEvent;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class LocalStatsService extends AbstractCalvofenService implements Runnable {
    /**
     * Period handed to LocalStatsHandler when auto-fetch starts.
     */
    public static final int NEXT_LOOP_FETCH_MS = 5000;

    /**
     * Two-level store: conference ID to a map of participant ID to accumulated info; entries are
     * created lazily by the getters below.
     */
    private HashMap<String, HashMap<String, LocalStatsParticipantInfo>> mConferencesHolder = new HashMap<>();

    /**
     * Non-null only while auto-fetch is running, which is how startAutoFetch and stopAutoFetch
     * tell whether a fetch loop exists.
     */
    private LocalStatsHandler mHandler = null;

    public LocalStatsService(SdkEnvironmentHolder sdkHolder) {
        super(sdkHolder);

        // Registration is what lets onEvent receive ConferenceStats.
        registerEventBus();
    }

    /**
     * Returns current values for network and metrics of a specific participant
     *
     * @param conferenceId conference ID
     * @param participantId participant ID
     * @return last known participant info
     */
    public LocalStatsParticipantInfo getParticipantInfo(String conferenceId, String participantId) {
        LocalStatsParticipantInfo localStatsParticipantInfo;

        // Lazily creates both map levels, so this method never returns null, even for unknown IDs.
        HashMap<String,LocalStatsParticipantInfo> localStatsParticipantInfoHolder = getParticipantStatsHolder(conferenceId);
        localStatsParticipantInfo = localStatsParticipantInfoHolder.get(participantId);

        //first access ? create a new value if need be
        if (null == localStatsParticipantInfo) {
            localStatsParticipantInfo = new LocalStatsParticipantInfo(participantId);
            localStatsParticipantInfoHolder.put(participantId, localStatsParticipantInfo);
        }

        return localStatsParticipantInfo;
    }

    /** @hide */
    public LocalStats getLocalStats(String participantId) {
        // Returns null for a null participant ID or when no media engine exists yet.
        MediaStats stats = getMediaStats(participantId, false);
        if (stats == null) {
            return null;
        }
        return new LocalStats(stats);
    }

    /**
     * Same as {@link LocalStatsService#getLocalStats(String)}
     * but for all locally active participants
     *
     * @return the stats, or null when there is no conference
     */
    public List<LocalStats> getLocalStats() {
        // Null only when there is no current conference; participants whose stats come back null
        // are dropped, so the list may be empty.
        List<MediaStats> statsList = getMediaStats(false);
        if (statsList == null) {
            return null;
        }
        return Map.map(statsList, LocalStats::new);
    }

    /** @hide */
    @SuppressWarnings("unchecked")
    HashMap<String, JSONArray> getTelemetryMetrics() {
        // Keyed by MediaStats.userId, so if two entries share a userId the later one overwrites
        // the earlier.
        List<MediaStats> statsList = getMediaStats(true);
        if (statsList == null) {
            return null;
        }
        HashMap<String, JSONArray> result = new HashMap<>();
        for (MediaStats stats : statsList) {
            result.put(stats.userId, stats.toJson());
        }
        return result;
    }

    /**
     * @param telemetry true for telemetry stats, false for user stats
     */
    private MediaStats getMediaStats(String participantId, boolean telemetry) {
        if (participantId == null) {
            return null;
        }

        MediaSDK mediaSDK = CalvofenSDK.mediaDevice().getMedia();
        if (mediaSDK == null) {
            return null;
        }

        // The flag selects the engine's telemetry metrics instead of its user-facing stats for the
        // same participant.
        if (telemetry) {
            return mediaSDK.getTelemetryMetrics(participantId);
        } else {
            return mediaSDK.getMediaStats(participantId);
        }
    }

    private List<MediaStats> getMediaStats(boolean telemetry) {
        // Opt guards a null conference service as well as a null conference, so both yield null
        // here.
        Conference conference = Opt.of(CalvofenSDK.conference()).then(ConferenceService::getConference).or(null);
        if (conference == null) {
            return null;
        }

        // Only locally active participants are queried, unlike run(), which walks every
        // participant of the conference.
        List<String> participantIds = Map.map(
                Map.filter(CalvofenSDK.conference().getParticipants(), Participant::isLocallyActive), Participant::getId);

        // When the conference reports isDolbyVoice, one extra fixed ID is queried as well; a null
        // result for it is filtered out like any other.
        if (conference.isDolbyVoice()) {
            participantIds.add("00000000-0000-0000-0000-000000000000");
        }

        return Map.filter(
                Map.map(participantIds, participantId -> getMediaStats(participantId, telemetry)), Objects::nonNull);
    }

    /**
     * Start stats fetching every {@link LocalStatsService#NEXT_LOOP_FETCH_MS} milliseconds
     * Data will be accessible using EventBus on {@link LocalStatsEvent}
     * @return true if the operation was successful, false otherwise
     */
    public boolean startAutoFetch() {
        // Only one handler may exist; a second start returns false without restarting the loop.
        if (null == mHandler) {
            mHandler = new LocalStatsHandler(this, NEXT_LOOP_FETCH_MS);
            mHandler.startAutoFetch();
            return true;
        }
        return false;
    }

    /**
     * Stop local stats fetching
     * @return true if service was stopped with successful, false otherwise
     */
    public boolean stopAutoFetch() {
        // Reads the field once so the stop and the clearing act on the same handler.
        LocalStatsHandler mHandler = this.mHandler;
        if (null != mHandler) {
            mHandler.stopAutoFetch();
            this.mHandler = null;
            return true;
        }
        return false;
    }

    /**
     * Actual runnable fetching stats for all peers and sending a bulk with each {@link LocalStats} object
     */
    @Override
    public void run() {
        final List<LocalStats> list = new ArrayList<>();

        //get all the local peers
        Conference conference = CalvofenSDK.conference().getConference();
        // With no current conference nothing is accumulated and no event is posted; with a
        // conference an event is posted even if the list is empty.
        if (null != conference) {
            List<Participant> participants = conference.getParticipants();
            for (int i = 0; i < participants.size(); ++i) {
                Participant participant = participants.get(i);

                //get local stats based on that peer
                LocalStats localStats = getLocalStats(participant.getId());

                //use that data to increment average data 
                LocalStatsParticipantInfo participantInfo = getParticipantInfo(conference.getId(), participant.getId());
                // localStats can be null here when the participant has no media stats; it is still
                // passed on and added to the list.
                participantInfo.addFromLocalStats(localStats);

                //add that value to future callback
                list.add(localStats);
            }

            getEventBus().post(new LocalStatsEvent(list));
        }
    }

    private HashMap<String,LocalStatsParticipantInfo> getParticipantStatsHolder(String conferenceId) {
        HashMap<String,LocalStatsParticipantInfo> localStatsParticipantInfoHolder = mConferencesHolder.get(conferenceId);
        if (null == localStatsParticipantInfoHolder) {
            localStatsParticipantInfoHolder = new HashMap<String,LocalStatsParticipantInfo>();
            mConferencesHolder.put(conferenceId, localStatsParticipantInfoHolder);
        }
        return localStatsParticipantInfoHolder;
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceStats conferenceStats) {
        String actualCurrent = CalvofenSDK.conference().getConferenceId();

        // Stats for any conference other than the current one are ignored, as are stats without a
        // conference ID.
        if (null != conferenceStats.getConference_id() && conferenceStats.getConference_id().equals(actualCurrent))
        {
            HashMap<DvcAlarm, DvcSeverity> alarmsStatus = CalvofenSDK.conference().getAlarmsStatus();
            // Stays 0.0 when no alarm map is available, so a QualityIndicators event is still
            // posted with score 0.
            float mos = 0.0f;
            if (alarmsStatus != null) {
                // A missing alarm counts as UNKNOWN, which maps to 0.0 below.
                DvcSeverity networkDown = Opt.of(alarmsStatus.get(DvcAlarm.NETWORK_DOWN)).or(DvcSeverity.UNKNOWN);
                DvcSeverity networkUp = Opt.of(alarmsStatus.get(DvcAlarm.NETWORK_UP)).or(DvcSeverity.UNKNOWN);
                // The severity with the larger enum ordinal wins and ties go to NETWORK_UP; for
                // example, if both alarms are missing, both are UNKNOWN, the tie picks NETWORK_UP
                // and the score is 0.0.
                if (networkDown.ordinal() > networkUp.ordinal()) {
                    mos = mosFromSeverity(networkDown);
                } else {
                    mos = mosFromSeverity(networkUp);
                }
            }
            QualityIndicators qualityIndicators = new QualityIndicators( mos );
            getEventBus().post(qualityIndicators);
        }
    }

    /**
     * Maps severity to a score on a 0-to-5 scale: GREEN 5, AMBER 3, RED 1, and UNKNOWN or any
     * other value 0.
     */
    private float mosFromSeverity(DvcSeverity value) {
        switch (value) {
            case GREEN:
                return 5.0f;
            case AMBER:
                return 3.0f;
            case RED:
                return 1.0f;
            case UNKNOWN:
            default:
                return 0.0f;
        }
    }
}
