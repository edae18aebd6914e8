/*
 * Holds the localized strings for this package. They are loaded once at class initialization, for
 * the resource manager's locale, from a properties bundle named after this class.
 */
package com.renretec.linkserver.plugin.device.folder;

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
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  public void reinit(Locale locale)
  {
    // Replaces the shared bundle for every caller. Labels already read into static table formats
    // keep their old text.
    bundle = fetch(getClass(), locale);
  }
}
