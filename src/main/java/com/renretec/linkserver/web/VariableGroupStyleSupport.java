/*
 * Builds the context menu for a cell in a variable-group table editor. When a cell is being edited
 * and neither the editor nor the field is read-only, the menu offers removing the value, resetting
 * to the original value, resetting to the default and resetting the whole table. It always adds a
 * view of the variable's format, then a separator and the context actions from
 * VariableRecordStyleSupport. Every action is immediate and uses its title as its description.
 * Colors, icons and the cell context are left at their defaults by returning null.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.linkserver.web.properties.WebPropertyInfo;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.TableEntryStyleSupport;
import com.renretec.web.model.Action;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import java.awt.Color;
import java.util.List;

public class VariableGroupStyleSupport implements TableEntryStyleSupport
{
  private final SessionContext sessionContext;
  /**
   * The context whose variables the table shows. Its remote path goes into the action parameters.
   */
  private final Context ownerContext;
  /**
   * Supplies each variable's property info and its format.
   */
  private final PropertiesUIProducer producer;
  
  public VariableGroupStyleSupport(SessionContext sessionContext, Context ownerContext, PropertiesUIProducer producer)
  {
    this.sessionContext = sessionContext;
    this.ownerContext = ownerContext;
    this.producer = producer;
  }
  
  @Override
  public ActionMenu createContextMenu(final CellEditor cellEditor, boolean editCell)
  {
    // In this table each field is one variable, so the field name is the variable name.
    final String variable = cellEditor.getFieldFormat().getName();
    
    // Parameters for the context actions: the owner's remote path and the variable name, in the
    // entity-action execution format.
    DataTable parameters = new DataTable(EntityRelatedActions.EXECUTION_FORMAT, new Object[]
    { ownerContext.getRemotePath(), variable });
    final WebDataTableEditor dte = cellEditor.getEditor();
    // Captured once, when the menu is built, and used only by the enabled check of the
    // reset-to-default action.
    final Object defaultValue = cellEditor.getFieldFormat().getDefaultValue();
    // Looked up by variable name and used to decide whether reset-changes is enabled.
    final WebPropertyInfo propertyInfo = producer.getModel().getPropertyInfo(variable);
    ActionMenu actionMenu = new ActionMenu();
    if (editCell)
    {
      Action makeNull = new GenericToolbarAction()
      {
        
        @Override
        public void actionPerformed(WebActionEvent e)
        {
          // Writes null into this cell's record. The action is enabled only when the cell holds
          // data.
          dte.setValueAt(null, dte.getRecordIndex(cellEditor.getRecord()), cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
        }
        
        @Override
        public String getDescription()
        {
          return getTitle();
        }
        
        @Override
        public boolean isEnabled()
        {
          if (cellEditor.getData() != null)
            return true;
          return false;
        }
        
        @Override
        public String getTitle()
        {
          return Cres.get().getString("dteRemoveValue");
        }
        
        @Override
        public boolean isImmediate()
        {
          return true;
        }
      };
      
      Action resetAction = new GenericToolbarAction()
      {
        
        @Override
        public void actionPerformed(WebActionEvent e)
        {
          FieldFormat ff = cellEditor.getFieldFormat();
          int rIndex = dte.getRecordIndex(cellEditor.getRecord());
          // The original value is read from the unedited table at the same record index, so the
          // original must have a record at that index.
          Object value = dte.getEditorModel().getOriginal().getRecord(rIndex).getValue(ff.getName());
          dte.setValueAt(value, dte.getRecordIndex(cellEditor.getRecord()), cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
        }
        
        @Override
        public String getDescription()
        {
          return getTitle();
        }
        
        @Override
        public boolean isEnabled()
        {
          // Enabled when the variable's table as a whole differs from its previous value, not only
          // this cell.
          return !Util.equals(propertyInfo.getDataTable(), propertyInfo.getPreviousValue());
        }
        
        @Override
        public String getTitle()
        {
          return Cres.get().getString("dteResetChanges");
        }
        
        @Override
        public boolean isImmediate()
        {
          return true;
        }
      };
      
      Action resetDefaultAction = new GenericToolbarAction()
      {
        
        @Override
        public void actionPerformed(WebActionEvent e)
        {
          Object defaultValue = cellEditor.getFieldFormat().getDefaultValueCopy();
          dte.setValueAt(defaultValue, dte.getRecordIndex(cellEditor.getRecord()), cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
          // This is the only action that calls cellUpdated after writing the value.
          cellEditor.cellUpdated();
        }
        
        @Override
        public String getDescription()
        {
          return getTitle();
        }
        
        @Override
        public boolean isEnabled()
        {
          // Compares the current cell data with the default captured when the menu was built.
          return !Util.equals(cellEditor.getData(), defaultValue);
        }
        
        @Override
        public String getTitle()
        {
          return Cres.get().getString("dteResetToDefault");
        }
        
        @Override
        public boolean isImmediate()
        {
          return true;
        }
      };
      
      Action resetTable = new GenericToolbarAction()
      {
        
        @Override
        public void actionPerformed(WebActionEvent e)
        {
          // Restores the whole variable from the editor's original table. It is enabled only when
          // the model reports changed data.
          dte.resetVariableValue(dte.getEditorModel().getOriginal());
        }
        
        @Override
        public String getDescription()
        {
          return getTitle();
        }
        
        @Override
        public boolean isEnabled()
        {
          return dte.getEditorModel().isDataChanged();
        }
        
        @Override
        public String getTitle()
        {
          return Cres.get().getString("dteResetTable");
        }
        
        @Override
        public boolean isImmediate()
        {
          return true;
        }
      };
      
      // The editing actions appear only while a cell is edited and both the editor and the field
      // are writable. Remove-value also needs a nullable field.
      if (!cellEditor.isEditorReadonly() && !cellEditor.getFieldFormat().isReadonly())
      {
        if (cellEditor.getFieldFormat().isNullable())
          actionMenu.addAction(makeNull);
        
        actionMenu.addAction(resetAction);
        actionMenu.addAction(resetDefaultAction);
        actionMenu.addAction(resetTable);
      }
    }
    Action viewFormat = new GenericToolbarAction()
    {
      
      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // Shows the variable's format as a table in a dialog with OK and Cancel buttons.
        DataTable format = producer.getVariableFormat(variable);
        DataTableUIProducer datatableUI = new DataTableUIProducer(format, Cres.get().getString("format"), true, e.getSessionContext(), null, null);
        WebDataTableEditor dte = datatableUI.execute();
        
        Toolbar dialogButtons = new OkCancelButtons(e.getSessionContext())
        {
          @Override
          public boolean additionalOkCondition()
          {
            // OK has no extra condition, so it always closes the dialog.
            return true;
          }
        };
        
        Utilities.showDTEDialog(e.getSessionContext(), dte, dialogButtons, true);
      }
      
      @Override
      public String getDescription()
      {
        return getTitle();
      }
      
      @Override
      public String getTitle()
      {
        return Cres.get().getString("dteViewTableFormat");
      }
      
      @Override
      public boolean isImmediate()
      {
        return true;
      }
    };
    
    actionMenu.addAction(viewFormat);
    
    // Separates the built-in items from the context actions.
    actionMenu.addSeparator();
    // Actions built from the cell's editor, the owner context, the parameters table, the session
    // and the variable name.
    List<Action> actions = VariableRecordStyleSupport.getContextActionItems(cellEditor.getEditor(), ownerContext, parameters, sessionContext, variable);
    for (Action action : actions)
    {
      actionMenu.addAction(action);
    }
    return actionMenu;
  }
  
  @Override
  public Color getColor(CellEditor cellEditor)
  {
    // Null leaves the cell's color at the editor's default; getIcon and contextForCell do the same
    // for their values.
    return null;
  }
  
  public String contextForCell(CellEditor cellEditor)
  {
    return null;
  }
  
  @Override
  public String getIcon(CellEditor cellEditor)
  {
    return null;
  }
  
}
