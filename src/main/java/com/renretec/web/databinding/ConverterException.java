/*
 * Checked, so callers of a converter must handle a failed conversion; the message carries the text
 * shown to the user.
 */
package com.renretec.web.databinding;

/**
 * Thrown by a Converter when an object cannot be converted; the message is meant for the user.
 */
public class ConverterException extends Exception {
  
  public ConverterException(String message) {
    super(message);
  }
  
  public ConverterException(String message, Throwable cause) {
    super(message, cause);
  }
  
}
