/*
 * Converts both ways between Long and String with a shared NumberFormat. A String must parse to a
 * whole number, which is returned as a Long. Unparseable or fractional text becomes a
 * ConverterException whose localized message includes the input.
 */
package com.renretec.web.databinding;

import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.StringResources;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class LongToStringConverter implements Converter {
  
  private NumberFormat format;
  private String       errorMessage;
  
  public LongToStringConverter(StringResources resources, NumberFormat format) {
    if (resources == null)
      throw new NullPointerException();
    
    if (format == null)
      throw new NullPointerException();
    
    this.format = format;
    this.errorMessage = resources.getResourceString("webDesktop_Converter_long");
  }
  
  public Object convert(Object obj) throws ConverterException {
    
    if (obj instanceof Long)
      return format.format(((Long) obj));
    
    if (obj instanceof String) {
      try {
        // Parsing reads from the start of the text and may stop early, so characters after a
        // leading number are ignored; text with no leading number throws ParseException.
        Number n = format.parse((String) obj);
        // A fractional or out-of-range string such as "2.5" parses to a Double, not a Long,
        // and is rejected like any other unparseable input; "-0" parses to -0.0 and gives 0.
        if (!(n instanceof Long) && n.doubleValue() != 0)
          throw new ParseException((String) obj, 0);
        // Here n is either a Long or a zero Double, so longValue is exact.
        return n.longValue();
        
      } catch (ParseException ex) {
        String msg = errorMessage;
        if (msg == null)
          msg = ResourceManager.getDefaultResourceManager().getResourceString("webDesktop_Converter_long");
        
        throw new ConverterException(MessageFormat.format(msg, new Object[] { obj }), ex);
      }
    }
    
    // Null also ends here.
    throw new IllegalArgumentException("Object should be Long or String: " + obj);
  }
}
