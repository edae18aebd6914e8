/*
 * Keeps one localized message bundle for the compliance policies package in a static field: it is
 * loaded when the class initializes, returned by get, and replaced by reinit for another locale.
 * Bundles are looked up by the class's fully qualified name and wrapped in a
 * WrappingResourceBundle.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Class representing connection between localized messages and their implementation in {@link java.util.ResourceBundle}
 * 
 */
public class Lres
{

   /**
    * Loaded once when the class initializes, using the resource manager's locale at that moment.
    */
   private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

   public static ResourceBundle get()
   {
      // Returns the bundle loaded last; a reference obtained before reinit still holds the old
      // locale's messages.
      return bundle;
   }

  /**
   * Find and return localized messages based on language locale
   * 
   * @param clazz - class whose name is used as the bundle base name
   * @param locale - locale to load messages for
   */
   public static ResourceBundle fetch(Class clazz, Locale locale)
   {
      // The cast requires the bundle to be a properties-file bundle. A class-based bundle with the
      // same name would throw ClassCastException.
      return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(clazz.getName(), locale));
   }

  /**
   * Reinitialize ResourceBundle with new locale
   * 
   * @param locale - new locale
   */
   public static void reinit(Locale locale)
   {
      // Replaces the shared bundle for every caller.
      bundle = fetch(Lres.class, locale);
   }

}
