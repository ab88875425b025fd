package com.zalsalin.voice.devicemanagement.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers of the library.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return a new, empty and mutable list
     */
    @NonNull
    public static <T> List<T> emptyList() {
        return new ArrayList<>();
    }

    /**
     * @return a new list of copies of the devices, or null for a null list
     */
    @Nullable
    public static List<AudioDeviceInfo> deepCopy(@Nullable List<AudioDeviceInfo> devices) {
        if (devices == null) {
            return null;
        }
        final List<AudioDeviceInfo> copy = new ArrayList<>(devices.size());
        for (AudioDeviceInfo device : devices) {
            copy.add(device == null ? null : new AudioDeviceInfo(device));
        }
        return copy;
    }

    public static <T> void forEach(@NonNull List<T> list, @NonNull Observer<T> action) {
        for (T item : list) {
            action.onEvent(item);
        }
    }
}
