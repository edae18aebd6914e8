/*
 * Hamcrest matcher that accepts any Iterable that yields no elements. Two factory names return
 * new, equivalent instances.
 */
package com.renretec.aggregate.common.tests.hamcrest;

import org.hamcrest.Description;
import org.hamcrest.Factory;
import org.hamcrest.TypeSafeMatcher;

public class IsEmptyCollection extends TypeSafeMatcher<Iterable>
{

  @Override
  public boolean matchesSafely(Iterable aCollection)
  {
    // A fresh iterator is asked for a first element, so a single check decides and nothing is
    // consumed.
    return ! aCollection.iterator().hasNext();
  }

  @Override
  public void describeTo(Description aDescription)
  {
    
  }
  
      
  @Factory
  public static IsEmptyCollection isEmpty()
  {
    return new IsEmptyCollection();
  }
  @Factory
  public static IsEmptyCollection empty()
  {
    return new IsEmptyCollection();
  }

  
}
