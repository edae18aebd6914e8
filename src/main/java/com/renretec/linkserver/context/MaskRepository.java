/*
 * Keeps masks grouped by context type, each with a description, and expands % to a username on
 * lookup. Both public methods are synchronized on the instance to guard the nested HashMaps.
 */
package com.renretec.linkserver.context;

import com.renretec.linkserver.Lsres;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides possibility to register and retrieve masks by context type.
 */
public class MaskRepository
{
	/**
	 * Context type to a map of mask to description.
	 */
	private final Map<String, Map<String, String>> masks = new HashMap<>();
			
	/**
	 * Masks may contain "%" in place of the username.
	 */
	public synchronized void registerMask(String contextType, String mask, String description)
	{
		Map<String, String> typeMasks = masks.get(contextType);
		if (typeMasks == null)
		{
			typeMasks = new HashMap<>();
			masks.put(contextType, typeMasks);
		}
		
		// Registering the same mask again replaces its description.
		typeMasks.put(mask, description);
	}
	
	/**
	 * Always includes the context's own path, then the type's masks with % expanded; for user bob,
	 * users.% becomes users.bob. An expanded mask equal to the path overwrites its entry.
	 */
	public synchronized Map<String, String> getMasks(String contextType, String contextPath, String username)
	{
		Map<String, String> res = new HashMap<>();

		res.put(contextPath, Lsres.get().getString("conMaskSingleResource"));
	    
	    Map<String, String> typeMasks = masks.get(contextType);
	    if (typeMasks == null)
	    	return res;

	    for (Map.Entry<String, String> entry : typeMasks.entrySet())
	    	res.put(processMask(entry.getKey(), username), entry.getValue());
	    
	    return res;
	}

	private String processMask(String mask, String username)
	{
	    return mask.replace("%", username);
	}
}
