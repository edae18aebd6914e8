/*
 * Holds the resource bundle for this package's labels, loaded when the class loads for the
 * ResourceManager locale and replaceable through reinit.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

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
    // The bundle must be properties-based, otherwise the cast throws ClassCastException.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }

  public void reinit(Locale locale)
  {
    // Replaces the shared static bundle for every later get() call. Labels already built into
    // static formats keep their old text.
    bundle = fetch(getClass(), locale);
  }
}
