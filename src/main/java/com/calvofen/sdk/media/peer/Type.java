package com.calvofen.sdk.media.peer;

/**
 * What a pending peer operation waits for.
 */
public enum Type {
    ANSWER(1),
    CANDIDATES(2);

    private final int value;

    Type(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * The constant whose name matches, ignoring case ("answer" gives ANSWER), or null.
     */
    public static Type fromString(String type) {
        for (Type value : values()) {
            if (value.name().equalsIgnoreCase(type)) return value;
        }
        return null;
    }
}
