/*
 * Builds the right-click menu and the row background colour for cells of a table editor that shows
 * a variable. createContextMenu builds a menu of actions for the clicked cell and adds each one
 * only if the editor and field rules allow it. Each action captures the cell editor and the record
 * index found when the menu was built, and writes through dte.setValueAt. After the built-in
 * actions come delete and configure entries for the cell's own context in multi-context editors,
 * then the variable actions that getContextActionItems reads from the "utilities" context.
 * getColor colours rows from a per-record colour field, or stripes them when the editor is
 * read-only.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.client.DataTableEditorHelper;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.AddTableRowAction;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.TableEntryStyleSupport;
import com.renretec.web.model.Action;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

public class VariableRecordStyleSupport implements TableEntryStyleSupport
{

  /**
   * Together with ownerContext this must be non-null for any variable actions to be added to the
   * menu.
   */
  private final String varName;

  private final Context ownerContext;

  /**
   * Name of the record field whose colour value paints the row; when null, getColor falls back to
   * striping or no colour.
   */
  private String coloringField;

  private final WebDataTableEditor dte;

  /**
   * Maps a cell to the name of its context; it is read only for multi-context editors, and while
   * it is null the delete and configure entries are left out.
   */
  private DataTableUIProducer.CellToContextRelator cellToContextRelator;

  public VariableRecordStyleSupport(WebDataTableEditor dte, Context ownerContext, String varName)
  {
    // No colouring field and no relator, so rows are only striped when read-only and no context
    // delete or configure entries appear.
    this(dte, ownerContext, varName, null, null);
  }

  public VariableRecordStyleSupport(WebDataTableEditor dte, Context ownerContext, String varName, String coloringField,
      DataTableUIProducer.CellToContextRelator cellToContextRelator)
  {
    this.ownerContext = ownerContext;
    this.varName = varName;
    this.coloringField = coloringField;
    this.cellToContextRelator = cellToContextRelator;
    this.dte = dte;
  }

  public DataTableUIProducer.CellToContextRelator getCellToContextRelator()
  {
    return cellToContextRelator;
  }

  public void setCellToContextRelator(DataTableUIProducer.CellToContextRelator cellToContextRelator)
  {
    this.cellToContextRelator = cellToContextRelator;
  }

  @Override
  public ActionMenu createContextMenu(final CellEditor cellEditor, boolean editCell)
  {
    final FieldFormat ff = cellEditor.getFieldFormat();

    ActionMenu actionMenu = new ActionMenu();
    actionMenu.setAdjustShifts(true);
    // Found once when the menu is built; every action below writes to this index rather than
    // looking the row up again when clicked.
    final int recordIndex = dte.getRecordIndex(cellEditor.getRecord());
    Action makeNull = new GenericToolbarAction() {

      @Override
      public void actionPerformed(final WebActionEvent e)
      {
        dte.setValueAt(null, recordIndex, cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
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
        // Offered only when the cell currently holds a value, so clearing an already empty cell is
        // not possible.
        if (cellEditor.getData() != null)
        {
          return true;
        }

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

    Action resetAction = new GenericToolbarAction() {

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        FieldFormat ff = cellEditor.getFieldFormat();
        // Reads the same field at the same index from the model's original table, undoing edits to
        // this one cell only.
        Object value = dte.getEditorModel().getOriginal().getRecord(recordIndex).getValue(ff.getName());
        dte.setValueAt(value, recordIndex, cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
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
        // Enabled only while the editor reports this cell's value as changed.
        return dte.isCellValueChanged(cellEditor);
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

    Action resetDefaultAction = new GenericToolbarAction() {

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // ff was read when the menu was built, so the default comes from that field format.
        dte.setValueAt(ff.getDefaultValueCopy(), recordIndex, cellEditor.getRecord(), cellEditor.getFieldFormat(), true);
        cellEditor.cellUpdated();
      }

      @Override
      public String getDescription()
      {
        return getTitle();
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

    Action resetTable = new GenericToolbarAction() {

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // Swaps the whole working table back to the original and rebuilds the editor; the
        // data-changed flag stays set only for dynamic models.
        dte.getEditorModel().changeTable(dte.getEditorModel().getOriginal());
        dte.reinit();
        dte.setDataChanged(dte.getEditorModel().isDynamic());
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

    Action distributeAction = new GenericToolbarAction() {

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // Copies this cell's value into the same field of every record, looking up each record's
        // own field format and index and skipping records where that field is read-only.
        Object data = cellEditor.getData();
        String fieldName = cellEditor.getField();

        for (DataRecord record : dte.getEditorModel().getDataTable().getRecords())
        {
          FieldFormat field = record.getFormat(fieldName);

          if (field.isReadonly())
            continue;

          int rIndex = dte.getRecordIndex(record);
          dte.setValueAt(data, rIndex, record, field, false);
        }

        // The row model is emptied once after the loop, not after each write.
        dte.emptyRowModel();
      }

      @Override
      public String getDescription()
      {
        return getTitle();
      }

      @Override
      public String getTitle()
      {
        return Cres.get().getString("dteDistributeCellValue");
      }

      @Override
      public boolean isImmediate()
      {
        return true;
      }

    };

    // Reset table needs only an editable editor, even when the clicked field itself is read-only.
    if (!cellEditor.isEditorReadonly())
      actionMenu.addAction(resetTable);    

    if (!cellEditor.isEditorReadonly() && !cellEditor.getFieldFormat().isReadonly())
    {
      if (ff.isNullable())
        actionMenu.addAction(makeNull);

      // Needs more than one record: with a single record there is no other row to copy into.
      if (dte != null && dte.getEditorModel().getDataTable().getRecordCount() > 1)
        actionMenu.addAction(distributeAction);
    }

    if (!cellEditor.isEditorReadonly())
    {
      actionMenu.addAction(new GenericToolbarAction() {

        @Override
        public void actionPerformed(WebActionEvent e)
        {
          // Duplicates the clicked record; the entry is enabled only while the model allows adding
          // records.
          AddTableRowAction.processAddOrDuplicate(dte, recordIndex, true, cellEditor.getRecord());
        }

        @Override
        public String getDescription()
        {
          return getTitle();
        }

        @Override
        public String getTitle()
        {
          return Cres.get().getString("dteDuplicateRecord");
        }

        @Override
        public boolean isEnabled()
        {
          return dte.getEditorModel().canAddRecord();
        }

        @Override
        public boolean isImmediate()
        {
          return true;
        }
      });
    }

    if (!cellEditor.isEditorReadonly() && !cellEditor.getFieldFormat().isReadonly())
    {
      actionMenu.addAction(resetAction);
      actionMenu.addAction(resetDefaultAction);
    }

    Action viewFormat = new GenericToolbarAction() {

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // Turns the editor table's format into a DataTable and shows it in a dialog whose OK
        // condition always passes; the local dte here is the dialog's editor, not the field.
        DataTable format = DataTableUtils.formatToTable(cellEditor.getEditor().getEditorModel().getDataTable().getFormat(), true);
        DataTableUIProducer datatableUI = new DataTableUIProducer(format, Cres.get().getString("format"), true, e.getSessionContext(), null,
            null);
        WebDataTableEditor dte = datatableUI.execute();
        Toolbar dialogButtons = new OkCancelButtons(e.getSessionContext()) {

          @Override
          public boolean additionalOkCondition()
          {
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
    actionMenu.addSeparator();

    // Resolves the clicked cell's context by name through the server context manager for the
    // session's caller; delete and configure are offered only if that context defines them.
    if (dte != null && dte.isMultiContext() && cellToContextRelator != null)
    {
      String contextName = cellToContextRelator.contextForCell(cellEditor);
      CallerController caller = dte.getSessionContext().getCallerController();
      final ServerContext context = Server.getContextManager().get(contextName, caller);

      final ActionDefinition actionDefinition = context.getActionDefinition("delete", caller);
      if (actionDefinition != null)
      {
        Action deleteContext = new GenericToolbarAction() {

          @Override
          public void actionPerformed(WebActionEvent e)
          {
            ActionHelper.executeAction(e.getSessionContext(), null, context, actionDefinition, null);
          }

          @Override
          public String getDescription()
          {
            return getTitle();
          }

          @Override
          public String getTitle()
          {
            return Cres.get().getString("delete");
          }

          @Override
          public boolean isImmediate()
          {
            return true;
          }
        };
        actionMenu.addAction(deleteContext);
      }

      final ActionDefinition configureDef = context.getActionDefinition("configure", caller);
      if (configureDef != null)
      {
        Action configureContext = new GenericToolbarAction() {

          @Override
          public void actionPerformed(WebActionEvent e)
          {
            ActionHelper.executeAction(e.getSessionContext(), null, context, configureDef, null);
          }

          @Override
          public String getDescription()
          {
            return getTitle();
          }

          @Override
          public String getTitle()
          {
            return Cres.get().getString("configure");
          }

          @Override
          public boolean isImmediate()
          {
            return true;
          }
        };
        actionMenu.addAction(configureContext);
      }
    }

    // Stays null when varName or ownerContext is missing, which makes getContextActionItems return
    // an empty list.
    DataTable parameters = null;
    if (varName != null && ownerContext != null)
    {
      // One execution-format table holding the owner's remote path and the variable name, shared
      // by every variable action proxy.
      parameters = new DataTable(EntityRelatedActions.EXECUTION_FORMAT, ownerContext.getRemotePath(), varName);
    }
    for (Action action : getContextActionItems(dte, ownerContext, parameters, cellEditor.getSessionContext(), varName))
    {
      actionMenu.addAction(action);
    }

    return actionMenu;
  }

  /**
   * Calls the "variableActions" function of the "utilities" context and turns each returned row
   * into a WebActionProxy on the context that the row targets for this variable. Rows whose target
   * cannot be resolved are skipped. Each proxy takes its title from the row's description, its
   * icon through ResourceManager, its enabled state from the action definition, and the shared
   * parameters. A null parameters table returns an empty list before the function is called, and a
   * ContextException is rethrown as an unchecked IllegalStateException.
   */
  @SuppressWarnings("unchecked")
  public static List<Action> getContextActionItems(WebDataTableEditor dte, Context ownerContext, DataTable parameters, SessionContext sessionContext, String variableName)
  {
    CallerController cc = sessionContext.getCallerController();
    Context utilities = Server.getContextManager().get("utilities", cc);
    List<Action> actionProxies = new LinkedList<Action>();

    if (parameters == null)
      return actionProxies;

    try
    {
      DataTable variableActions = utilities.callFunction("variableActions", cc);

      if (variableActions != null)
      {
        for (DataRecord rec : variableActions)
        {

          EntityRelatedActionDescriptor ad = new EntityRelatedActionDescriptor(rec);
          // Each row is resolved against the owner context and the variable as a variable entity,
          // under the session's caller.
          ServerContext target = (ServerContext) EntityRelatedActions.getTargetContext(ad, ownerContext, variableName, EntityRelatedActions.ENTITY_VARIABLE, cc);

          if (target == null)
          {
            continue;
          }

          ActionDefinition aDef = target.getActionDefinition(rec.getString("action"), cc);

          String icon = ResourceManager.getIconPath(rec.getString("icon"));
          WebActionProxy proxy = new WebActionProxy(target, aDef, rec.getString("description"), icon);
          proxy.setEnabled(aDef.isEnabled());
          proxy.setParameters(parameters);

          actionProxies.add(proxy);
        }
      }
    }
    catch (ContextException e)
    {
      throw new IllegalStateException("Unexpected error while getting variable actions: " + e.getMessage(), e);
    }

    return actionProxies;
  }

  @Override
  public Color getColor(CellEditor cellEditor)
  {
    // With a colouring field set, the record's colour is used and a missing colour gives white.
    if (coloringField != null)
    {
      Color val = cellEditor.getRecord().getColor(coloringField);
      if (val == null)
      {
        return Color.WHITE;
      }
      else
        return val;
    }
    else if (cellEditor.isEditorReadonly())
    {
      // Read-only editors get striped rows by record index parity: index 0 or 2 gives
      // ROW_BACKGROUND_COLOR1, index 1 gives ROW_BACKGROUND_COLOR2.
      return dte.getRecordIndex(cellEditor.getRecord()) % 2 == 0 ? DataTableEditorHelper.ROW_BACKGROUND_COLOR1 : DataTableEditorHelper.ROW_BACKGROUND_COLOR2;
    }

    // Editable editors without a colouring field get no colour from here.
    return null;
  }

  public String getColoringField()
  {
    return coloringField;
  }

  public void setColoringField(String coloringField)
  {
    this.coloringField = coloringField;
  }

  @Override
  public String getIcon(CellEditor cellEditor)
  {
    // No per-cell icon is supplied.
    return null;
  }
}
