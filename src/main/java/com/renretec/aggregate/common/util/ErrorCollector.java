/*
 * Collects throwables, which several threads may add, in the order they were added, behind a
 * synchronized list; getErrors() hands out a copy.
 */
package com.renretec.aggregate.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gathers the errors of a run that goes on after an error (e.g. the steps of an action), to be
 * reported at its end.
 */
public class ErrorCollector
{
  private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
  
  public void addError(Throwable error)
  {
    errors.add(error);
  }
  
  public List<Throwable> getErrors()
  {
    // Copying iterates the list, and a synchronized list does not lock iteration by itself.
    // Holding its lock keeps concurrent addError() calls from breaking the copy, and errors added
    // later do not show up in it.
    synchronized (errors)
    {
      return new ArrayList<Throwable>(errors);
    }
  }
  
  public boolean hasErrors()
  {
    return !errors.isEmpty();
  }
}
