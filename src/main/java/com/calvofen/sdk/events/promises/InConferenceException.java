/*
 * Fixed-message error for being already in a conference; it extends Throwable directly, so catch
 * blocks for Exception miss it.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-inconferenceexception")
public class InConferenceException extends Throwable {

    public InConferenceException() {
        super("You are in a conference");
    }
}
