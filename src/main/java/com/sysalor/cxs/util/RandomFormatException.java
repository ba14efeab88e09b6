/*
 * Checked exception that carries only an optional message and adds no fields or behavior.
 */
package com.sysalor.cxs.util;

public class RandomFormatException extends Exception
{
	public RandomFormatException()
	{
		super();
	}

	public RandomFormatException(String msg)
	{
		super(msg);
	}
}
