package com.sysalor.cxs.client;

public class ProxyAuthFailedException extends Exception
{
	public ProxyAuthFailedException()
	{
		super();
	}

	public ProxyAuthFailedException(String msg)
	{
		super(msg);
	}
}
