/*
 * Loads this plugin's resource bundle, named after this class, for the ResourceManager locale once
 * when the class loads, and hands it out through get.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class provides access to localized text message.
 */
public class Lres
{

  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

  public static ResourceBundle get()
  {
    return bundle;
  }

  public static ResourceBundle fetch(Class sourceClass, Locale locale)
  {
    // The cast requires the bundle that is found to be properties-backed, and getBundle throws if
    // none is found.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(sourceClass.getName(), locale));
  }

  public void reinit(Locale newLocale)
  {
    // The bundle field is static, so every later get call sees the replacement; this.getClass()
    // uses the runtime class, so a subclass instance would load a bundle named after the subclass.
    bundle = fetch(this.getClass(), newLocale);
  }
}
