/*
 * Samples local WebRTC metrics on a main-looper timer while a conference is joining or joined,
 * batches the samples and uploads them through the telemetry REST endpoints. WaitForConference
 * listens on the event bus: socket CONNECTED reloads the configuration, JOINING and JOINED call
 * start, CREATING and CREATED are ignored, and every other conference state calls stop. start
 * loads the configuration, gives up on a null or disabled one, sends device information, then
 * schedules _tick every samplingFreq milliseconds. Each tick appends one WebRTCStats sample to
 * temp_stats and, once the batch countdown reaches zero, flushes them. stop cancels the tick,
 * clears tickHandler so repost ends the loop, and flushes whatever is pending, while _ttl on the
 * base handler refreshes the configuration after its ttl.
 */
package com.calvofen.sdk.services;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.services.telemetry.SdkEnvironment;
import com.calvofen.sdk.services.telemetry.TelemetryAnswer;
import com.calvofen.sdk.services.telemetry.TelemetryConfigurationLoader;
import com.calvofen.sdk.services.telemetry.TelemetryState;
import com.calvofen.sdk.services.telemetry.TelemetryStateUpdated;
import com.calvofen.sdk.services.telemetry.TelemetryTickState;
import com.calvofen.sdk.services.telemetry.TelemetryTickUpdated;
import com.calvofen.sdk.services.telemetry.device.DeviceInformation;
import com.calvofen.sdk.services.telemetry.device.DeviceStats;
import com.calvofen.sdk.services.telemetry.device.HardwareInfo;
import com.calvofen.sdk.services.telemetry.network.NetworkInformationProvider;
import com.calvofen.sdk.services.telemetry.promises.DvcDumpPromise;
import com.calvofen.sdk.services.telemetry.promises.DvcLogPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCDeviceInfoPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCStatsBatchPromise;
import com.calvofen.sdk.services.telemetry.promises.WebRTCStatsPromise;
import com.calvofen.sdk.services.telemetry.rest.TelemetryConfiguration;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.WebRTCStats;
import com.calvofen.sdk.utils.Opt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TelemetryService extends AbstractCalvofenService {
    /**
     * Static and shared by every instance; register keeps the first value for each key, and the
     * whole map goes into each DeviceInformation.
     */
    private static ConcurrentHashMap<SdkEnvironment, String> environment = new ConcurrentHashMap<>();

    public static boolean dolbyVoiceDebug = true;

    private final CalvofenLogger Logger = new CalvofenLogger(getClass().getSimpleName());

    /**
     * Non-null only between start and stop; start, stop and repost all use it as the running
     * marker.
     */
    private Handler tickHandler;

    /**
     * Last non-null configuration loaded; batch and samplingFreq fall back to defaults while it is
     * null.
     */
    private TelemetryConfiguration configuration;
    /**
     * Ticks left before the next flush; set to batch() at start and after each flush.
     */
    private int _next_publish_in;
    private TelemetryConfigurationLoader concurrentConfigurationLoader = new TelemetryConfigurationLoader();
    /**
     * Set before the asynchronous send so repeated start calls send once; cleared on send failure
     * and by stop.
     */
    private boolean device_information_sent;

    private WaitForConference waitForConference;

    private TelemetryState state = TelemetryState.STOPPED;
    private TelemetryTickState tick_state = TelemetryTickState.AGGREGATE;
    private final NetworkInformationProvider networkProvider;

    /**
     * Registers the conference listener and seeds the SDK and MEDIA entries; since register never
     * overwrites, a later registerEnvironment call for these two keys has no effect.
     */
    public TelemetryService(SdkEnvironmentHolder holder) {
        super(holder);

        waitForConference = new WaitForConference();
        getEventBus().register(waitForConference);
        networkProvider = new NetworkInformationProvider(holder.getApplicationContext());

        register(SdkEnvironment.SDK, "3.6.0");
        register(SdkEnvironment.MEDIA, "3.6.0");
    }

    /**
     * Resolves only after audio device enumeration finishes, combining hardware info, the
     * environment map, the devices, carriers and wifi info; an enumeration error rejects the
     * promise.
     */
    public Promise<DeviceInformation> deviceInformation() {
        return new Promise<DeviceInformation>(solver -> {
            //retrieve a set of information to recreate the metrics:
            HardwareInfo information = new HardwareInfo(context);
            CalvofenSDK.audio().enumerateDevices()
                    .then(devices -> {
                        solver.resolve(
                                new DeviceInformation(
                                        information,
                                        true,
                                        environment,
                                        devices,
                                        networkProvider.carriers(),
                                        networkProvider.wifiInfo()));
                    })
                    .error(solver::reject);
        });
    }

    /**
     * try to send the device information to the backend
     */
    private void trySendDeviceInformation() {
        // Catches exceptions thrown while building the promise chain; asynchronous failures go
        // through the error callback instead.
        try {
            if (!device_information_sent) {
                device_information_sent = true;

                deviceInformation()
                        .then((ThenPromise<DeviceInformation, TelemetryAnswer<Boolean>>) information -> {
                            // The upload promise is returned from then, so the log below runs only
                            // after the server answered; DeviceStats carries the current
                            // participant id and time.
                            return new WebRTCDeviceInfoPromise(CalvofenSDK.conference(),
                                    CalvofenSDK.mediaDevice(),
                                    getWebService(IRestApiTelemetry.class),
                                    null,
                                    getEventBus(),
                                    new DeviceStats(CalvofenSDK.session().getParticipantId(),
                                            information,
                                            System.currentTimeMillis())
                            ).createPromise();
                        }).then(answer -> Logger.d("call: device information sent"))
                        .error(error -> {
                            // Lets a later start call retry the send.
                            device_information_sent = false;
                            error.printStackTrace();
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * returns the configuration
     */
    Promise<TelemetryConfiguration> configuration() {
        // A cached configuration is returned without a network call until needRefresh reports it
        // stale.
        if (null != this.configuration && !this.configuration.needRefresh()) {
            return Promise.resolve(this.configuration);
        }

        return new Promise<TelemetryConfiguration>(solver -> {
            this.concurrentConfigurationLoader.loadConfiguration(CalvofenSDK.conference(),
                    CalvofenSDK.mediaDevice(),
                    getWebService(IRestApiTelemetry.class),
                    null,
                    getEventBus())
                    .then((ThenVoid<TelemetryConfiguration>) telemetryConfiguration -> {
                        // A null result keeps the previous cache but is still forwarded and
                        // resolved, so callers must handle null, as start does.
                        if (null != telemetryConfiguration) {
                            this.configuration = telemetryConfiguration;
                        }

                        // forward the configuration in the telemetry
                        CalvofenSDK.mediaDevice().onCheckForInitialTelemetryConfiguration(telemetryConfiguration);

                        solver.resolve(telemetryConfiguration);
                    })
                    .error(solver::reject);
        });
    }

    /**
     * sends the dump file to the server
     *
     * @param file
     */
    Promise<TelemetryAnswer<Boolean>> uploadDvcDump(ConferenceInformation conferenceInformation, File file) {
        // Uses the web service bound to this conference; conferenceInformation and its conference
        // must be non-null, since the id is read from them directly.
        return new DvcDumpPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class, conferenceInformation),
                conferenceInformation,
                getEventBus(),
                file,
                conferenceInformation.getConference().getId()).createPromise();
    }

    /**
     * sends the dump logs to the server
     *
     * @param file
     */
    Promise<Boolean> uploadDvcLog(ConferenceInformation conferenceInformation, File file) {
        return new DvcLogPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class, conferenceInformation),
                conferenceInformation,
                getEventBus(),
                file,
                conferenceInformation.getConference().getId()).createPromise();
    }


    /**
     * Conference information is looked up from the id at call time.
     */
    private Promise<TelemetryAnswer<Boolean>> upload(String conference_id, WebRTCStats stats) {
        return new WebRTCStatsPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conference_id),
                getEventBus(),
                stats).createPromise();
    }


    /**
     * Batch variant used by flush to send all pending samples in one request.
     */
    private Promise<TelemetryAnswer<Boolean>> upload(String conference_id, List<WebRTCStats> stats) {
        return new WebRTCStatsBatchPromise(CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getWebService(IRestApiTelemetry.class),
                CalvofenSDK.conference().getConferenceInformation(conference_id),
                getEventBus(),
                stats).createPromise();
    }


    public TelemetryState getState() {
        return state;
    }

    public TelemetryTickState getTickState() {
        return tick_state;
    }

    TelemetryConfiguration getConfiguration() {
        return configuration;
    }

    private int batch() {
        // Ticks per upload: the configured batch, or 3 with no configuration.
        return Opt.of(this.configuration).then(TelemetryConfiguration::batch).or(3);
    }

    private int samplingFreq() {
        // Configured seconds turned into milliseconds; with no configuration 10 gives 10000 ms
        // between ticks.
        int value = Opt.of(this.configuration).then(TelemetryConfiguration::samplingFreqSec).or(10);
        return value * 1000;
    }

    // occurs to flush the statistics to the server
    private void flush(String conference_id) {
        if (this.temp_stats == null) {
            this.temp_stats = new ArrayList<>();
        }

        // Nothing is uploaded for an empty list; the upload is not awaited and failures are only
        // printed.
        if (temp_stats.size() > 0) {
            this.upload(conference_id, temp_stats)
                    .then(answer -> Logger.d("uploaded stats " + answer))
                    .error(e -> e.printStackTrace());
            // A new list is assigned instead of clearing, so the list handed to upload is never
            // changed afterwards.
            this.temp_stats = new ArrayList<>();
        }
    }

    /**
     * Synchronized with stop, so only one caller at a time creates or clears the handler. Only a
     * call made while tickHandler is null schedules ticks. Later calls, such as JOINED after
     * JOINING, only retry the device information.
     */
    private synchronized void start() {
        //send device information, once started only: a disabled configuration sends nothing
        if (TelemetryState.STARTED == state) this.trySendDeviceInformation();

        // Only a call made while stopped starts ticking; the handler is assigned before the
        // asynchronous load, so a second call during loading takes no action here.
        if (null == this.tickHandler) {
            //device information to possibly be sent
            device_information_sent = false;
            // Captured now so the error path can flush under the id current at start.
            String conference_id = Opt.of(CalvofenSDK.conference().getConferenceId()).orNull();

            setState(TelemetryState.STARTING);

            this.tickHandler = new Handler(Looper.getMainLooper());

            // The lambda schedules on the handler created by this call.
            final Handler tickHandler = this.tickHandler;

            this.configuration().then(configuration -> {
                // Both throws route control to the error callback, which calls stop and leaves the
                // service ready for a retry on the next JOINING or JOINED.
                if (null == configuration)
                    throw new IllegalStateException("Couldn't load");

                if (!configuration.enabled())
                    throw new IllegalStateException("Stopped telemetry");

                // Caches the configuration and schedules its ttl refresh.
                setConfigurationAfterRetrieval(configuration);

                Logger.d("start: configuration := " + configuration);

                //send device information
                this.trySendDeviceInformation();

                this._next_publish_in = this.batch();

                // Device information is sent before STARTED is set; the early retry in start
                // applies only to calls that come after this point.
                setState(TelemetryState.STARTED);

                // Removing first keeps at most one pending tick.
                tickHandler.removeCallbacks(_tick);
                tickHandler.postDelayed(_tick, this.samplingFreq());
            }).error(e -> {
                stop(conference_id);
            });
        }
    }

    // this value stores the previous metrics
    private MetricsHolder previous_metrics = null;
    // the temp metrics waiting to be sent
    private List<WebRTCStats> temp_stats = new ArrayList<>();


    /**
     * Runs on the main looper. With batch 3 the countdown goes 3 to 2 to 1 (AGGREGATE, AGGREGATE),
     * reaches 0 on the third tick (POST, flush, back to 3), so with defaults samples go out every
     * 30 seconds.
     */
    private Runnable _tick = () -> {
        try {
            // With no conference service the id is an empty string; the participant id may be
            // null.
            final String conference_id = Opt.of(CalvofenSDK.conference())
                    .then(ConferenceService::getConferenceId)
                    .or("");

            String participant_id = Opt.of(CalvofenSDK.session()).then(SessionService::getParticipantId).orNull();

            this._next_publish_in--;

            HashMap<String, ?> metrics = Opt.of(CalvofenSDK.localStats())
                    .then(LocalStatsService::getTelemetryMetrics)
                    .or(new HashMap<>());

            // Empty metrics add no sample but the countdown still advances, so a flush may find
            // nothing to send.
            if (metrics.size() > 0) {
                final HashMap<DvcAlarm, DvcSeverity> status = CalvofenSDK.conference().getAlarmsStatus();

                // Each sample receives the previous sample's metrics holder; stop resets that
                // chain to null.
                final WebRTCStats webRTCStats = new WebRTCStats(conference_id,
                        participant_id,
                        metrics,
                        previous_metrics,
                        System.currentTimeMillis(),
                        status);

                temp_stats.add(webRTCStats);

                // updates the final metrics
                previous_metrics = webRTCStats.metricsHolder;
            }

            if (this._next_publish_in <= 0) {
                this.tick_state = TelemetryTickState.POST;
                this._next_publish_in = this.batch();

                // sends the stats to the server
                flush(conference_id);
            } else {
                this.tick_state = TelemetryTickState.AGGREGATE;
            }

            // Listeners receive the phase of every tick, including AGGREGATE ones.
            this.getEventBus().post(new TelemetryTickUpdated(this.tick_state));
            this.repost();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Reloads only when the cached configuration is stale; a successful non-null reload
     * reschedules itself through setConfigurationAfterRetrieval, so refreshes repeat while loads
     * succeed.
     */
    private Runnable _ttl = () -> {
        if (null != this.configuration && this.configuration.needRefresh()) {
            this.configuration()
                    .then(this::setConfigurationAfterRetrieval)
                    .error(Throwable::printStackTrace);
        }
    };

    private void setConfigurationAfterRetrieval(final TelemetryConfiguration configuration) {
        if (null != configuration) {
            this.configuration = configuration;

            postForConfigurationInvalidation();
        }
    }

    private void postForConfigurationInvalidation() {
        // Keeps a single pending refresh; runs on the base handler, not tickHandler, so stop does
        // not cancel it.
        handler.removeCallbacks(_ttl);
        if (null != this.configuration) {
            // The delay is ttl plus 10 seconds in milliseconds, e.g. ttl 300 gives 310000 ms.
            handler.postDelayed(_ttl, (this.configuration.ttl + 10L) * 1000L);
        }
    }

    /**
     * Acts only while running; pending samples are flushed only when an id is given, otherwise
     * they stay in temp_stats for the next flush.
     */
    private synchronized void stop(String conference_id) {
        if (null != this.tickHandler) {
            previous_metrics = null;
            device_information_sent = false;
            setState(TelemetryState.STOPPED);
            this.tickHandler.removeCallbacks(_tick);
            this.tickHandler = null;

            if (null != conference_id) {
                flush(conference_id);
            }
        }
    }

    private void repost() {
        try {
            // A null tickHandler means stop has run, so not posting ends the tick loop.
            if (null != configuration && null != this.tickHandler) {
                this.tickHandler.postDelayed(_tick, samplingFreq());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every transition is published as a TelemetryStateUpdated event.
     */
    private void setState(TelemetryState state) {
        this.state = state;

        this.getEventBus().post(new TelemetryStateUpdated(state));
    }

    /**
     * Inner class so its handlers can reach the service; subscribers run on the main thread, so
     * start and stop are called there.
     */
    public class WaitForConference {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(SocketStateChangeEvent event) {
            switch (event.state) {
                case CONNECTED:
                    // Reloads only if the cache is missing or stale; the result is just logged.
                    TelemetryService.this.configuration()
                            .then((ThenVoid<TelemetryConfiguration>) reloaded -> Logger.d("configuration reloaded " + reloaded))
                            .error(e -> Logger.e("Configuration loading issue", e));
                    break;
                default:
                    break;
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ConferenceStatusUpdatedEvent event) {
            switch (event.state) {
                case CREATING:
                case CREATED:
                    break;
                case JOINING:
                case JOINED:
                    TelemetryService.this.start();
                    break;
                // Every state not listed above stops the telemetry.
                default:
                    // A null id, when the event carries no conference, makes stop skip its flush.
                    String conference_id = Opt.of(event.conference).then(Conference::getId).orNull();
                    TelemetryService.this.stop(conference_id);
                    break;
            }
        }
    }

    /**
     * registers a new environment in the telemetry context
     *
     * @param key
     * @param value
     */
    public void registerEnvironment(SdkEnvironment key, String value) {
        register(key, value);
    }

    /**
     * Null keys or values are ignored and an existing key is never overwritten, so the first
     * registration wins.
     */
    public static void register(SdkEnvironment key, String value) {
        if (null != key && null != value && !environment.containsKey(key)) {
            environment.put(key, value);
        }
    }

}
