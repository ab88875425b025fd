package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Pushed by the server when a conference was destroyed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceDestroyedPush")
public class ConferenceDestroyedPush extends Event {
}
