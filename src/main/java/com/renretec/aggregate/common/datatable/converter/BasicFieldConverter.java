/*
 * Base for field converters that keeps the ConverterParameters given at construction; subclasses
 * read them through getParameters, which ArrayFieldConverter narrows by casting.
 */
package com.renretec.aggregate.common.datatable.converter;

public abstract class BasicFieldConverter implements AggreGateFieldConverter
{
  private final ConverterParameters parameters;


  public BasicFieldConverter(ConverterParameters aConvereterParameters)
  {
    parameters = aConvereterParameters;
  }
  
  protected ConverterParameters getParameters()
  {
    return parameters;
  }



}
