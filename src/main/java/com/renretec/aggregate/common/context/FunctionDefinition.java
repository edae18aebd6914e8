/*
 * Describes one function of a context: its input and output table formats, call permissions, an
 * optional pluggable implementation and whether calls may run in parallel. Equality adds the two
 * formats to the inherited comparison. The hash stays the inherited one, which leaves the formats
 * out.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Util;

/**
 * A function of a context: the formats of its input and output, who may call it and what runs it.
 * A function that is not concurrent runs one call at a time.
 */
public class FunctionDefinition extends AbstractEntityDefinition
{
  private TableFormat inputFormat;
  private TableFormat outputFormat;
  
  private Permissions permissions;
  /**
   * Null unless set; this class never calls it itself.
   */
  private FunctionImplementation implementation;
  /**
   * False by default, so calls run one at a time unless this is set.
   */
  private boolean concurrent;
  
  public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat)
  {
    setName(name);
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
  }
  
  public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description)
  {
    this(name, inputFormat, outputFormat);
    setDescription(description);
  }
  
  public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description, String group)
  {
    this(name, inputFormat, outputFormat, description);
    setGroup(group);
  }
  
  public TableFormat getInputFormat()
  {
    return inputFormat;
  }
  
  public void setInputFormat(TableFormat inputFormat)
  {
    this.inputFormat = inputFormat;
  }
  
  public TableFormat getOutputFormat()
  {
    return outputFormat;
  }
  
  public void setOutputFormat(TableFormat outputFormat)
  {
    this.outputFormat = outputFormat;
  }
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }
  
  public FunctionImplementation getImplementation()
  {
    return implementation;
  }
  
  public void setImplementation(FunctionImplementation implementation)
  {
    this.implementation = implementation;
  }
  
  public boolean isConcurrent()
  {
    return concurrent;
  }
  
  public void setConcurrent(boolean concurrent)
  {
    this.concurrent = concurrent;
  }
  
  /**
   * Equal when the name and both formats are equal, so that a definition built anew can be told
   * from the one a context already has.
   */
  @Override
  public boolean equals(Object obj)
  {
    // The casts run only after super.equals returns true, because && stops at the first false.
    return super.equals(obj) && Util.equals(inputFormat, ((FunctionDefinition) obj).inputFormat) && Util.equals(outputFormat, ((FunctionDefinition) obj).outputFormat);
  }
  
  @Override
  public int hashCode()
  {
    // Leaving the formats out keeps equal objects with equal hashes: two definitions equal here
    // are also equal to super, whose hash this is.
    return super.hashCode();
  }
  
  @Override
  public FunctionDefinition clone()
  {
    // Copies no field beyond what the inherited clone does.
    return (FunctionDefinition) super.clone();
  }
}
