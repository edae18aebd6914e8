/*
 * Describes one consumer as a bean over FORMAT, a table format of name, address and port built
 * once in the static block. The name gets name length and syntax validators, the port defaults to
 * DistributedContextPlugin.PROVIDER_CONNECTION_PORT and is checked by the port validator, and a
 * TableKeyFieldsValidator is added for the whole table.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * One remote consumer this server connects to as a provider: its name and the address and port it
 * listens on for providers.
 */
public class Consumer extends AggreGateBean
{
  /**
   * The field names are private, so only this class refers to them; they match the bean properties
   * below.
   */
  private static final String FIELD_NAME = "name";
  private static final String FIELD_ADDRESS = "address";
  private static final String FIELD_PORT = "port";
  
  /**
   * Built with the no-argument TableFormat constructor, unlike the TableFormat(1, 1) formats of
   * Cardholder and CommonTable.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // The address field gets no field validator of its own.
    FORMAT.addField("<" + FIELD_ADDRESS + "><S><D=" + Cres.get().getString("address") + ">");
    
    ff = FieldFormat.create("<" + FIELD_PORT + "><I><A=" + DistributedContextPlugin.PROVIDER_CONNECTION_PORT + "><D=" + Cres.get().getString("port") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  private String name;
  private String address;
  private int port;
  
  public Consumer()
  {
    super(FORMAT);
  }
  
  public Consumer(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getAddress()
  {
    return address;
  }
  
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public int getPort()
  {
    return port;
  }
  
  public void setPort(int port)
  {
    this.port = port;
  }
  
  @Override
  public String toString()
  {
    // Only the name is printed; address and port are left out.
    return "Consumer [name=" + name + "]";
  }
}
