/*
 * Converts both ways between Float and String with a shared NumberFormat: a Float becomes its
 * formatted text, and a String is parsed and narrowed to Float. A parse failure becomes a
 * ConverterException carrying a localized message with the input as its argument.
 */
package com.renretec.web.databinding;

import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.StringResources;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class FloatToStringConverter implements Converter {
  
  private NumberFormat format;
  private String       errorMessage;
  
  public FloatToStringConverter(StringResources resources, NumberFormat format) {
    if (resources == null)
      throw new NullPointerException();
    
    if (format == null)
      throw new NullPointerException();
    
    this.format = format;
    // Looked up once here; if the result is null, the default resource manager is asked again when
    // an error occurs.
    this.errorMessage = resources.getResourceString("webDesktop_Converter_float");
  }
  
  public Object convert(Object obj) throws ConverterException {
    
    if (obj instanceof Float)
      return format.format(((Float) obj));
    
    if (obj instanceof String) {
      try {
        Number n = format.parse((String) obj);
        // The parsed Number may be a Long or a Double; floatValue narrows either to float
        // precision.
        return Float.valueOf(n.floatValue());
        
      } catch (ParseException ex) {
        String msg = errorMessage;
        if (msg == null)
          msg = ResourceManager.getDefaultResourceManager().getResourceString("webDesktop_Converter_float");
        
        throw new ConverterException(MessageFormat.format(msg, new Object[] { obj }), ex);
      }
    }
    
    // Null also ends here, since it fails both instanceof tests.
    throw new IllegalArgumentException("Object should be Float or String: " + obj);
  }
}
