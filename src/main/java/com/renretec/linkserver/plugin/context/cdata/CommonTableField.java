/*
 * Bean for one field definition of a common table, bound to DataTableBuilding.FIELDS_FORMAT by
 * every constructor, with a property for each field of that format. Besides the name, type code
 * and description it carries a default value, display and key flags, a list of
 * CommonTableFieldSelectionValue choices and editor settings. The selection value list is the only
 * property that does more than get and set: it is created on first read.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableBuilding;

import java.util.LinkedList;
import java.util.List;

/**
 * Bean for one record of a common table's "fields" variable, whose format is
 * DataTableBuilding.FIELDS_FORMAT; the property names match its fields.
 */
public class CommonTableField extends AggreGateBean
{
  private String name;
  /**
   * One char type code, the char value 0 until set; nothing here checks it.
   */
  private char type;
  private String description;
  private String defaultValue;
  private boolean nullable;
  private boolean readonly;
  private boolean hidden;
  private boolean key;
  /**
   * Null until first read or set; getSelvals replaces null with an empty LinkedList.
   */
  private List<CommonTableFieldSelectionValue> selvals;
  private boolean extselvals;
  private String help;
  private String group;
  private String editor;
  private String editorOptions;
  
  public CommonTableField()
  {
    super(DataTableBuilding.FIELDS_FORMAT);
  }
  
  public CommonTableField(DataRecord data)
  {
    super(DataTableBuilding.FIELDS_FORMAT, data);
  }
  
  public CommonTableField(String name, char type, String description)
  {
    // Chains to this() so the format is set first; every other string stays null, every flag false
    // and selvals unset.
    this();
    this.name = name;
    this.type = type;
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
  
  public char getType()
  {
    return type;
  }
  
  public void setType(char type)
  {
    this.type = type;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getDefaultValue()
  {
    return defaultValue;
  }
  
  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }
  
  public boolean isNullable()
  {
    return nullable;
  }
  
  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }
  
  public boolean isReadonly()
  {
    return readonly;
  }
  
  public void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }
  
  public boolean isKey()
  {
    return key;
  }
  
  public void setKey(boolean key)
  {
    this.key = key;
  }
  
  public List<CommonTableFieldSelectionValue> getSelvals()
  {
    // Creating the list on first read lets callers add to the returned list directly and keep the
    // additions in the bean; after setSelvals(null) the next read starts a fresh empty list.
    if (selvals == null)
    {
      selvals = new LinkedList<CommonTableFieldSelectionValue>();
    }
    return selvals;
  }
  
  public void setSelvals(List<CommonTableFieldSelectionValue> selvals)
  {
    // Stores the caller's list itself, so later changes to that list show through the bean.
    this.selvals = selvals;
  }
  
  public boolean isExtselvals()
  {
    return extselvals;
  }
  
  public void setExtselvals(boolean extselvals)
  {
    this.extselvals = extselvals;
  }
  
  public String getHelp()
  {
    return help;
  }
  
  public void setHelp(String help)
  {
    this.help = help;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  public void setGroup(String group)
  {
    this.group = group;
  }
  
  public String getEditor()
  {
    return editor;
  }
  
  public void setEditor(String editor)
  {
    this.editor = editor;
  }
  
  public String getEditorOptions()
  {
    return editorOptions;
  }
  
  public void setEditorOptions(String editorOptions)
  {
    this.editorOptions = editorOptions;
  }
}
