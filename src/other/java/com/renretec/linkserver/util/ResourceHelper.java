/*
 * Loads a properties bundle for the application's current locale and wraps it, first through the
 * default class loader and, if that finds nothing, through each plugin's class loader in turn. The
 * first plugin that succeeds wins, and any failure moves on to the next plugin. If none succeeds,
 * the original MissingResourceException is rethrown.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;
import com.renretec.linkserver.LinkServer;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.java.plugin.registry.PluginDescriptor;

public class ResourceHelper
{
  public static ResourceBundle loadResourceBundle(String baseName) {
    try {
      PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle(baseName, ResourceManager.getLocale());
      return new WrappingResourceBundle(prb);
    } catch (MissingResourceException ex) {
      for (PluginDescriptor pd : LinkServer.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors()) {
        try {
          PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle(baseName, ResourceManager.getLocale(), LinkServer.getPluginDirector().getPluginManager().getPluginClassLoader(pd));
          return new WrappingResourceBundle(prb);
        } catch (Exception ignored) {
          // Not in this plugin, try the next one
        }
      }
      throw ex;
    }
  }
}
