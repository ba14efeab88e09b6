package com.sysalor.cxs.util;

/**
 * Text for the error codes a CXNET error reply (action 1) carries in its options.
 */
public class CXSError
{
	public static String getErrorString(int code)
	{
		switch(code)
		{
			case 1:
				return "General error";
			case 310:
				return "Server is temporarily down. Please try again later";
			case 533:
				return "Please connect to another data center";
			case 543:
				// format pattern, filled with the user name
				return "Login failed for user %s";
			case 703:
				return "No reply from server";
			case 704:
				return "Failed to send the request to server";
			case 705:
				return "No answer from server";
			default:
				return "Error " + code;
		}
	}
}
