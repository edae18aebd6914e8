/*
 * Supplies the client's localized resource bundle, loaded at class initialization for the
 * ResourceManager locale from properties named after this class and wrapped in
 * WrappingResourceBundle.
 */
package com.renretec.aggregate.client;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Pres
{
  private static ResourceBundle bundle = fetch(Pres.class, ResourceManager.getLocale());
  
  public static ResourceBundle get()
  {
    return bundle;
  }
  
  public static ResourceBundle fetch(Class clazz, Locale locale)
  {
    // The cast requires a properties-based bundle; a class-based one would raise
    // ClassCastException.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  /**
   * Instance method that replaces the shared static bundle, so every later get() sees the new
   * locale.
   */
  public void reinit(Locale locale)
  {
    bundle = fetch(getClass(), locale);
  }
  
}
