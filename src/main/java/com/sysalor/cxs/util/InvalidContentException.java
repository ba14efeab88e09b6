/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class InvalidContentException extends Exception
{
	public InvalidContentException()
	{
		super();
	}

	public InvalidContentException(String msg)
	{
		super(msg);
	}
}
