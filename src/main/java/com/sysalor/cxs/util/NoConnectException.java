/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class NoConnectException extends Exception
{
	public NoConnectException()
	{
		super();
	}

	public NoConnectException(String msg)
	{
		super(msg);
	}
}
