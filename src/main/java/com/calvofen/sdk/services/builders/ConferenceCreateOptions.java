/*
 * Carries a conference alias, metadata and parameters for creating a conference. Instances come
 * only from the nested Builder, whose setters write straight into one instance that build() hands
 * out.
 */
package com.calvofen.sdk.services.builders;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencecreateoptions")
public class ConferenceCreateOptions {
    private String conferenceAlias;
    private MetadataHolder metadataHolder;
    private ParamsHolder paramsHolder;

    private ConferenceCreateOptions() {
    }

    public String getConferenceAlias() {
        return conferenceAlias;
    }

    public MetadataHolder getMetadataHolder() {
        return metadataHolder;
    }

    public ParamsHolder getParamsHolder() {
        return paramsHolder;
    }

    @AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-conferencecreateoptionsbuilder")
    public static class Builder {
        private ConferenceCreateOptions conferenceCreateOptions;

        public Builder() {
            conferenceCreateOptions = new ConferenceCreateOptions();
            // Starts with an empty params holder so that addParam works without an explicit
            // setParamsHolder call.
            conferenceCreateOptions.paramsHolder = new ParamsHolder();
        }

        public Builder setConferenceAlias(String conferenceAlias) {
            conferenceCreateOptions.conferenceAlias = conferenceAlias;
            return this;
        }

        public Builder setMetadataHolder(MetadataHolder metadataHolder) {
            conferenceCreateOptions.metadataHolder = metadataHolder;
            return this;
        }

        public Builder setParamsHolder(ParamsHolder paramsHolder) {
            // Passing null here is allowed; addParam then creates a fresh holder.
            conferenceCreateOptions.paramsHolder = paramsHolder;
            return this;
        }

        public Builder addParam(String key, Object value) {
            // Recreates the holder when setParamsHolder(null) cleared it, so putValue never runs
            // on null.
            if (null == conferenceCreateOptions.paramsHolder)
                conferenceCreateOptions.paramsHolder = new ParamsHolder();
            conferenceCreateOptions.paramsHolder.putValue(key, value);
            return this;
        }

        /**
         * Returns the same instance each time, so later builder calls still change an object
         * already built.
         */
        public ConferenceCreateOptions build() {
            return conferenceCreateOptions;
        }
    }
}
