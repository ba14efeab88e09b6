/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class ReadNotReadyException extends Exception
{
	public ReadNotReadyException()
	{
		super();
	}

	public ReadNotReadyException(String msg)
	{
		super(msg);
	}
}
