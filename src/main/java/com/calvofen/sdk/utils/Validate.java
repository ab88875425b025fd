package com.calvofen.sdk.utils;

public class Validate {

    private Validate() {
    }

    /**
     * @throws IllegalStateException when the value is null
     */
    public static void notNull(Object value, String name) {
        if (null == value) throw new IllegalStateException(name + " must not be null");
    }
}
