/*
 * Matches request names and exposes the path used for cleanup.
 */
package com.renretec.web.resource;

public interface ResourceMask
{
  public boolean matches(String name);
  
  public String getResourcePath();
}
