/*
 * Extends PropertyInfo so that a property's value, change flag, end of editing and status comment
 * or icon are read from and written to the web editor that a PropertiesUIProducer keeps for the
 * property. Every producer call is keyed by getVariableDefinition().getName(). previousValue
 * starts as the table passed to the constructor and serves as both fallback and template when
 * getDataTable converts the editor's current value.
 */
package com.renretec.linkserver.web.properties;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.property.PropertiesManager;
import com.renretec.aggregate.common.property.PropertyInfo;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

public class WebPropertyInfo extends PropertyInfo
{
  private PropertiesUIProducer producer;
  
  private boolean groupped;
  
  private DataTable previousValue;
  
  public WebPropertyInfo(PropertiesUIProducer producer, VariableDefinition def, DataTable dataTable) 
  {
    super(def, dataTable);
    this.producer = producer;
    // Starting from the constructor's table gives getDataTable a fallback and a one-cell template
    // before any setPreviousValue call.
    previousValue = dataTable;
  }
  
  public boolean isGroupped()
  {
    return groupped;
  }
  
  public void setGroupped(boolean groupped)
  {
    this.groupped = groupped;
  }
  
  public DataTable getPreviousValue()
  {
    return previousValue;
  }
  
  public void setPreviousValue(DataTable previousValue)
  {
    this.previousValue = previousValue;
  }

  public boolean stopEditing()
  {
    return producer.stopEditing(getVariableDefinition().getName());
  }
  
  public void setDataChanged(boolean dataChanged)
  {
    // Writes the flag to the editor, while isDataChanged reads it through the producer's
    // isVariableChanged.
    producer.getEditor(getVariableDefinition().getName()).setDataChanged(dataChanged);
  }

  public boolean isDataChanged()
  {
    return producer.isVariableChanged(getVariableDefinition().getName());
  }
  
  public void fetchEditor(PropertiesManager propertiesManager)
  {
  }

  
  /**
   * A null editor value yields previousValue and a DataTable is returned as is; any other value
   * fits only a one-cell previousValue, e.g. a value 5 goes into cell 0 of the current record of a
   * clone, so previousValue itself is left unmodified.
   */
  public DataTable getDataTable()
  {
    String property = getVariableDefinition().getName();
    Object value = producer.getCurrentVariableValue(property);
    
    if (value == null)
    {
      return previousValue;
    }
    
    if (value instanceof DataTable)
    {
      return (DataTable) value;
    }
    
    if (previousValue.isOneCellTable()) 
    {
      DataTable dt = previousValue.clone();
      dt.rec().setValue(0, value);
      
      return dt;
    }
    
    // Reached when the value is neither null nor a DataTable and previousValue has more than one
    // cell.
    throw new IllegalStateException("Property '" + property + "' value has wrong type: " + value.getClass().getName() + " instead of DataTable.");
  }
  
  public void setStatusComment(String statusComment)
  {
    super.setStatusComment(statusComment); 
    WebDataTableEditor editor = producer.getEditor(getVariableDefinition().getName());
    // Row 0 is the only row looked up; when it has no cell editor for this name, only the
    // editor-level entry below is updated.
    CellEditor cell = editor.getCellEditor(0, getVariableDefinition().getName());
    
    if (cell != null)
    {
      cell.setStatusComment(statusComment);
    }
    
    editor.addStatusComment(getVariableDefinition().getName(), statusComment);
  }
  
  /**
   * Same two-target update as setStatusComment, using the icon path resolved from iconId (none for null).
   */
  protected void changeStatusIcon(String iconId)
  {
    String icon = iconId != null ? ResourceManager.getIconPath(iconId) : null;
    WebDataTableEditor editor = producer.getEditor(getVariableDefinition().getName());
    CellEditor cell = editor.getCellEditor(0, getVariableDefinition().getName());
    
    if (cell != null)
    {
      cell.setStatusLabel(icon);
    }
    
    editor.addStatusLabel(getVariableDefinition().getName(), icon);
  }
  
}
