package com.sysalor.cxs.crypto;

import com.sysalor.cxs.util.HasNotSetException;
import com.sysalor.cxs.util.InvalidContentException;

/**
 * IDEA protection of the options and data fields of packets with cryptoID 1. No IDEA key is
 * present in this build, so every call is refused and such packets cannot be built or read.
 */
public class IdeaSolar
{
	public IdeaSolar()
	{
	}

	public byte[] encryptSolar(byte[] data, int offset) throws InvalidContentException
	{
		return encryptSolar(data, offset, data.length - offset);
	}

	public byte[] encryptSolar(byte[] data, int offset, int len) throws InvalidContentException
	{
		throw new InvalidContentException("IdeaSolar: Error - no IDEA key, cryptoID 1 is not supported....");
	}

	public byte[] decryptSolar(byte[] data, int offset, int len) throws HasNotSetException
	{
		throw new HasNotSetException("IdeaSolar: Error - no IDEA key, cryptoID 1 is not supported....");
	}
}
