/*
 * Remembers the last string passed in and reports false when it repeats consecutively or is null.
 */
package com.renretec.web.model;

public class OneOccurrence {
  
  private String lastValue = null;
  
  public OneOccurrence() {
    
  }
  
  public boolean isNotEqualLast(String value) {
    if (lastValue != null && lastValue.equals(value)) {
      return false;
    }
    lastValue = value;
    return value != null;
  }
}
