package com.zalsalin.voice.devicemanagement.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Checks the permissions held by the application
 */
public final class OsPermissionHelper {
    @NonNull
    private final Context mContext;

    /**
     * Create Helper to check permissions
     *
     * @param context Android context contains state of application &amp; configuration
     */
    public OsPermissionHelper(@NonNull final Context context) {
        Objects.requireNonNull(context);
        mContext = context;
    }

    /**
     * Check that the required permissions are granted
     *
     * @return array of missed permissions
     */
    @NonNull
    public String[] hasAllDeclaredPermissions() {
        PackageManager pm = mContext.getPackageManager();
        List<String> missedPermissions = new ArrayList<>();

        // BLUETOOTH permission is deprecated in Android 12.
        // In Android 12, BLUETOOTH permission is changed to BLUETOOTH_CONNECT.
        // prior to Android 12, only BLUETOOTH permission is required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && pm.checkPermission(Manifest.permission.BLUETOOTH, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missedPermissions.add(Manifest.permission.BLUETOOTH);
        }
        // These are install-time permissions, so a PackageManager check for this package reflects
        // their grant.
        if (pm.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missedPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        if (pm.checkPermission(Manifest.permission.BROADCAST_STICKY, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            missedPermissions.add(Manifest.permission.BROADCAST_STICKY);
        }

        return missedPermissions.toArray(new String[0]);
    }

    /**
     * Does application has Record_Audio permission
     *
     * @return {@code true} if application has RECORD_AUDIO permission
     */
    public boolean hasRecordPermission() {
        boolean allowed;
        // From API 23 RECORD_AUDIO is granted at runtime, so the context's own check is used.
        // Earlier it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            allowed = mContext.getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        return allowed;
    }

    /**
     * Does application has Bluetooth permission on Android 12 or newer
     *
     * @return {@code true} if application has BLUETOOTH_CONNECT permission or runs before Android 12
     */
    public boolean hasBluetoothPermission() {
        // Before Android 12 there is no BLUETOOTH_CONNECT permission, so this always reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        } else {
            // Any result other than PERMISSION_DENIED counts as granted.
            return ((mContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_CONNECT, mContext.getPackageName()) != PackageManager.PERMISSION_DENIED));
        }
    }
}
