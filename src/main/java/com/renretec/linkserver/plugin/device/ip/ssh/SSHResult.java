/*
 * Holds the outcome of one script run: a success flag, the error text and the script output.
 * Defaults are not successful, an empty error and "Unknown" as the result, and only this package
 * can construct it.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

public class SSHResult
{
	private String	error;
	private boolean	successful	= false;
	private String	result;

	SSHResult()
	{
		error = "";
		result = "Unknown"; // until we can read something
	}

	public String getError()
	{
		return error;
	}

	public void setError(String errorString)
	{
		error = errorString;
	}

	public boolean isSuccessful()
	{
		return successful;
	}

	public void setSuccessful(boolean aBoolean)
	{
		successful = aBoolean;
	}

	public String getResult()
	{
		return result;
	}

	public void setResult(String aString)
	{
		result = aString;
	}
}
