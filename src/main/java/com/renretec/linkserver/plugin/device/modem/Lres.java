/*
 * Holds one resource bundle for this package, loaded when the class initialises for the locale
 * from ResourceManager; get returns it, and reinit replaces it for another locale.
 */
package com.renretec.linkserver.plugin.device.modem;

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
    // The cast needs ResourceBundle.getBundle to find a properties-based bundle for the class
    // name; a class-based bundle would throw ClassCastException.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  public void reinit(Locale locale)
  {
    bundle = fetch(getClass(), locale);
  }
}
