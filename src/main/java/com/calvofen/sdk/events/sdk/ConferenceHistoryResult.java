/*
 * Result holding a list of past conference entries. The no-argument constructor leaves items null.
 */
package com.calvofen.sdk.events.sdk;

import com.calvofen.sdk.docs.AnnotationEvent;
import com.calvofen.sdk.docs.AnnotationServiceType;
import com.calvofen.sdk.models.v1.HistoryConference;

import java.util.List;

@AnnotationEvent(service = AnnotationServiceType.ConferenceService)
public class ConferenceHistoryResult {
    public List<HistoryConference> items;

    public ConferenceHistoryResult(List<HistoryConference> items) {
        this.items = items;
    }

    public ConferenceHistoryResult() {
    }
}
