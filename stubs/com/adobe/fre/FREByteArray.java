/*
 * Stand-in for the AIR runtime's Java API: an AS3 ByteArray, whose bytes an extension reads and
 * writes in place between acquire and release.
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {

    private final byte[] bytes;
    private ByteBuffer buffer;

    public FREByteArray(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    public void acquire() {
        buffer = ByteBuffer.wrap(bytes);
    }

    public ByteBuffer getBytes() {
        if (buffer == null) {
            throw new IllegalStateException("byte array not acquired");
        }
        return buffer;
    }

    public void release() {
        buffer = null;
    }
}
