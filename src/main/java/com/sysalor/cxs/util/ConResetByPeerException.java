/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class ConResetByPeerException extends Exception
{
	public ConResetByPeerException()
	{
		super();
	}

	public ConResetByPeerException(String msg)
	{
		super(msg);
	}
}
