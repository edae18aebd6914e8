/*
 * Looks up a display string by its resource key.
 */
package com.renretec.web.resource;

public interface StringResources
{
  public String getResourceString(String resourceName);
}
