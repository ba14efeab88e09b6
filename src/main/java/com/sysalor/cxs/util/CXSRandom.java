package com.sysalor.cxs.util;

/**
 * Converts the 16-byte session and conference ids to and from their 32-digit hex text.
 */
public class CXSRandom
{
	private static final int ID_LENGTH = 16;
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static byte[] String2bytes(String str) throws RandomFormatException
	{
		if(str == null || str.length() != ID_LENGTH * 2)
		{
			throw new RandomFormatException("CXSRandom: Error - id must be " + (ID_LENGTH * 2) + " hex digits: " + str);
		}

		byte[] b = new byte[ID_LENGTH];
		for(int i=0;i<ID_LENGTH;i++)
		{
			int hi = Character.digit(str.charAt(2 * i), 16);
			int lo = Character.digit(str.charAt(2 * i + 1), 16);
			if(hi < 0 || lo < 0)
			{
				throw new RandomFormatException("CXSRandom: Error - invalid hex digit in id: " + str);
			}
			b[i] = (byte)((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * Only the first 16 bytes are converted: a reused From buffer can be longer than the id.
	 */
	public static String bytes2String(byte[] b)
	{
		int len = Math.min(b.length, ID_LENGTH);
		StringBuilder sb = new StringBuilder(len * 2);
		for(int i=0;i<len;i++)
		{
			sb.append(HEX[(b[i] >> 4) & 0x0f]);
			sb.append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
