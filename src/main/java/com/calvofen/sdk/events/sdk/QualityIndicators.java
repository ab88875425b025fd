/*
 * Success event holding a mean opinion score.
 */
package com.calvofen.sdk.events.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.events.SuccessEvent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("QualityIndicators")
@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class QualityIndicators extends SuccessEvent {
    public float mos;

    public QualityIndicators(float mos) {
        // Passes an empty conference id, since the score is not tied to one here.
        super("");
        this.mos = mos;
    }

    @Override
    public String getType() {
        // Returns the same name as the JsonTypeName annotation above.
        return "QualityIndicators";
    }
}
