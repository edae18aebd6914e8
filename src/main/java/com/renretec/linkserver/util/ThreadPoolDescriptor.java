/*
 * Wraps a text description that serves as the key of a pool in ThreadPoolManager.
 */
package com.renretec.linkserver.util;

public class ThreadPoolDescriptor
{
	private final String description;
	
	public ThreadPoolDescriptor(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return description;
	}
}
