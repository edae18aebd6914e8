/*
 * Names the keystore file and the password used to open it.
 */
package com.renretec.linkserver.util;

public class KeystoreConstants
{
  public static final String KEYSTORE_FILENAME = ".keystore";
  public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
}
