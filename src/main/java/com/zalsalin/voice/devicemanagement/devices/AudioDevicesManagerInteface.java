/*
 * The operations a caller uses to drive a device manager: registering observers by token,
 * starting, stopping, pausing and resuming, and choosing the route and the fallback by device type
 * code.
 */
package com.zalsalin.voice.devicemanagement.devices;

import com.zalsalin.voice.devicemanagement.common.Observer;

import java.util.List;

/**
 * What {@link com.zalsalin.voice.devicemanagement.DeviceManagerSupport} calls on a device
 * manager.
 */
public interface AudioDevicesManagerInteface {

    /**
     * The token is the key that removeObserver later takes to remove this observer.
     */
    void addObserver(Object token, Observer<List<AudioDeviceInfo>> observer);

    void removeObserver(Object token);

    void startObserving();

    void stopObserving();

    void pauseAudio(AudioRouteDirection audioRouteDirection);

    void resumeAudio(AudioRouteDirection audioRouteDirection);

    void destroy();

    List<AudioDeviceInfo> getDevices();

    boolean setAudioRoute(int deviceType, Runnable setCallBack, Runnable listenerCallBack);

    boolean setFallbackDevice(int deviceType);

    int getFallbackDevice();

    String dump(String indent, String spaces);
}
