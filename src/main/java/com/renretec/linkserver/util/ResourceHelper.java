/*
 * Finds customization and localized resources for the server. A resource bundle is looked up first
 * through the default class loader for the current resource locale, then through each plugin's
 * class loader in registry order. The first bundle found is returned, wrapped in a
 * WrappingResourceBundle.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;
import com.renretec.linkserver.Server;

import java.io.File;
import java.net.URI;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.java.plugin.registry.PluginDescriptor;

public class ResourceHelper
{
  public static URI getCustomizationUrl()
  {
    // The home directory string is joined directly, so it must already end with a separator. The
    // URI is built whether or not the file exists.
    File f = new File(Server.getRuntimeConfig().getHomeDirectory() + "jar/" + "custom.jar");
    return f.toURI();
  }
  
  public static ResourceBundle loadResourceBundle(String baseName)
  {
    try
    {
      // The cast expects a properties-backed bundle.
      PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle(baseName, ResourceManager.getLocale());
      return new WrappingResourceBundle(prb);
    }
    catch (MissingResourceException ex)
    {
      for (PluginDescriptor pd : Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors())
      {
        try
        {
          PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle(baseName, ResourceManager.getLocale(), Server.getPluginDirector().getPluginManager().getPluginClassLoader(pd));
          return new WrappingResourceBundle(prb);
        }
        catch (Exception ex2)
        {
          // ignore it, resource could be in any plugin
        }
      }
      
      // Null is returned only after the default lookup and every plugin lookup have failed, so
      // callers must handle it.
      Log.CORE.warn("Resource bundle not available: " + baseName, ex);
      return null;
    }
  }
}
