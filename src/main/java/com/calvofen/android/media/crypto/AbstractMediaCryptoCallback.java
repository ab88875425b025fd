/*
 * Adapts crypto callbacks that arrive with raw memory addresses to ByteBuffer-based methods. The
 * final encrypt and decrypt overrides wrap the input and output addresses with
 * pointerToByteBuffer, then forward to the abstract ByteBuffer overloads that a subclass
 * implements, and return their int result unchanged.
 */
package com.calvofen.android.media.crypto;

import java.nio.ByteBuffer;

public abstract class AbstractMediaCryptoCallback extends AbstractNativeMediaCryptoCallback {

    @Override
    public final int encrypt(int participantId, int ssc, long addressInput, int lengthInput, long addressOutput, int lengthOutput) {
        ByteBuffer inputBuffer = pointerToByteBuffer(addressInput, lengthInput);
        ByteBuffer outpuBuffer = pointerToByteBuffer(addressOutput, lengthOutput);
        // Input and output each get their own buffer, built from their own address and length, and
        // both lengths are also passed through.
        return encrypt(participantId, ssc, inputBuffer, lengthInput, outpuBuffer, lengthOutput);
    }

    @Override
    public final int decrypt(int participantId, int ssc, long addressInput, int lengthInput, long addressOutput, int lengthOutput) {
        ByteBuffer inputBuffer = pointerToByteBuffer(addressInput, lengthInput);
        ByteBuffer outpuBuffer = pointerToByteBuffer(addressOutput, lengthOutput);
        return decrypt(participantId, ssc, inputBuffer, lengthInput, outpuBuffer, lengthOutput);
    }

    public native ByteBuffer pointerToByteBuffer(long address, int lenght);

    public abstract int encrypt(int participantId, int ssc, ByteBuffer addressInput, int lengthInput, ByteBuffer addressOutput, int lengthOutput);

    public abstract int decrypt(int participantId, int ssc, ByteBuffer addressInput, int lengthInput, ByteBuffer addressOutput, int lengthOutput);
}
