/*
 * Keeps executors in registration order, keyed by descriptor identity, so two descriptors with the
 * same description stay separate entries. getPools hands out the live map.
 */
package com.renretec.linkserver.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolManager
{
	private final Map<ThreadPoolDescriptor, ThreadPoolExecutor> pools = new LinkedHashMap<ThreadPoolDescriptor, ThreadPoolExecutor>();
	
	public void registerPool(ThreadPoolDescriptor descriptor, ThreadPoolExecutor pool)
	{
		pools.put(descriptor, pool);
	}
	
	public Map<ThreadPoolDescriptor, ThreadPoolExecutor> getPools()
	{
		return pools;
	}
}
