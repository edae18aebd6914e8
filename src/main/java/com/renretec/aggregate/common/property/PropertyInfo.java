/*
 * Holds one editable property: its variable definition, its current table value, the group it is
 * shown in, and a status with a comment. The group starts as the definition's group and may be
 * overridden later. Setting a status also passes it to the subclass through changeStatusIcon.
 * Change tracking, stopping edits and binding to an editor of type E are left to subclasses.
 */
package com.renretec.aggregate.common.property;

import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * One property (a variable of a context) in a properties editor: its definition, its value and its
 * status. Subclasses connect it to their editor of type E.
 */
public abstract class PropertyInfo<E extends PropertiesManager> implements EntityGroupMember
{
  private final VariableDefinition variableDefinition;
  private DataTable dataTable;
  private String group;
  private String status;
  private String statusComment;
  
  public PropertyInfo(VariableDefinition variableDefinition, DataTable dataTable)
  {
    this.variableDefinition = variableDefinition;
    this.dataTable = dataTable;
    // A null definition is accepted here and leaves the group null, but getName dereferences the
    // definition regardless.
    this.group = variableDefinition != null ? variableDefinition.getGroup() : null;
  }
  
  public VariableDefinition getVariableDefinition()
  {
    return variableDefinition;
  }
  
  @Override
  public String getName()
  {
    return variableDefinition.getName();
  }
  
  /**
   * The group the property is shown in, relative to the group the editor shows.
   */
  @Override
  public String getGroup()
  {
    return group;
  }
  
  public void setGroup(String group)
  {
    this.group = group;
  }
  
  public DataTable getDataTable()
  {
    return dataTable;
  }
  
  public void setDataTable(DataTable dataTable)
  {
    this.dataTable = dataTable;
  }
  
  public String getStatus()
  {
    return status;
  }
  
  /**
   * The status is the id of the icon that shows it, or null for none.
   */
  public void setStatus(String status)
  {
    this.status = status;
    // The icon follows every status change, including null, so the icon shown and getStatus stay
    // in step.
    changeStatusIcon(status);
  }
  
  public String getStatusComment()
  {
    return statusComment;
  }
  
  public void setStatusComment(String statusComment)
  {
    this.statusComment = statusComment;
  }
  
  protected abstract void changeStatusIcon(String iconId);
  
  public abstract boolean isDataChanged();
  
  public abstract void setDataChanged(boolean dataChanged);
  
  public abstract boolean stopEditing();
  
  public abstract void fetchEditor(E parent);
  
  @Override
  public String toString()
  {
    // With no definition this falls back to the Object form, so printing a property never
    // dereferences null.
    return variableDefinition != null ? variableDefinition.getName() : super.toString();
  }
}
