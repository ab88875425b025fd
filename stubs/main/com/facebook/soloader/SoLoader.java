// Stand-in for com.facebook.soloader.SoLoader (served only as an AAR): init has nothing to prepare,
// loadLibrary hands on to System.loadLibrary.
package com.facebook.soloader;

import android.content.Context;

import java.io.IOException;

public class SoLoader {
    public static void init(Context context, int flags) throws IOException {
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
