// Stand-in for the native method of AbstractMediaCryptoCallback (library MediaEngineJni, not available here): a
// Robolectric shadow that gives a buffer over the memory of the plain engine HostMediaEngine.
package com.calvofen.android.media.crypto;

import com.calvofen.android.media.HostMediaEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(AbstractMediaCryptoCallback.class)
public class ShadowAbstractMediaCryptoCallback {
    @Implementation
    public ByteBuffer pointerToByteBuffer(long address, int lenght) {
        return HostMediaEngine.pointerToByteBuffer(address, lenght);
    }
}
