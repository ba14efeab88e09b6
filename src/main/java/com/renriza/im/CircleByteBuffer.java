/*
 * First-in first-out byte queue kept in a ring array and shared across threads through one lock:
 * put appends at writePos, the get methods remove from readPos, and size counts the bytes between
 * them. When an append would not fit, the stored bytes are copied to the start of a larger array,
 * so the queue never overwrites or drops data.
 */
package com.renriza.im;

public class CircleByteBuffer {
    private byte[] buffer;
    private int readPos;
    private int writePos;
    /**
     * Number of stored bytes, counted from readPos onward and wrapping past the end of the array.
     */
    private int size;
    private final Object lock = new Object();

    public CircleByteBuffer(){
        buffer = new byte[1024];
    }

    public CircleByteBuffer(int initSize){
        // A size of zero or less still gets a one-byte array.
        buffer = new byte[Math.max(initSize, 1)];
    }

    public int getDataLength(){
        synchronized (lock){
            return size;
        }
    }

    public int put(byte[] data){
        return put(data, 0, data.length);
    }

    public int put(byte[] data, int offset, int length){
        synchronized (lock){
            if(size + length > buffer.length){ //over capacity
                // The new array holds exactly the current plus the incoming bytes.
                byte[] newBuffer = new byte[size + length]; //expanding
                // Example: capacity 8, readPos 6 and size 4 hold bytes at 6, 7, 0 and 1; putting 6
                // bytes makes a 10-byte array, copies 2 header and 2 tail bytes to indexes 0 to 3,
                // then sets writePos 4 and readPos 0.
                if(readPos + size > buffer.length){ //read cursor over flow
                    int header = buffer.length - readPos;
                    int tail = size - header;
                    System.arraycopy(buffer, readPos, newBuffer, 0, header);
                    System.arraycopy(buffer, 0, newBuffer, header, tail);
                }else{ //read cursor within size
                    System.arraycopy(buffer, readPos, newBuffer, 0, size);
                }
                buffer = newBuffer; //replace with the new one
                writePos = size;
                readPos = 0; //reset the pointer
            }
            // Right after growth the write cannot wrap; otherwise bytes past the array end
            // continue at index 0.
            if(writePos + length > buffer.length){ //write cursor over flow
                int header = buffer.length - writePos;
                int tail = length - header;
                System.arraycopy(data, offset, buffer, writePos, header);
                System.arraycopy(data, offset + header, buffer, 0, tail);
                writePos = tail;
            }else{ //write cursor within size
                System.arraycopy(data, offset, buffer, writePos, length);
                writePos += length;
            }
            size += length;
            // Returns the total stored after the append, not the count just written.
            return size;
        }
    }

    /**
     * Takes no lock itself, so callers must hold it; it removes up to length bytes, fewer when
     * fewer are stored, and returns how many.
     */
    private int drainTo(byte[] drain, int offset, int length){
        int actualLen = Math.min(size, length);
        if(readPos + actualLen > buffer.length){ //read cursor over flow
            int header = buffer.length - readPos;
            int tail = actualLen - header;
            System.arraycopy(buffer, readPos, drain, offset, header);
            System.arraycopy(buffer, 0, drain, offset + header, tail);
            readPos = tail;
        }else{ //read cursor within size
            System.arraycopy(buffer, readPos, drain, offset, actualLen);
            readPos += actualLen;
            // Wrapping to 0 keeps readPos a valid index after reading up to the array's last byte.
            if(readPos == buffer.length)
                readPos = 0;
        }
        size -= actualLen;
        return actualLen;
    }

    public int get(byte[] drain){
        synchronized (lock){
            return drainTo(drain, 0, drain.length);
        }
    }

    public int get(byte[] out, int offset, int length){
        synchronized (lock){
            // Repeats drainTo's logic inside the lock for a slice of out.
            int actualLen = Math.min(size, length);
            if(readPos + actualLen > buffer.length){ //read cursor over flow
                int header = buffer.length - readPos;
                int tail = actualLen - header;
                System.arraycopy(buffer, readPos, out, offset, header);
                System.arraycopy(buffer, 0, out, offset + header, tail);
                readPos = tail;
            }else{ //read cursor within size
                System.arraycopy(buffer, readPos, out, offset, actualLen);
                readPos += actualLen;
                if(readPos == buffer.length)
                    readPos = 0;
            }
            size -= actualLen;
            return actualLen;
        }
    }

    public boolean getAll(byte[] out){
        return getAll(out, 0, out.length);
    }

    public boolean getAll(byte[] out, int offset, int length){
        synchronized (lock){
            // All or nothing: with fewer than length bytes stored, the buffer is left untouched
            // and false comes back.
            if(size >= length){
                drainTo(out, offset, length);
                return true;
            }else{
                return false;
            }
        }
    }
}
