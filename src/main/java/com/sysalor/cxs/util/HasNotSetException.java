/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class HasNotSetException extends Exception
{
	public HasNotSetException()
	{
		super();
	}

	public HasNotSetException(String msg)
	{
		super(msg);
	}
}
