/*
 * Derives a DES key from a password under PBEWithMD5AndDES, with a fixed salt and iteration count,
 * and wraps streams so that they are read decrypted. The constructor builds one cipher and
 * initialises it in decrypt mode. Every stream returned by decryptedStream() reads through that
 * same cipher object.
 */
package com.renretec.aggregate.common.util;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based DES (PBEWithMD5AndDES) decryption of streams.
 */
public class DesEncrypter
{
  private static final String ALGORITHM = "PBEWithMD5AndDES";
  private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
  private static final int ITERATIONS = 19;
  
  private final Cipher decryptor;
  
  public DesEncrypter(String password)
  {
    try
    {
      // The same salt and count go into both the key spec and the parameter spec, so only data
      // encrypted with this password, salt and count decrypts correctly.
      KeySpec keySpec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS);
      SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
      AlgorithmParameterSpec params = new PBEParameterSpec(SALT, ITERATIONS);
      
      // The cipher is requested under the key's own algorithm name.
      decryptor = Cipher.getInstance(key.getAlgorithm());
      decryptor.init(Cipher.DECRYPT_MODE, key, params);
    }
    catch (GeneralSecurityException ex)
    {
      // Any setup failure, such as the algorithm missing from the installed providers, becomes an
      // unchecked exception, so a constructed object always holds an initialised cipher.
      throw new IllegalStateException("Cannot set up " + ALGORITHM + ": " + ex.getMessage(), ex);
    }
  }
  
  public InputStream decryptedStream(InputStream encrypted)
  {
    // Bytes are decrypted as the returned stream is read, not up front.
    return new CipherInputStream(encrypted, decryptor);
  }
}
