/*
 * Describes one tracker variable as a bean whose table format has the fields name, description and
 * variableFormat, the same names as its properties. The static block fills FORMAT once at class
 * load. The two-argument constructor sets only name and description, and the record constructor
 * passes the record to the bean base together with FORMAT.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;

/**
 * A device variable of a tracker type: its name, description and value format, the format kept as
 * a table (DataTableBuilding.TABLE_FORMAT). By default the value is the table the parsing rules
 * yield: one string field "element" per record.
 */
public class TrackerVariable extends AggreGateBean
{
  public static final String VF_NAME = "name";
  public static final String VF_DESCRIPTION = "description";
  public static final String VF_VARIABLE_FORMAT = "variableFormat";
  
  public static final String FIELD_ELEMENT = "element";
  
  /**
   * Zero to any number of records, each with one string field that may be null (F=N).
   */
  public static final TableFormat DEFAULT_VARIABLE_FORMAT = new TableFormat(0, Integer.MAX_VALUE, "<" + FIELD_ELEMENT + "><S><F=N>");
  
  /**
   * Filled by the static block below, which runs before any bean can be built with it.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // F=K makes name the key field, which the validator added below checks across records.
    FORMAT.addField("<" + VF_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<" + VF_DESCRIPTION + "><S><D=" + Cres.get().getString("description") + ">");
    // The format field holds a format as a table, defaulting to DEFAULT_VARIABLE_FORMAT converted
    // by formatToTable. Static fields initialize in text order, so that constant is already set
    // here.
    FORMAT.addField(FieldFormat.create(VF_VARIABLE_FORMAT, FieldFormat.DATATABLE_FIELD, Cres.get().getString("format"), DataTableBuilding.formatToTable(DEFAULT_VARIABLE_FORMAT)));
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }
  
  private String name;
  private String description;
  private DataTable variableFormat;
  
  public TrackerVariable()
  {
    super(FORMAT);
  }
  
  public TrackerVariable(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public TrackerVariable(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public DataTable getVariableFormat()
  {
    return variableFormat;
  }
  
  public void setVariableFormat(DataTable variableFormat)
  {
    this.variableFormat = variableFormat;
  }
}
