/*
 * IOException for proxy failures; the constructor attaches the cause and only prints any failure
 * to attach it.
 */
package net.rallaro.http;

import java.io.IOException;

public class HttpProxyException extends IOException
{
	public HttpProxyException(final String message, final Throwable cause)
	{
		super(message);
		try
		{
			super.initCause(cause);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
