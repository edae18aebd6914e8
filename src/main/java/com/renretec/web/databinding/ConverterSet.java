package com.renretec.web.databinding;

/**
 * Represents set of converters.
 * 
 */
public interface ConverterSet {
  
  /**
   * Returns the <code>Converter</code> used to convert objects between
   * classes. If there are no such converter in the converter set
   * <code>null</code> is returned.
   * 
   * @param class1
   *        the first class to convert between.
   * @param class2
   *        the second class to convert between.
   * @return the converter or <code>null</code> if there is no such converter.
   */
  public Converter getConverterFor(Class class1, Class class2);
  
}
