/*
 * Snapshots the device's build, CPU and memory facts into a Jackson-serialisable object: the Build
 * and Runtime fields are filled by their initialisers, then the constructor asks the activity
 * service for total memory.
 */
package com.calvofen.sdk.services.telemetry.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * The hardware and system the SDK runs on.
 */
public class HardwareInfo {
    @JsonProperty("manufacturer")
    public final String manufacturer = Build.MANUFACTURER;
    @JsonProperty("model")
    public final String model = Build.MODEL;
    @JsonProperty("os_version")
    public final String osVersion = Build.VERSION.RELEASE;
    @JsonProperty("api_level")
    public final int apiLevel = Build.VERSION.SDK_INT;
    /**
     * Arrays.asList gives a fixed-size list backed by the array, so add or remove on it throws.
     */
    @JsonProperty("abis")
    public final List<String> abis = Arrays.asList(Build.SUPPORTED_ABIS);
    /**
     * Sampled once, when the object is built.
     */
    @JsonProperty("cpu_count")
    public final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Total memory in bytes, 0 when unknown.
     */
    @JsonProperty("total_memory")
    public final long totalMemory;

    public HardwareInfo(Context context) {
        // Stays 0 with a null context or no activity service.
        long memory = 0;
        ActivityManager activityManager = null != context
                ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        if (null != activityManager) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            memory = memoryInfo.totalMem;
        }
        totalMemory = memory;
    }
}
