/*
 * Converts both ways between Integer and String with a shared NumberFormat: an Integer becomes its
 * formatted text, and a String is parsed and narrowed to an int. A parse failure becomes a
 * ConverterException whose localized message includes the input.
 */
package com.renretec.web.databinding;

import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.StringResources;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class IntegerToStringConverter implements Converter {
  
  private NumberFormat format;
  private String       errorMessage;
  
  public IntegerToStringConverter(StringResources resources, NumberFormat format) {
    if (resources == null)
      throw new NullPointerException();
    
    if (format == null)
      throw new NullPointerException();
    
    this.format = format;
    this.errorMessage = resources.getResourceString("webDesktop_Converter_integer");
  }
  
  public Object convert(Object obj) throws ConverterException {
    
    if (obj instanceof Integer)
      return format.format(((Integer) obj));
    
    if (obj instanceof String) {
      try {
        Number n = format.parse((String) obj);
        // intValue narrows whatever Number the format returns, so a fractional string such as
        // "2.5" gives 2.
        return n.intValue();
        
      } catch (ParseException ex) {
        // Falls back to the default resource manager when no message was found at construction;
        // MessageFormat puts the input text into the message's first placeholder.
        String msg = errorMessage;
        if (msg == null)
          msg = ResourceManager.getDefaultResourceManager().getResourceString("webDesktop_Converter_integer");
        
        throw new ConverterException(MessageFormat.format(msg, new Object[] { obj }), ex);
      }
    }
    
    throw new IllegalArgumentException("Object should be Integer or String: " + obj);
  }
}
