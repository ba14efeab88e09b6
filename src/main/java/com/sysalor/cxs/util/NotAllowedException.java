/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class NotAllowedException extends Exception
{
	public NotAllowedException()
	{
		super();
	}

	public NotAllowedException(String msg)
	{
		super(msg);
	}
}
