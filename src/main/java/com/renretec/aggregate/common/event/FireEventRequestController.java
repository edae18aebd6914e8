/*
 * Carries one flag beside whatever DefaultRequestController holds.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.DefaultRequestController;

/**
 * Request options of firing an event: whether storage errors are only logged or fail the firing.
 */
public class FireEventRequestController extends DefaultRequestController
{
  /**
   * False after the no-arg constructor, so storage errors fail the firing unless it is set.
   */
  private boolean ignoreStorageErrors;
  
  public FireEventRequestController()
  {
  }
  
  public FireEventRequestController(boolean ignoreStorageErrors)
  {
    this.ignoreStorageErrors = ignoreStorageErrors;
  }
  
  public boolean isIgnoreStorageErrors()
  {
    return ignoreStorageErrors;
  }
  
  public void setIgnoreStorageErrors(boolean ignoreStorageErrors)
  {
    this.ignoreStorageErrors = ignoreStorageErrors;
  }
}
