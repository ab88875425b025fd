package com.calvofen.sdk.models.v1;

/**
 * Type of a conference described by the server.
 */
public enum ConferenceType {
    SDK_CONF;

    /**
     * Returns the type whose name matches the id, ignoring case, or null when none does.
     */
    public static ConferenceType fromId(String id) {
        for (ConferenceType type : values()) {
            if (type.name().equalsIgnoreCase(id)) return type;
        }
        return null;
    }
}
