/*
 * Builds FORMAT, the table format for a common table's properties, and a bean carrying them: name,
 * description, minimum and maximum record counts and a per-record permissions flag. The static
 * block runs once at class load, adding each field with its localized description and validators:
 * name and description get length and syntax checks, and both counts must lie from 0 to
 * Integer.MAX_VALUE. Every constructor binds the bean to FORMAT, the convenience ones through
 * this().
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

/**
 * Bean describing a common table's properties; its fields map to FORMAT by name.
 */
public class CommonTable extends AggreGateBean
{
  /**
   * Field names of FORMAT; they match the bean properties below, which the name-based mapping
   * depends on.
   */
  static final String FORMAT_NAME = "name";
  static final String FORMAT_DESCRIPTION = "description";
  static final String FORMAT_MIN_RECORDS = "minRecords";
  static final String FORMAT_MAX_RECORDS = "maxRecords";
  static final String FORMAT_RECORD_PERMISSIONS = "recordPermissions";
  
  /**
   * A single record holding the table properties.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FORMAT_NAME + "><S><F=C><D=" + Lsres.get().getString("cdataTableName") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // The description gets its own length and syntax validators, separate from those for names.
    ff = FieldFormat.create("<" + FORMAT_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("cdataTableDescription") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);    
    FORMAT.addField(ff);
    
    // Minimum records defaults to 0; both limits accept 0 to Integer.MAX_VALUE.
    ff = FieldFormat.create("<" + FORMAT_MIN_RECORDS + "><I><F=E><A=0><D=" + Lsres.get().getString("cdataMinRecords") + ">");
    // A negative minimum fails here; nothing in this format compares the minimum with the maximum.
    ff.getValidators().add(new LimitsValidator(0, Integer.MAX_VALUE));
    FORMAT.addField(ff);
    
    // The default maximum is Integer.MAX_VALUE, shown as "Not limited".
    ff = FieldFormat.create("<" + FORMAT_MAX_RECORDS + "><I><F=E><A=" + Integer.MAX_VALUE + 
        "><D=" + Lsres.get().getString("cdataMaxRecords") + "><S=<Not limited=" + Integer.MAX_VALUE + ">>");
    // The same range as the minimum, so a maximum of 0 passes validation, as does the default
    // Integer.MAX_VALUE.
    ff.getValidators().add(new LimitsValidator(0, Integer.MAX_VALUE));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FORMAT_RECORD_PERMISSIONS + "><B><D=" + Lsres.get().getString("cdataPerRecordPerms") + ">");    
    FORMAT.addField(ff);
  } 

  private String name;
  private String description;
  private int minRecords;
  private int maxRecords;
  private boolean recordPermissions;
  
  public CommonTable()
  {
    super(FORMAT);
  }
  
  public CommonTable(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public CommonTable(String name, String description)
  {
    // Chains to this() first so the bean is bound to FORMAT, then sets the two strings;
    // recordPermissions stays false.
    this();
    this.name = name;
    this.description = description;
  }
  
  /**
   * Without this constructor both limits stay 0, not the format defaults.
   */
  public CommonTable(String name, String description, int minRecords, int maxRecords)
  {
    // The limits are stored as given; the LimitsValidator ranges are not applied here.
    this(name, description);
    this.minRecords = minRecords;
    this.maxRecords = maxRecords;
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

  public int getMinRecords()
  {
    return minRecords;
  }

  public void setMinRecords(int minRecords)
  {
    this.minRecords = minRecords;
  }
  
  public int getMaxRecords()
  {
    return maxRecords;
  }

  public void setMaxRecords(int maxRecords)
  {
    this.maxRecords = maxRecords;
  }

  public boolean isRecordPermissions()
  {
    return recordPermissions;
  }

  public void setRecordPermissions(boolean recordPermissions)
  {
    this.recordPermissions = recordPermissions;
  }
  
}
