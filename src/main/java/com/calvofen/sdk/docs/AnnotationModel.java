package com.calvofen.sdk.docs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents an annotation documentation item, for a specific service.
 * It can represents a model model that is used by the SDK
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationModel {

    /**
     * Service whose documentation section lists this model.
     */
    AnnotationServiceType service();

    /**
     * Slug url for the documentation being pointed here
     * @return the slug documentation part
     */
    String slug();

    /**
     * Optional key/value pairs, empty when omitted.
     */
    Metadata[] metadata() default {};
}
