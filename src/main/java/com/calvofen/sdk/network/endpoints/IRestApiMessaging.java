package com.calvofen.sdk.network.endpoints;

/**
 * Messages sent to the participants of a conference.
 */
public interface IRestApiMessaging {
}
