package com.sysalor.cxs.util;

import java.io.UnsupportedEncodingException;

/**
 * A byte array with a read cursor and a write cursor. Integers are 4 bytes little-endian, as in
 * CXNET packets; a string is such an integer giving its UTF-8 byte count, followed by the bytes.
 */
public class ByteBuffer
{
	private byte[] buffer;
	private int readCursor = 0;
	private int writeCursor = 0;

	/**
	 * Wraps data for reading: everything in it counts as written.
	 */
	public ByteBuffer(byte[] data)
	{
		buffer = data;
		writeCursor = data.length;
	}

	public ByteBuffer(int size)
	{
		buffer = new byte[size];
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getWriteCursor()
	{
		return writeCursor;
	}

	public int getRemainingSize()
	{
		return writeCursor - readCursor;
	}

	public byte readByte() throws EndOfStreamException
	{
		checkRemaining(1);
		return buffer[readCursor++];
	}

	public int readInt() throws EndOfStreamException
	{
		checkRemaining(4);
		int v = (buffer[readCursor] & 0xff)
				| ((buffer[readCursor + 1] & 0xff) << 8)
				| ((buffer[readCursor + 2] & 0xff) << 16)
				| ((buffer[readCursor + 3] & 0xff) << 24);
		readCursor += 4;
		return v;
	}

	public String readString() throws EndOfStreamException, InvalidContentException
	{
		int len = readInt();
		if(len < 0)
		{
			throw new InvalidContentException("ByteBuffer: Error - negative string length " + len);
		}
		checkRemaining(len);
		String s;
		try
		{
			s = new String(buffer, readCursor, len, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			s = new String(buffer, readCursor, len);
		}
		readCursor += len;
		return s;
	}

	/**
	 * Fills dst completely from the read cursor.
	 */
	public void readByteArray(byte[] dst) throws EndOfStreamException
	{
		checkRemaining(dst.length);
		System.arraycopy(buffer, readCursor, dst, 0, dst.length);
		readCursor += dst.length;
	}

	private void checkRemaining(int len) throws EndOfStreamException
	{
		if(len > getRemainingSize())
		{
			throw new EndOfStreamException("ByteBuffer: Error - " + len + " bytes requested, " + getRemainingSize() + " left");
		}
	}
}
