package com.calvofen.sdk.json.internal;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.services.conference.spatialisation.SpatialAudioStyle;

import java.util.HashMap;
import java.util.Locale;

/**
 * Object used to configure options when joining a conference.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-paramsholder")
public class ParamsHolder {
    /**
     * Backing map; build() hands back this same instance, so putValue calls made after build()
     * still change the map already returned.
     */
    private HashMap<String, Object> values = new HashMap<>();

    public ParamsHolder() {
    }

    /**
     * Keeps the caller's map itself, so later setters write into it; a null map makes every
     * putValue and build throw NullPointerException.
     */
    public ParamsHolder(HashMap<String, Object> values) {
        this.values = values;
    }

    /**
     * Set the preferred video codec.
     * Do not use this method with {@link ParamsHolder#setAudioOnly(boolean)}
     *
     * @param codec The video codec to use
     */
    public ParamsHolder setVideoCodec(String codec) {
        return putValue("videoCodec", codec);
    }

    /**
     * Set the option to join a call with audio only.
     * Do not use this method with {@link ParamsHolder#setVideoCodec(String)}
     *
     * @param audioOnly Set to True to join an audio only call
     */
    public ParamsHolder setAudioOnly(boolean audioOnly) {
        return putValue("audioOnly", audioOnly);
    }

    /**
     * Set the option to join a call with Dolby Voice. Defaults to True when not set.
     *
     * @param dolbyVoice Set to True to join the call with Dolby Voice
     */
    public ParamsHolder setDolbyVoice(boolean dolbyVoice) {
        return putValue("dolbyVoice", dolbyVoice);
    }

    /**
     * Set the option to join a call with Simulcast activated
     *
     * @param simulcast Set to False to deactivate Simulcast
     */
    public ParamsHolder setSimulcast(boolean simulcast) {
        return putValue("simulcast", simulcast);
    }

    /**
     * Set the Time To Live for a conference to automatically destroy after no active participants
     *
     * @param ttl A positive int
     */
    public ParamsHolder setTtl(int ttl) {
        return putValue("ttl", ttl);
    }

    /**
     * Set the RTCP mode for all media streams sources (audio, video)
     *
     * @param rtcp RTCP mode for all media
     */
    public ParamsHolder setRtcpMode(String rtcp) {
        return putValue("rtcpMode", rtcp);
    }

    /**
     * Set the option to record a call live
     *
     * @param liveRecording Set to True to enable live recording
     */
    public ParamsHolder setLiveRecording(boolean liveRecording) {
        return putValue("liveRecording", liveRecording);
    }

    /**
     * Set the spatial audio style to use for the call
     *
     * @param spatialAudioStyle the spatial audio style
     */
    public ParamsHolder setSpatialAudioStyle(SpatialAudioStyle spatialAudioStyle) {
        // Locale.ROOT keeps the lowercase form independent of the device locale; a null style
        // throws NullPointerException here.
        return putValue("spatialAudioStyle", spatialAudioStyle.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Set your custom param
     */
    public ParamsHolder putValue(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public HashMap<String, Object> build() {
        // Absent key means Dolby Voice on; an explicit false set earlier is kept.
        if (!values.containsKey("dolbyVoice")) {
            values.put("dolbyVoice", true);
        }

        try {
            // audioOnly true forces videoCodec to "NONE", replacing any codec set before, whatever
            // the call order.
            if (values.containsKey("audioOnly")) {
                Object object = values.get("audioOnly");
                if (null != object && (boolean) object) {
                    setVideoCodec("NONE");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return values;
    }
}
