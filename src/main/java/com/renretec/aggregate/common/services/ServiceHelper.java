/*
 * Each getter loads its service on the first call and caches the answer, found or not, for the
 * life of the class. The loaded flag is kept apart from the field, so a missing service cached as
 * null is not searched for again. Both getters are synchronized on the class and share one lock.
 */
package com.renretec.aggregate.common.services;

import com.renretec.aggregate.common.Log;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the optional services through the standard service loader: an implementation is
 * installed by naming it in META-INF/services/&lt;interface name&gt; of its jar or part. Without one,
 * the getters give null and the server runs without that service.
 */
public class ServiceHelper
{
  private static ComponentService componentService;
  private static ExtensionService extensionService;
  private static boolean componentServiceLoaded;
  private static boolean extensionServiceLoaded;
  
  public static synchronized ComponentService getComponentService()
  {
    if (!componentServiceLoaded)
    {
      componentService = load(ComponentService.class);
      componentServiceLoaded = true;
    }
    return componentService;
  }
  
  public static synchronized ExtensionService getExtensionService()
  {
    if (!extensionServiceLoaded)
    {
      extensionService = load(ExtensionService.class);
      extensionServiceLoaded = true;
    }
    return extensionService;
  }
  
  private static <S> S load(Class<S> service)
  {
    try
    {
      // Searches with the class loader of ServiceHelper, not the thread's context loader, and
      // takes only the first provider found; any others are ignored.
      Iterator<S> it = ServiceLoader.load(service, ServiceHelper.class.getClassLoader()).iterator();
      if (it.hasNext())
      {
        S res = it.next();
        Log.CORE.debug("Using " + res.getClass().getName() + " as " + service.getSimpleName());
        return res;
      }
    }
    catch (ServiceConfigurationError ex)
    {
      // A malformed provider entry is logged and treated as absent, so the getter caches null and
      // does not retry.
      Log.CORE.warn("Error loading " + service.getSimpleName() + ": " + ex.getMessage(), ex);
    }
    return null;
  }
}
