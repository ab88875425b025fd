package com.calvofen.sdk.authent.user_agent;

import android.os.Build;

import okhttp3.Request;

/**
 * Sets the User-Agent that the SDK sends with its requests.
 */
public class UserAgentHelper {

    private UserAgentHelper() {
    }

    public static Request.Builder setUserAgent(Request.Builder builder, String versionName) {
        return builder.header("User-Agent", "CalvofenAndroidSDK/" + versionName
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
    }
}
