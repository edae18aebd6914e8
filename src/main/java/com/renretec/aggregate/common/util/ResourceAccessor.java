/*
 * Derives a bundle name from a class by its binary name, so a nested class's name carries a '$'
 * (Outer$Inner).
 */
package com.renretec.aggregate.common.util;

/**
 * Names of resource bundles, as stored with widgets and reports that take their texts from one.
 */
public class ResourceAccessor
{
  /**
   * The base name of the bundle of a bundle class (e.g. an Lres): the class's full name, as its
   * properties file lies beside it.
   */
  public static String getBundleName(Class bundleClass)
  {
    return bundleClass.getName();
  }
}
