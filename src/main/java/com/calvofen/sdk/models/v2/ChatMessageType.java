package com.calvofen.sdk.models.v2;

import java.util.Locale;

/**
 * Kind of a chat message.
 */
public enum ChatMessageType {
    TEXT,
    UNKNOWN;

    /**
     * @return the type of that name, whatever its case; UNKNOWN for null or any other name
     */
    public static ChatMessageType fromString(String type) {
        if (null != type) {
            for (ChatMessageType value : values()) {
                if (value.name().equals(type.toUpperCase(Locale.ROOT))) return value;
            }
        }
        return UNKNOWN;
    }
}
