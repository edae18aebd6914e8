/*
 * Declares one callback that maps a reference string to another string.
 */
package com.renretec.linkserver.util;

public interface NetAdminReferenceResolver
{
  public String resolve(String reference);
}
