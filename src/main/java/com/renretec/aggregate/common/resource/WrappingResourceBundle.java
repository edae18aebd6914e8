/*
 * Wraps a PropertyResourceBundle so that lookups never fail. handleGetObject returns the key
 * itself for a missing entry, so ResourceBundle.getObject never falls through to a parent bundle
 * or throws MissingResourceException for a non-null key.
 */
package com.renretec.aggregate.common.resource;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;

import org.apache.log4j.Logger;

/**
 * Wraps a properties bundle. A key the bundle lacks gives the key itself (and a warning in the log)
 * instead of a MissingResourceException, so a missing text never breaks the caller.
 */
public class WrappingResourceBundle extends java.util.ResourceBundle
{
  private static final Logger LOG = Logger.getLogger("ag.resource");
  
  private final PropertyResourceBundle bundle;
  
  public WrappingResourceBundle(PropertyResourceBundle bundle)
  {
    this.bundle = bundle;
  }
  
  @Override
  protected Object handleGetObject(String key)
  {
    if (key == null)
    {
      // Keeps the ResourceBundle rule that a null key is an error.
      throw new NullPointerException();
    }
    
    Object value = bundle.containsKey(key) ? bundle.getObject(key) : null;
    
    if (value == null)
    {
      LOG.warn("Resource key '" + key + "' not found in " + bundle.getBaseBundleName());
      return key;
    }
    
    return value;
  }
  
  @Override
  public Enumeration<String> getKeys()
  {
    return bundle.getKeys();
  }
  
  @Override
  public boolean containsKey(String key)
  {
    // Reports only real entries, so it is false for a key whose lookup returns the key itself.
    return bundle.containsKey(key);
  }
  
  public PropertyResourceBundle getBundle()
  {
    return bundle;
  }
}
