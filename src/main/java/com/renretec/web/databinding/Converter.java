package com.renretec.web.databinding;

/**
 * Converts data objects.
 * 
 */
public interface Converter {
  
  /**
   * Converts object passed and returns the converted object.
   * 
   * @param obj
   *        the object to convert.
   * @throws ConverterException
   *         if conversion fails.
   */
  public Object convert(Object obj) throws ConverterException;
  
}
