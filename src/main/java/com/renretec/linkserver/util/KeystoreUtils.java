/*
 * Holds constants naming the keystore file and the password used with it.
 */
package com.renretec.linkserver.util;

public class KeystoreUtils 
{
  public static final String KEYSTORE_FILENAME = ".keystore";
  public static final String KEYSTORE_PASSWORD = "<keystore-password>";
}
