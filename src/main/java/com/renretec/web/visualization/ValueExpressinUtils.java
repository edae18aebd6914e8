package com.renretec.web.visualization;

import com.renretec.aggregate.common.context.ContextUtils;

/**
 * Set of utility methods handling value expressions.
 */
public abstract class ValueExpressinUtils {

  /**
   * Parses the value expression and returns property name.
   * @param propertyRef String predentially representing a valid value expression.
   * @return String containing property name part of the given value expression.
   */
  public static String getPropertyName(String propertyRef) {
    // Returns the part before '[', e.g. "items[3]" gives "items"; an unindexed name is returned
    // whole.
    if (!isValidProperty(propertyRef)) {
      throw new IllegalArgumentException(propertyRef);
    }
    int i = propertyRef.indexOf('[');
    return propertyRef.substring(0, i > 0 ? i : propertyRef.length());
  }
    
  /**
   * Parses the value expression and returns index parameter as an instance of the Integer class.
   * @param propertyRef String predentially representing a valid value expression.
   * @return Integer instance of the index number given inside value expression or <b>null</b> if no index given.
   */
  public static Integer getPropertyIndex(String propertyRef) {
    if (!isValidProperty(propertyRef)) {
      throw new IllegalArgumentException(propertyRef);
    }
    if (propertyRef.indexOf('[') < 0) {
      return null;
    }
    // For "items[3]" this takes "[3]" and strips the brackets to parse 3.
    String indexedPart = propertyRef.substring(propertyRef.indexOf('['));
    indexedPart = indexedPart.substring(1, indexedPart.length() - 1);
    return Integer.parseInt(indexedPart);
  }
  
  /**
   * Verifies if the given string representation of the value expression is valid. The property name part is checked by {@link ContextUtils#isValidIdentifier}.
   * @param s String predentially representing a valid value expression.
   * @return Boolean indicating if the given string is a valid value expression.
   */
  public static boolean isValidProperty(String s) {
    // Only a '[' past the first character is treated as an index; a leading '[' leaves the whole
    // string to the identifier check.
    if (s.indexOf('[') > 0) {
      String indexedPart = s.substring(s.indexOf('['));
      s = s.substring(0, s.indexOf('['));
      if (!indexedPart.endsWith("]")) {
        return false;
      }
      // The bracket content must parse as an int, so "a[x]" and "a[]" are rejected.
      indexedPart = indexedPart.substring(1, indexedPart.length() - 1);
      try {
        Integer.parseInt(indexedPart);
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    return ContextUtils.isValidIdentifier(s);
  }
}
