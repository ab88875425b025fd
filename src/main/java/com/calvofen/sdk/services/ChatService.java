/*
 * Chat service with no members of its own; it only hands the environment holder to its base.
 */
package com.calvofen.sdk.services;

public class ChatService extends AbstractCalvofenService {

    public ChatService(SdkEnvironmentHolder holder) {
        super(holder);
    }
}
