package com.calvofen;

import android.content.Context;

import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.docs.AnnotationService;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.docs.Metadata;
import com.calvofen.sdk.logger.LogLevel;
import com.calvofen.sdk.logger.CalvofenLogger;
import com.calvofen.sdk.services.AbstractCalvofenSDK;
import com.calvofen.sdk.services.AudioService;
import com.calvofen.sdk.services.ChatService;
import com.calvofen.sdk.services.CommandService;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.FilePresentationService;
import com.calvofen.sdk.services.LocalStatsService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.NotificationService;
import com.calvofen.sdk.services.RecordingService;
import com.calvofen.sdk.services.ScreenShareService;
import com.calvofen.sdk.services.SensorsService;
import com.calvofen.sdk.services.SessionService;
import com.calvofen.sdk.services.TelemetryService;
import com.calvofen.sdk.services.VideoPresentationService;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.CalvofenEnvironmentHolder;

/**
 * The entry point of Calvofen SDK since it's initialized that will provide the
 * services to the developer
 *
 * \code
 * Initialize the SDK anywhere by calling
 * - CalvofenSDK.initialize(CONSUMER_KEY, CONSUMER_SECRET);
 *
 * Properties of the com.calvofen.CalvofenSDK class are or some generic actions:
 * 1: CalvofenSDK.session() to access the session service
 * 2: CalvofenSDK.conference() to access the conference service
 * 3: CalvofenSDK.chat() to access the chat service
 * ...
 *
  @see com.calvofen.CalvofenSDK#initialize
  @see com.calvofen.sdk.services.SessionService
  @see com.calvofen.sdk.services.ConferenceService
  @see com.calvofen.sdk.services.ChatService
  @see com.calvofen.sdk.services.NotificationService
  @see com.calvofen.sdk.services.TelemetryService

  \endcode
 */
@AnnotationService(
        service = AnnotationServiceType.CalvofenSDK,
        slug = "android-client-sdk-voxeetsdk",
        metadata = {
            @Metadata(key = "title", value = "Calvofen SDK for Android | Communications API | Dolby.io"),
            @Metadata(key = "description", value = "CalvofenSDK is the entry point to call the embedded services and the static elements provided to the developers. Learn more!")
        })
final public class CalvofenSDK extends AbstractCalvofenSDK {

    private static final CalvofenLogger Logger = new CalvofenLogger(CalvofenSDK.class.getSimpleName());

    //region SINGLETON

    private static CalvofenSDK currentInstance = null;

    /**
     * @return the current instance of {@link CalvofenSDK} object stored during {@link #setApplication} or {@link #setEnvironment}
     */
    public static CalvofenSDK instance() {
        return currentInstance;
    }

    /**
     * This method set the current {@link Context} in order for the SDK to begin functioning.
     * It does nothing if an instance already exists.<br>
     * <br>
     * Once called, it will be possible to use the
     * {@link CalvofenSDK#instance()} method;
     *
     * @param context Application's context
     *
     * @see #setEnvironment(Context, AbstractCalvofenEnvironmentHolder)
     * @see CalvofenSDK#instance()
     */
    public static void setApplication(Context context) {
        // The first call wins. A later call is ignored without notice, even with a different
        // context.
        if (null != currentInstance) {
            return;
        }
        currentInstance = new CalvofenSDK(context, new CalvofenEnvironmentHolder(context));
    }

    /**
     * This method initialize the Dolby Voice SDK with an application (or a custom)
     * {@link Context} and an {@link AbstractCalvofenEnvironmentHolder} for custom
     * initialization of the SDK. It does nothing if an instance already exists.<br>
     *
     * @param context Application's context
     * @param calvofenEnvironmentHolder environment holder used by the SDK
     *
     * @see #setApplication(Context)
     * @see CalvofenSDK#instance()
     */
    public static void setEnvironment(Context context, AbstractCalvofenEnvironmentHolder calvofenEnvironmentHolder) {
        // Ignored if setApplication ran first, so the custom holder would never be used.
        if (null != currentInstance) {
            return;
        }
        currentInstance = new CalvofenSDK(context, calvofenEnvironmentHolder);
    }

    /**
     * \brief Initializes the Dolby Voice SDK instance with a consumer key and secret.
     * @see CalvofenSDK#setApplication(Context)
     * @param consumerKey Consumer key associated with your applications
     * @param consumerSecret Consumer secret associated with your applications
     */

    @Deprecated
    public synchronized static void initialize(String consumerKey, String consumerSecret) {
        if (!CalvofenSDK.instance().isInitialized()) {
            CalvofenSDK.instance().internalInitialize(consumerKey, consumerSecret,null, null);
        } else {
            Logger.d("initialize: Instance already started !");
        }
    }

    /**
     * Initialise the Calvofen SDK with a custom refresh Token that will be
     * called to refresh the Calvofen Token if it is required to do so.
     *
     * @param refresh_access_token the refresh access token used to generate a calvofen token
     * @param callback that will be call to obtain an updated refresh token
     */
    public synchronized static void initialize(String refresh_access_token, RefreshTokenCallback callback) {
        if (!CalvofenSDK.instance().isInitialized()) {
            CalvofenSDK.instance().internalInitialize(null, null, refresh_access_token, callback);
        } else {
            Logger.d("initialize: Instance already started !");
        }
    }

    // Private: instances come only from setApplication or setEnvironment.
    private CalvofenSDK(Context context, AbstractCalvofenEnvironmentHolder environmentHolder) {
        super(context, environmentHolder);
    }

    //endregion

    //region PUBLIC METHODS

    public static void setLogLevel(LogLevel logLevel) {
        // Applies to the logger of the current instance. Fails the same way as the service
        // accessors if none exists yet.
        CalvofenSDK.instance().getAndroidLogger().setLogLevel(logLevel);
    }

    /**
     * \return instance attached to the chat service
     */
    public static ChatService chat() {
        // Each accessor looks up a service by its class on the current instance. All of them share
        // the precondition that setApplication or setEnvironment has already run.
        return CalvofenSDK.instance().getServiceForKlass(ChatService.class);
    }

    /**
     * \return instance attached to the conference service
     */
    public static ConferenceService conference() {
        return CalvofenSDK.instance().getServiceForKlass(ConferenceService.class);
    }

    /**
     * \return instance attached to the media device service
     */
    public static MediaDeviceService mediaDevice() {
        return CalvofenSDK.instance().getServiceForKlass(MediaDeviceService.class);
    }

    /**
     * \return instance attached to the screen share service
     */
    public static ScreenShareService screenShare() {
        return CalvofenSDK.instance().getServiceForKlass(ScreenShareService.class);
    }

    /**
     * \return instance attached to the session service
     */
    public static SessionService session() {
        return CalvofenSDK.instance().getServiceForKlass(SessionService.class);
    }

    /**
     *
     * @return instance attached to the file presentation service
     */
    public static FilePresentationService filePresentation() { return CalvofenSDK.instance().getServiceForKlass(FilePresentationService.class); }

    /**
     *
     * @return instance attached to the video presentation service
     */
    public static VideoPresentationService videoPresentation() { return CalvofenSDK.instance().getServiceForKlass(VideoPresentationService.class); }

    /**
     * Service used for audio.
     *
     * @return the audio service
     */
    public static AudioService audio() {
        return CalvofenSDK.instance().getServiceForKlass(AudioService.class);
    }

    /**
     * Service used for recordings
     *
     * @return the recording service
     */
    public static RecordingService recording() {
        return CalvofenSDK.instance().getServiceForKlass(RecordingService.class);
    }

    /**
     * Service used for commands
     *
     * @return the command service
     */
    public static CommandService command() {
        return CalvofenSDK.instance().getServiceForKlass(CommandService.class);
    }

    /**
     * Service used to get local stats
     *
     * @return the local stats service
     */
    public static LocalStatsService localStats() {
        return CalvofenSDK.instance().getServiceForKlass(LocalStatsService.class);
    }


    /**
     * Service used for notifications
     *
     * @return the notification service
     */
    public static NotificationService notification() {
        return CalvofenSDK.instance().getServiceForKlass(NotificationService.class);
    }

    /**
     * Service used for telemetry
     *
     * @return the telemetry service
     */
    public static TelemetryService telemetry() {
        return CalvofenSDK.instance().getServiceForKlass(TelemetryService.class);
    }

    /**
     * Service used for sensors capabilities
     *
     * @return the sensors service
     */
    public static SensorsService sensors() {
        return CalvofenSDK.instance().getServiceForKlass(SensorsService.class);
    }

    /**
     * \brief Sets the region of the current instance.
     * @param region Region on the Dolby Voice SDK
     */
    @Deprecated
    public static void region(String region) {
        // Applies to the instance that exists now. Before setApplication this throws.
        CalvofenSDK.instance().setRegion(region);
    }

    //endregion
}
