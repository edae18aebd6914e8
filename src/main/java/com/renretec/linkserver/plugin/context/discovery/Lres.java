/*
 * Holds one static resource bundle for this package, loaded at class initialization for the
 * ResourceManager locale and replaceable later for another locale.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres {
  
  private static ResourceBundle bundle;
  
  static {
    bundle = fetch(Lres.class, ResourceManager.getLocale());
  }
  
  public static ResourceBundle get() {
    return bundle;
  }
  
  public void reinit(Locale locale) {
    // Although this is an instance method, it replaces the static bundle that every caller of
    // get() sees.
    bundle = fetch(getClass(), locale);
  }
  
  public static ResourceBundle fetch(Class clazz, Locale aLocale) {
    // The base name is the class's full name, and a bundle that is not property-based fails the
    // cast.
    return new WrappingResourceBundle((PropertyResourceBundle)(ResourceBundle.getBundle(clazz.getName(), aLocale)));
  }
}
