/*
 * Provides the bundle for this plugin's localized strings, loaded once for the ResourceManager
 * locale when the class loads. get returns the shared bundle, and reinit replaces it for every
 * caller with the bundle for another locale.
 */
package com.renretec.linkserver.plugin.device.httpproxy;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres
{
  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());
  
  public static ResourceBundle get()
  {
    return bundle;
  }
  
  public static ResourceBundle fetch(Class clazz, Locale locale)
  {
    // Uses the class's full name as the bundle base name.
    return new WrappingResourceBundle((PropertyResourceBundle)ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  public void reinit(Locale locale)
  {
    bundle = fetch(getClass(), locale);
  }
}
