/*
 * Signals storage-layer failures as an AggreGateException, built from a message, a cause, or both.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.AggreGateException;

/**
 * A failure of the storage layer.
 */
public class DaoException extends AggreGateException
{
  public DaoException(String message)
  {
    super(message);
  }
  
  public DaoException(Throwable cause)
  {
    super(cause);
  }
  
  public DaoException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
