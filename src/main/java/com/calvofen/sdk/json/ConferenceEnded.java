package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Pushed by the server when a conference ended.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceEnded")
public class ConferenceEnded extends Event {
}
