/*
 * Keeps a set of resource masks for pages that can be reached without logging in. The set has no
 * duplicates and keeps the order masks were added. Callers add or remove masks and read them only
 * through an unmodifiable live view.
 */
package com.renretec.web.security;

import com.renretec.web.resource.ResourceMask;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PageAccess {
	
	/**
	 * The LinkedHashSet keeps insertion order, so a caller iterating the masks tests earlier masks
	 * first.
	 */
	private Set<ResourceMask> publicResources = new LinkedHashSet<ResourceMask>();
	
	/**
	 * Null is rejected before insertion. Adding a mask that is already present leaves the set
	 * unchanged.
	 */
	public void addPublicResource(ResourceMask resourceMask){
		if (resourceMask == null){
			throw new NullPointerException();
		}
		
		publicResources.add(resourceMask);
	}
	
	public void removePublicResource(ResourceMask resourceMask){	
		publicResources.remove(resourceMask);
	}	
	
	/**
	 * The view is backed by the set, so later adds and removes show through it, and any attempt to
	 * modify the view throws.
	 */
	public Collection<ResourceMask> getPublicResources(){
		return Collections.unmodifiableSet(publicResources);	
	}
	
	
}
