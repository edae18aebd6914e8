/*
 * Unchecked wrapper for data-access failures in data binding.
 */
package com.renretec.web.databinding.access;

/**
 * Unchecked failure to read or introspect the data behind a view (bean info, fetched data).
 */
public class AccessException extends RuntimeException
{
   public AccessException(String message)
   {
      super(message);
   }

   public AccessException(Throwable cause)
   {
      // Copies the cause's message as its own; a null cause gives a null message.
      super(cause != null ? cause.getMessage() : null, cause);
   }

   public AccessException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
