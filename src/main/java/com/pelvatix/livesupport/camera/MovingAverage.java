/*
 * Average of the last N values fed to update(), kept in a ring buffer; CameraStreamer uses it for
 * the seconds between streamed frames.
 */
package com.pelvatix.livesupport.camera;

final class MovingAverage {

    private final long[] mValues;
    private int mNext = 0;
    private int mCount = 0;
    private long mSum = 0L;

    MovingAverage(int numValues) {
        if (numValues <= 0) {
            throw new IllegalArgumentException("numValues must be positive");
        }
        mValues = new long[numValues];
    }

    /**
     * Adds a value; once N values are held, the oldest one drops out.
     */
    void update(long value) {
        if (mCount == mValues.length) {
            mSum -= mValues[mNext];
        } else {
            mCount++;
        }
        mValues[mNext] = value;
        mSum += value;
        mNext = (mNext + 1) % mValues.length;
    }

    /**
     * The mean of the values held, 0 before the first update.
     */
    double getAverage() {
        return mCount == 0 ? 0.0d : (double) mSum / mCount;
    }
}
