package com.sysalor.cxs.util;

public class AuthNotSetException extends Exception
{
	public AuthNotSetException()
	{
		super();
	}

	public AuthNotSetException(String msg)
	{
		super(msg);
	}
}
