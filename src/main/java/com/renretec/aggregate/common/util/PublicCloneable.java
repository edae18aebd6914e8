/*
 * Lets clone() be called through this type, since Object.clone() is protected.
 */
package com.renretec.aggregate.common.util;

public interface PublicCloneable
{
  Object clone();
}
