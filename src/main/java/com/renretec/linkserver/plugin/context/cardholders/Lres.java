/*
 * Holds the plugin's localized resource bundle, loaded once at class initialization for the
 * ResourceManager locale and shared by every caller of get.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres  {
  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

  /**
   * Get resource bundle
   *
   * @return Resource bundle
   */
  public static ResourceBundle get()
  {
    return bundle;
  }

  public static ResourceBundle fetch(Class clazz, Locale locale)
  {
    // The bundle named after clazz must be properties-based, since the result is cast to
    // PropertyResourceBundle before wrapping.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
  }

  /**
   * Change current locale
   *
   * @param locale New locale
   */
  public void reinit(Locale locale)
  {
    // Replaces the shared static bundle; strings already copied into static formats, such as the
    // field descriptions in CardholderContext, keep their old language.
    bundle = fetch(getClass(), locale);
  }
}
