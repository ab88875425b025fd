/*
 * Uses one shared Jackson ObjectMapper to turn JSON payloads into objects and objects back into
 * JSON. Every method catches its failure, logs it and returns null, so callers must check for
 * null.
 */
package com.calvofen.sdk.factories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.logger.CalvofenLogger;

public class EventsFactory {
    private static final CalvofenLogger Logger = new CalvofenLogger(EventsFactory.class.getSimpleName());
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private EventsFactory() {
    }

    /**
     * Catches Throwable rather than only IOException, so any error raised while reading becomes a
     * logged null result.
     */
    public static <T> T mapping(String payload, Class<T> destination) {
        try {
            return objectMapper.readValue(payload, destination);
        } catch (Throwable e) {
            Logger.e("failed to decode command := " + e.getMessage());
        }
        return null;
    }

    public static Event decode(String payload) {
        try {
            Event event = objectMapper.readValue(payload, Event.class);

            // If readValue returns null, as it does for a JSON null payload, this call throws and
            // the catch turns the result into null.
            Logger.d("decode: event := " + event.getType());
            return event;
        } catch (Throwable e) {
            Logger.e("failed to decode command := " + e.getMessage());
        }
        return null;
    }

    public static String getJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Logger.e("failed to send command", e);
            return null;
        }
    }
}
