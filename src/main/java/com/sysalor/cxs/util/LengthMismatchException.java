/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class LengthMismatchException extends Exception
{
	public LengthMismatchException()
	{
		super();
	}

	public LengthMismatchException(String msg)
	{
		super(msg);
	}
}
