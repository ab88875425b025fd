package com.calvofen.android.media.crypto;

/**
 * Media encryption hooks that native code calls with the raw addresses of the input and output
 * buffers.
 */
public abstract class AbstractNativeMediaCryptoCallback {

    public abstract int encrypt(int participantId, int ssc, long addressInput, int lengthInput, long addressOutput, int lengthOutput);

    public abstract int decrypt(int participantId, int ssc, long addressInput, int lengthInput, long addressOutput, int lengthOutput);
}
