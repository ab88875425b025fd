package com.calvofen.sdk.log.factory;

import com.calvofen.sdk.logger.CalvofenLogger;

/**
 * The log session of the SDK. It is disconnected when the session logs out.
 */
public class LogFactory {

    public static final LogFactory instance = new LogFactory();

    private final CalvofenLogger Logger = new CalvofenLogger(LogFactory.class.getSimpleName());

    private LogFactory() {
    }

    public void disconnect() {
        Logger.d("disconnect: log session closed");
    }
}
