/*
 * Holds the shared resource bundle for this package's strings, loaded once at class initialization
 * for the locale from ResourceManager. All callers read it through get(), and reinit swaps it for
 * another locale.
 */
package com.renretec.linkserver;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lsres {
  private static ResourceBundle bundle = fetch(Lsres.class, ResourceManager.getLocale());

  public static ResourceBundle get() {
    return bundle;
  }
  
  public static ResourceBundle fetch(Class clazz, Locale locale) {
    // The bundle is looked up by the class's full name and must be a properties-backed bundle, or
    // the cast throws ClassCastException, before it is wrapped.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }
  
  public void reinit(Locale locale) {
    // This instance method replaces the static bundle that every caller shares; getClass() means a
    // subclass instance loads the bundle named after that subclass.
    bundle = fetch(getClass(), locale);
  }
}
