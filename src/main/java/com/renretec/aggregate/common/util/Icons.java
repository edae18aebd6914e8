/*
 * Icon names kept as constants, so code refers to an icon by field instead of by literal text.
 */
package com.renretec.aggregate.common.util;

/**
 * Ids of icons that the common library itself shows; each names a PNG file of the same name
 * among the bundled images.
 */
public class Icons
{
  public static final String EMPTY = "empty_16x16";
  public static final String SERVER = "server_16x16";
}
