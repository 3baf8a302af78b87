/*
 * An OutputStream over one reusable byte array: CameraStreamer compresses each frame into it,
 * reads getBuffer() up to getLength(), then seek(0) to write the next frame over it. The array
 * grows when a write would overflow it.
 */
package com.pelvatix.livesupport.camera;

import java.io.OutputStream;

final class MemoryOutputStream extends OutputStream {

    private byte[] mBuffer;
    private int mLength = 0;

    MemoryOutputStream(int size) {
        mBuffer = new byte[size];
    }

    @Override
    public void write(int b) {
        ensureCapacity(mLength + 1);
        mBuffer[mLength++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(mLength + len);
        System.arraycopy(b, off, mBuffer, mLength, len);
        mLength += len;
    }

    /** The backing array; only the first getLength() bytes are data. */
    byte[] getBuffer() {
        return mBuffer;
    }

    /** Number of bytes written since the last seek. */
    int getLength() {
        return mLength;
    }

    /** Moves the write position; seek(0) empties the stream for reuse. */
    void seek(int index) {
        if (index < 0 || index > mBuffer.length) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        mLength = index;
    }

    private void ensureCapacity(int needed) {
        if (needed > mBuffer.length) {
            byte[] bigger = new byte[Math.max(needed, mBuffer.length * 2)];
            System.arraycopy(mBuffer, 0, bigger, 0, mLength);
            mBuffer = bigger;
        }
    }
}
