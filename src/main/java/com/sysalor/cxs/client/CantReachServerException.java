package com.sysalor.cxs.client;

public class CantReachServerException extends Exception
{
	public CantReachServerException()
	{
		super();
	}

	public CantReachServerException(String msg)
	{
		super(msg);
	}
}
