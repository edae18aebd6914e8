/*
 * Holds the shared widget resource bundle, loaded at class initialization for this class's name
 * and the ResourceManager locale.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Res
{
  private static ResourceBundle bundle = fetch(Res.class, ResourceManager.getLocale());

  public static ResourceBundle get()
  {
    return bundle;
  }

  public static ResourceBundle fetch(Class clazz, Locale locale)
  {
    // The cast fails with ClassCastException if the bundle found is not properties-based.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }

  public void reinit(Locale locale)
  {
    // An instance method, yet it replaces the static bundle that every get caller sees.
    bundle = fetch(getClass(), locale);
  }
}
