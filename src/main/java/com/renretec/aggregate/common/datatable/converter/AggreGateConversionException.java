/*
 * Error type that the converters throw when a conversion fails, built either around a cause or
 * from a message.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.AggreGateException;

public class AggreGateConversionException extends AggreGateException
{
  public AggreGateConversionException(Throwable cause)
  {
    super(cause);
  }

  public AggreGateConversionException(String string)
  {
    super(string);
  }
  
  
}
