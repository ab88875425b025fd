package com.calvofen.sdk.services.telemetry.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the mobile carriers and the Wi-Fi link of the device.
 */
public class NetworkInformationProvider {

    private final Context context;

    public NetworkInformationProvider(Context context) {
        this.context = null != context ? context.getApplicationContext() : null;
    }

    /**
     * Names of the network and SIM operators, without duplicates or empty names.
     */
    public List<String> carriers() {
        List<String> carriers = new ArrayList<>();
        TelephonyManager telephony = null != context
                ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        if (null != telephony) {
            for (String name : new String[]{telephony.getNetworkOperatorName(), telephony.getSimOperatorName()}) {
                if (null != name && !name.isEmpty() && !carriers.contains(name)) carriers.add(name);
            }
        }
        return carriers;
    }

    /**
     * The current Wi-Fi link, or null when the device is not on Wi-Fi or it cannot be read.
     */
    @Nullable
    public WifiInformation wifiInfo() {
        WifiManager wifi = null != context
                ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
        if (null == wifi) return null;
        try {
            WifiInfo info = wifi.getConnectionInfo();
            if (null == info || -1 == info.getNetworkId()) return null;
            return new WifiInformation(info.getRssi(), info.getLinkSpeed(), info.getFrequency());
        } catch (SecurityException e) {
            // the application does not hold the Wi-Fi state permission
            return null;
        }
    }

    public static class WifiInformation {
        @JsonProperty("rssi")
        public final int rssi;
        @JsonProperty("link_speed_mbps")
        public final int linkSpeedMbps;
        @JsonProperty("frequency_mhz")
        public final int frequencyMhz;

        public WifiInformation(int rssi, int linkSpeedMbps, int frequencyMhz) {
            this.rssi = rssi;
            this.linkSpeedMbps = linkSpeedMbps;
            this.frequencyMhz = frequencyMhz;
        }
    }
}
