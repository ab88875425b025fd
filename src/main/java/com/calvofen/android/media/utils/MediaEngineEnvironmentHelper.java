/*
 * Prepares the process for the media engine once: it can initialize SoLoader, loads four native
 * libraries in a fixed order and copies the model.dnr asset into the cache directory. Call
 * initSoLoader(false) before init to skip SoLoader.init. Load and copy failures are only printed,
 * never thrown.
 */
package com.calvofen.android.media.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaEngineEnvironmentHelper {
    public static final String ERROR_NATIVE_LIBS_INVALID = "MediaEngine could not start as expected, the native library returned invalid values. Please check your app's log";
    public static final String ERROR_NATIVE_LIBS_NOT_LOADED = "MediaEngine could not start as expected, the native libraries haven't been loaded. Please check your app's log";
    public static final String TAG = "MediaEngineEnvironmentHelper";
    /**
     * Read only by init, so changing it after the first init has no effect.
     */
    private static boolean initSoLoader = true;
    private static boolean isInit = false;

    private MediaEngineEnvironmentHelper() {
    }

    public static void initSoLoader(boolean init) {
        initSoLoader = init;
    }

    public static void init(Context context) {
        if (isInit) return;

        // Set before any work is done, so a second call returns early even if loading or copying
        // failed the first time.
        isInit = true;
        try {
            if (initSoLoader) SoLoader.init(context, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // c++_shared is the NDK shared C++ runtime; it is loaded first, ahead of the libraries
        // that follow.
        loadLibrary("c++_shared");
        loadLibrary("dvclient");
        loadLibrary("dvdnr");
        loadLibrary("MediaEngineJni");
        copyAsset(context, "model.dnr");
    }

    private static void loadLibrary(String lib) {
        // SoLoader is tried first, and System.loadLibrary runs only when SoLoader throws, so a
        // library is not loaded by both.
        try {
             SoLoader.loadLibrary(lib);
            return;
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        //try again, differently
        try {
            System.loadLibrary(lib);
        } catch (java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    private static void copyAsset(Context context, String filename) {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            File outFile = new File(context.getCacheDir(), filename);
            in = assetManager.open(filename);
            Log.d(TAG, filename + " has been found");
            out = new FileOutputStream(outFile);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; FileOutputStream
            // truncates any earlier copy, so each process rewrites the file once.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            // Cleared after a successful close so the finally block does not close it again.
            out = null;
            Log.d(TAG, "Copied " + filename + " to " + outFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
