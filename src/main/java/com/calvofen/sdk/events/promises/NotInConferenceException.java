/*
 * Checked exception whose fixed message reports that no conference is joined, tagged for the
 * conference service documentation.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-notinconferenceexception")
public class NotInConferenceException extends Exception {

    public NotInConferenceException() {
        super("You are not in a conference");
    }
}
