/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class EndOfStreamException extends Exception
{
	public EndOfStreamException()
	{
		super();
	}

	public EndOfStreamException(String msg)
	{
		super(msg);
	}
}
