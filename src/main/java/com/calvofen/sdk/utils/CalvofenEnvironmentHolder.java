/*
 * Reads the app's version name and the server URL from its package manager once, in the
 * constructor, and returns the cached values from the getters.
 */
package com.calvofen.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The default environment: read from the application. The server url is the manifest meta-data
 * {@link #SERVER_URL}; the version is the application's version name.
 */
public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {

    public static final String SERVER_URL = "com.calvofen.sdk.SERVER_URL";

    private final String versionName;
    private final String serverUrl;

    /**
     * The context must be non-null; a null one throws NullPointerException at the first call.
     */
    public CalvofenEnvironmentHolder(Context context) {
        String version = null;
        String url = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            ApplicationInfo application = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = application.metaData;
            // Without a meta-data bundle or without this key the URL stays null.
            if (null != metaData) url = metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = version;
        serverUrl = url;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }
}
