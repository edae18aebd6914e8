/*
 * Models one reader of an access point: an internal name, a display description and an enabled
 * flag. The same FORMAT types the readers tables of access table entries and the input and output
 * tables of GetReadersFunction.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

public class Reader extends AggreGateBean
{

  public static String FIELD_NAME = "name";
  public static String FIELD_DESCRIPTION = "desc";
  public static String FIELD_ENABLED = "enabled";

  public static TableFormat FORMAT = new TableFormat();

  static
  {
    FORMAT.addField("<" + FIELD_NAME + "><S><F=HRK>");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Lres.get().getString("reader") + ">");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    String aggregate = "aggregate({}, '{env/previous} + {" + FIELD_ENABLED + "}', 0)";
    String list = "print({}, '{" + FIELD_ENABLED + "} ? {" + FIELD_DESCRIPTION + "} : null' , ',')";
    // Unlike the month and day formats, the number of readers is not fixed, so the enabled total
    // is compared with {#records}. For example, with two of three readers enabled the table is
    // named by their two descriptions, and with all readers enabled it gets the allReaders text.
    FORMAT.setNamingExpression(aggregate + " != {#" + "records" + "} ? " + list + " : '" + Lres.get().getString("allReaders") + "'");
  }

  private String name;
  private String description;
  private boolean enabled;

  public Reader()
  {
    super(FORMAT);
  }

  public Reader(DataRecord data)
  {
    super(data);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String id)
  {
    this.name = id;
  }

  /**
   * The accessor names follow the format field desc, not the Java field name description.
   */
  public String getDesc()
  {
    return description;
  }

  public void setDesc(String reader)
  {
    this.description = reader;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

}
