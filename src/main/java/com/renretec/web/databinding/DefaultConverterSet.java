/*
 * Maps ordered pairs of classes to converters; a lookup by source and target class returns null
 * when nothing is registered. Each registration stores one converter under both directions. The
 * constructor preloads Integer, Long and Float to and from String, and each of those converters
 * shares one of the three number formats held here. A format setter wraps the new format in a
 * fresh converter and overwrites both map entries, so converters already handed out keep the old
 * format.
 */
package com.renretec.web.databinding;

import com.renretec.web.resource.ResourceManager;
import com.renretec.web.resource.StringResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;

public class DefaultConverterSet implements ConverterSet {
  
  private StringResources                      resources;
  
  /**
   * Keyed by ClassPair value equality, so a fresh pair built for a lookup finds the entry stored
   * under an equal pair.
   */
  private LinkedHashMap<ClassPair, Converter>  converters  = new LinkedHashMap<ClassPair, Converter>();
  
  private NumberFormat                         integerFormat;
  private NumberFormat                         longFormat;
  private NumberFormat                         floatFormat;
  
  /**
   * Takes converter error messages from the default resource manager.
   */
  public DefaultConverterSet() {
    
    this(ResourceManager.getDefaultResourceManager());
    
  }
  
  public DefaultConverterSet(StringResources resources) {
    
    integerFormat = new DecimalFormat();
    longFormat = new DecimalFormat();
    floatFormat = new DecimalFormat();
    
    if (resources == null)
      throw new NullPointerException();
    
    this.resources = resources;
    
    Converter c;
    
    c = new IntegerToStringConverter(resources, integerFormat);
    registerConverter(c, Integer.class, String.class);
    
    c = new LongToStringConverter(resources, longFormat);
    registerConverter(c, Long.class, String.class);
    
    c = new FloatToStringConverter(resources, floatFormat);
    registerConverter(c, Float.class, String.class);
    
  }
  
  /**
   * Registering Integer/String also stores String/Integer, so getConverterFor returns the same
   * converter for either argument order; that converter picks the direction from the runtime type
   * it receives.
   */
  private Converter registerConverter(Converter c, Class source, Class target) {
    converters.put(new ClassPair(source, target), c);
    converters.put(new ClassPair(target, source), c);
    
    return c;
  }
  
  public Converter getConverterFor(Class source, Class target) {
    return converters.get(new ClassPair(source, target));
  }
  
  class ClassPair {
    
    private Class source;
    private Class target;
    
    public ClassPair(Class source, Class target) {
      if (source == null)
        throw new NullPointerException();
      
      if (target == null)
        throw new NullPointerException();
      
      this.source = source;
      this.target = target;
    }
    
    public Class getSource() {
      return source;
    }
    
    public Class getTarget() {
      return target;
    }
    
    public boolean equals(Object obj) {
      
      if (!(obj instanceof ClassPair))
        return false;
      
      ClassPair p = (ClassPair) obj;
      
      if (source.equals(p.source) && target.equals(p.target))
        return true;
      else
        return false;
      
    }
    
    /**
     * Depends only on the two classes, so equal pairs always give equal hashes, as equals
     * requires.
     */
    public int hashCode() {
      return source.hashCode() << 10 + target.hashCode();
    }
  }
  
  public NumberFormat getFloatFormat() {
    return floatFormat;
  }
  
  /**
   * Returns the same object the registered converter formats and parses with, so changing its
   * settings changes conversion results.
   */
  public NumberFormat getIntegerFormat() {
    return integerFormat;
  }
  
  public NumberFormat getLongFormat() {
    return longFormat;
  }
  
  /**
   * A null format throws before the map or the field is touched.
   */
  public void setFloatFormat(NumberFormat floatFormat) {
    if (floatFormat == null)
      throw new NullPointerException();
    
    Converter c = new FloatToStringConverter(resources, floatFormat);
    
    registerConverter(c, Float.class, String.class);
    
    this.floatFormat = floatFormat;
  }
  
  public void setIntegerFormat(NumberFormat integerFormat) {
    
    if (integerFormat == null)
      throw new NullPointerException();
    
    Converter c = new IntegerToStringConverter(resources, integerFormat);
    
    registerConverter(c, Integer.class, String.class);
    
    this.integerFormat = integerFormat;
  }
  
  public void setLongFormat(NumberFormat longFormat) {
    
    if (longFormat == null)
      throw new NullPointerException();
    
    Converter c = new LongToStringConverter(resources, longFormat);
    
    registerConverter(c, Long.class, String.class);
    
    this.longFormat = longFormat;
  }
  
}
