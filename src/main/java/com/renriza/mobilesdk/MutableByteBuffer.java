/*
 * A growable circular byte queue shared across threads: write appends at writeIndex, read consumes
 * from readIndex in first-in, first-out order, and both indexes wrap past the end of the array.
 * dataLength tells a full buffer from an empty one, since the two indexes are equal in both cases.
 * Every method that touches the state holds the lock.
 */
package com.renriza.mobilesdk;

public class MutableByteBuffer {
    private byte[] buffer = null;
    /**
     * Default capacity of 65536 bytes, used when the constructor gets a cap of zero or less.
     */
    private int capacity = 0x10000;
    private int readIndex = 0;
    private int writeIndex = 0;
    private int dataLength = 0;
    private Object lock = null;

    public MutableByteBuffer(int cap) {
        if (cap > 0) {
            capacity = cap;
        }
        buffer = new byte[capacity];
        readIndex = 0;
        writeIndex = 0;
        dataLength = 0;
        lock = new Object();
    }

    public MutableByteBuffer() {
        this(0x10000);
    }

    public void clear() {
        synchronized (lock) {
            readIndex = 0;
            writeIndex = 0;
            dataLength = 0;
        }
    }

    /**
     * Calls with a null source, a negative offset or a length of zero or less return without doing
     * anything.
     */
    public final void write(byte[] src, int off, int len) {
        if (src == null || off < 0 || len <= 0) {
            return;
        }

        synchronized (lock) {
            // On overflow, the stored bytes are first copied out in read order, then the capacity
            // doubles, plus len if doubling is still too small. For example: capacity 8 with 6
            // bytes stored and a 12-byte write gives 18 > 16, so the capacity becomes 28, the data
            // sits at 0..5 and writeIndex is 6.
            if (dataLength + len > capacity) {
                byte[] tempBuffer = new byte[dataLength];

                // The stored data is either one contiguous run or wraps around, with one part from
                // readIndex to the end and the rest from index 0.
                if (readIndex + dataLength <= capacity) {
                    System.arraycopy(buffer, readIndex, tempBuffer, 0, dataLength);
                }
                else {
                    int readBottomLen = capacity - readIndex;
                    int readTopLen = dataLength - readBottomLen;
                    System.arraycopy(buffer, readIndex, tempBuffer, 0, readBottomLen);
                    System.arraycopy(buffer, 0, tempBuffer, readBottomLen, readTopLen);
                }

                int oldCapacity = capacity;
                capacity *= 2;
                if (dataLength + len > capacity) {
                    capacity += len;  // Grow further if doubling is not enough
                }
                LogUtils.println("MutableByteBuffer: Increase buffer size from "
                        + oldCapacity + " -> " + capacity);
                buffer = null;
                buffer = new byte[capacity];
                readIndex = 0;
                writeIndex = 0 + dataLength;
                System.arraycopy(tempBuffer, 0, buffer, 0, dataLength);
            }

            if (writeIndex + len <= capacity) {
                System.arraycopy(src, off, buffer, writeIndex, len);
                writeIndex += len;
                // Wrapping to 0 when the write ends exactly at the end of the array keeps
                // writeIndex always less than capacity.
                if (writeIndex == capacity) {
                    writeIndex = 0;
                }
            }
            else {
                // Split write example: capacity 8, writeIndex 6 and len 4 put 2 bytes at 6..7 and
                // 2 bytes at 0..1, leaving writeIndex at 2.
                int writeBottomLen = capacity - writeIndex;
                int writeTopLen = len - writeBottomLen;
                System.arraycopy(src, off, buffer, writeIndex, writeBottomLen);
                System.arraycopy(src, off + writeBottomLen, buffer, 0, writeTopLen);
                writeIndex = writeTopLen;
            }
            dataLength += len;
        }
    }

    public final int read(byte[] dst, int off, int len, boolean readAll) {
        int ret = 0;

        if (dst == null || off < 0 || len <= 0) {
            return ret;
        }

        synchronized (lock) {
            // With readAll set, a short buffer returns 0 and consumes nothing. Without it, the
            // read takes whatever is stored and returns that count, which can be 0.
            if (dataLength < len) {
                if (readAll) {
                    return ret;
                }
                else {
                    len = dataLength;
                }
            }

            if (readIndex + len <= capacity) {
                System.arraycopy(buffer, readIndex, dst, off, len);
                readIndex += len;
                if (readIndex == capacity) {
                    readIndex = 0;
                }
            }
            else {
                int readBottomLen = capacity - readIndex;
                int readTopLen = len - readBottomLen;
                System.arraycopy(buffer, readIndex, dst, off, readBottomLen);
                System.arraycopy(buffer, 0, dst, off + readBottomLen, readTopLen);
                readIndex = readTopLen;
            }
            dataLength -= len;
            ret = len;
        }

        return ret;
    }

    /**
     * The value can change as soon as the lock is released, so it is only a snapshot.
     */
    public int getDataLen() {
        synchronized (lock) {
            return dataLength;
        }
    }
}
