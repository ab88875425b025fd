/*
 * Collects conference metadata through chained putValue calls and hands back the map.
 */
package com.calvofen.sdk.json.internal;

import com.calvofen.sdk.docs.AnnotationModel;
import com.calvofen.sdk.docs.AnnotationServiceType;

import java.util.HashMap;

/**
 * Metadata given to a conference when it is created.
 */
@AnnotationModel(service = AnnotationServiceType.ConferenceService, slug = "android-client-sdk-model-metadataholder")
public class MetadataHolder {

    private HashMap<String, Object> values = new HashMap<>();

    /**
     * A repeated name replaces its earlier value.
     */
    public MetadataHolder putValue(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /**
     * Returns the holder's own map, not a copy, so later puts still show in it.
     */
    public HashMap<String, Object> build() {
        return values;
    }
}
