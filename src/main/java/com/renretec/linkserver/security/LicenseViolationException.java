/*
 * Builds a ContextException whose message is the localized "more objects not allowed" text
 * followed by the unit, plugin and counts in parentheses. It keeps the unit, plugin and allowed
 * count for callers that react to the violation in code.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;

/**
 * Thrown when an operation would take a licensed unit (contexts, variables, events per day, ...)
 * of a plugin beyond the count the licence allows.
 */
public class LicenseViolationException extends ContextException
{
  private final String licensingUnit;
  private final String pluginId;
  private final int allowedCount;
  
  public LicenseViolationException(String licensingUnit, String pluginId, int allowedCount)
  {
    // Example: unit "variables", plugin "p" and 10 give the localized text followed by "
    // (variables, p: 10)".
    super(Lsres.get().getString("licMoreObjectsNotAllowed") + " (" + licensingUnit + ", " + pluginId + ": " + allowedCount + ")");
    this.licensingUnit = licensingUnit;
    this.pluginId = pluginId;
    this.allowedCount = allowedCount;
  }
  
  public LicenseViolationException(String licensingUnit, String pluginId, int requestedCount, int allowedCount)
  {
    // Here the message shows requested against allowed, e.g. " (variables, p: 12 > 10)"; the
    // fields hold the unit, plugin and allowed count.
    super(Lsres.get().getString("licMoreObjectsNotAllowed") + " (" + licensingUnit + ", " + pluginId + ": " + requestedCount + " > " + allowedCount + ")");
    this.licensingUnit = licensingUnit;
    this.pluginId = pluginId;
    this.allowedCount = allowedCount;
  }
  
  public String getLicensingUnit()
  {
    return licensingUnit;
  }
  
  public String getPluginId()
  {
    return pluginId;
  }
  
  public int getAllowedCount()
  {
    return allowedCount;
  }
}
