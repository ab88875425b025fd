package com.calvofen.sdk.docs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents an annotation documentation item, for a specific service
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Metadata {

    /**
     * Common values for key(); any other string is also accepted, since key() is a plain String.
     */
    String KEY_TITLE = "title";
    String KEY_DESCRIPTION = "description";

    /**
     * Documentation param key (name)
     *
     * @return string key
     */
    String key();

    /**
     * Documentation param value
     *
     * @return string value for key
     */
    String value();
}
