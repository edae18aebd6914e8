/*
 * Adds, edits, removes and binds the custom properties of a widget component from its properties
 * editor in the GUI builder. A custom property is a variable definition on the main component
 * context, and it is copied onto each additional context. Add, edit and remove therefore always
 * handle the main context first and then walk the additional list. Editing saves the old values,
 * removes the definition, re-adds it from the edited field table and copies the values back.
 * Callers of updatePropertiesEditor must pass back the button it returned last time, so the old
 * button is taken off the toolbar.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class PropertiesEditorHelper
{
  /**
   * A copy of the fields format limited to exactly one record, so the add dialog edits the
   * description of a single field. It is cloned so the shared FIELDS_FORMAT itself is not changed.
   */
  public static final TableFormat       CUSTOM_PROPERTY_FORMAT;
  /**
   * Matches one digit. It is used only to reject custom property names whose first character is a
   * digit.
   */
  private static final Pattern          DIGIT_PATTERN;
  static
  {
    CUSTOM_PROPERTY_FORMAT = DataTableUtils.FIELDS_FORMAT.clone();
    CUSTOM_PROPERTY_FORMAT.setMaxRecords(1);
    CUSTOM_PROPERTY_FORMAT.setMinRecords(1);
    DIGIT_PATTERN = Pattern.compile("\\d");
  }
  
  /**
   * Rebuilds the toolbar button and the context menu actions of the given editor. Each action
   * captures the same builder, main context, frame and additional contexts. Returns the new
   * button, which the caller keeps and passes in on the next call.
   */
  public static JButton updatePropertiesEditor(final GUIBuilder guiBuilder, final WComponentContext main, final Window mainFrame, final List<Context> additionalContexts, final PropertiesEditor pe, JButton addCustomPropertyButton)
  {
    JToolBar toolBar = pe.getToolBar();
    
    // Without this, each call would leave the earlier button on the toolbar next to the new one.
    if (addCustomPropertyButton != null) toolBar.remove(addCustomPropertyButton);
    
    addCustomPropertyButton = new JButton();
    ImageIcon icon = ResourceManager.getImageIcon("dte_add_row");
    addCustomPropertyButton.setIcon(icon);
    addCustomPropertyButton.setToolTipText(Res.get().getString("wAddCustomProperty"));
    addCustomPropertyButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Passing null starts the dialog from an empty one-record table built on
        // CUSTOM_PROPERTY_FORMAT.
        createNewCustomVariable(guiBuilder, mainFrame, main, additionalContexts, null);
      }
    });
    
    toolBar.add(addCustomPropertyButton);
    
    EditorMenuAction addAction = new EditorMenuAction(Res.get().getString("wAddCustomProperty"))
    {
      public void execute(String entity, DataRecord record, String field)
        {
          createNewCustomVariable(guiBuilder, mainFrame, main, additionalContexts, null);
        }
      };
      
    EditorMenuAction editAction = new EditorMenuAction(Res.get().getString("wEditCustomProperty"))
    {
      public JMenuItem createMenuItem(String entity, DataRecord record, String field)
        {
          JMenuItem menuItem = super.createMenuItem(entity, record, field);
          
          // Editing is offered only for entities whose definition is in the custom properties
          // group, so built-in component properties cannot be changed here.
          menuItem.setEnabled(WidgetConstants.GROUP_CUSTOM_PROPERTIES.equals(main.getVariableDefinition(entity).getGroup()));
          
          return menuItem;
        }
        
        public void execute(String entity, DataRecord record, String field)
        {
          editCustomVariable(entity, mainFrame, main, additionalContexts);
        }
    };
      
    EditorMenuAction removeAction = new EditorMenuAction(Res.get().getString("wRemoveCustomProperty"))
      {
        public JMenuItem createMenuItem(String entity, DataRecord record, String field)
        {
          JMenuItem menuItem = super.createMenuItem(entity, record, field);
          
          // Uses the same group test as the edit action, so only custom properties can be removed.
          menuItem.setEnabled(WidgetConstants.GROUP_CUSTOM_PROPERTIES.equals(main.getVariableDefinition(entity).getGroup()));
          
          return menuItem;
        }

        public void execute(String entity, DataRecord record, String field)
        {
          removeCustomVariable(entity, main, additionalContexts);
        }
      };
      
    EditorMenuAction bindPropertyAction = new EditorMenuAction(Res.get().getString("wBindProperty"))
    {
      @Override
      public void execute(String entity, DataRecord record, String field)
      {
        // Builds a new binding whose target is this property and whose expression is empty, ready
        // for the user to fill in the binding dialog.
        Reference ref = WBindingUtils.getReferenceForComponentProperty(main.getComponent(), entity);
        WidgetBinding widgetBinding = new WidgetBinding(new Binding(ref, new Expression("")), new EvaluationOptions(false, true, 0L));
        Collection<WidgetBinding> bindings = Arrays.asList(widgetBinding);
        try
        {
          GUIEngineUtilities.editAndSaveBindings(guiBuilder, bindings, main.getComponent().getName(), Res.get().getString("wBindProperty"), null, true);
        }
        catch (ContextException e)
        {
          // A failure to save is only logged, and the menu action ends quietly.
          Logger.getLogger("ag.gui_builder").error(e);
        }
      }
    };
    
    EditorMenuAction editBindingsAction = new EditorMenuAction(Res.get().getString("wEditPropertyBindings"))
    {
      @Override
      public JMenuItem createMenuItem(String entity, DataRecord record, String field)
      {
        JMenuItem menuItem = super.createMenuItem(entity, record, field);
        
        boolean enabled = false;
        try
        {
          // Enabled only when the property status equals STATUS_BOUND. If reading the status
          // throws, the exception is swallowed and the item stays disabled.
          enabled = WComponentContext.STATUS_BOUND.equals(main.getVariableStatus(entity));
        }
        catch (Exception e)
        {
        }
        menuItem.setEnabled(enabled);
        return menuItem;
      }
      
      @Override
      public void execute(String entity, DataRecord record, String field)
      {
        WidgetTemplate widget = guiBuilder.getWidget();
        try
        {
          // Gathers from the widget template the existing bindings that relate to this component
          // and this property, so only those are opened for editing.
          List<ExtendedBinding> bindingsRelatedToProperty = WBindingUtils.getBindingsRelatedToEntity(widget.getBindings(), main.getComponent().getName(), entity);
          GUIEngineUtilities.editAndSaveBindings(guiBuilder, bindingsRelatedToProperty, main.getComponent().getName(), entity, Res.get().getString("wEditPropertyBindings"), null, false);
        }
        catch (AggreGateException e)
        {
          Logger.getLogger("ag.gui_builder").error(e);
        }
      }
    };

    // Clearing first stops repeated calls from adding duplicate actions. The binding actions are
    // added first, then a null entry, then the add, edit and remove actions.
    pe.clearCustomMenuActions();
    pe.addCustomMenuAction(bindPropertyAction);
    pe.addCustomMenuAction(editBindingsAction);
    pe.addCustomMenuAction(null);
    pe.addCustomMenuAction(addAction);
    pe.addCustomMenuAction(editAction);
    pe.addCustomMenuAction(removeAction);
    
    return addCustomPropertyButton;
  }
  
  /**
   * Removes the definition and the component's custom property from the main context, then from
   * each additional context. Every additional context is cast to WAbstractContext, so each one
   * must be of that type. A null list affects only the main context.
   */
  protected static void removeCustomVariable(String name, WComponentContext main, List<Context> additionalContexts)
  {
    main.removeVariableDefinition(name);
    WAbstractComponent component = (WAbstractComponent) main.getComponent();
    component.removeCustomProperty(name);
    
    if (additionalContexts != null)
    {
      for (Context con : additionalContexts)
      {
        con.removeVariableDefinition(name);

        WAbstractComponent addComponent = (WAbstractComponent) ((WAbstractContext) con).getComponent();
        addComponent.removeCustomProperty(name);
      }
    }   
  
  }
  
  /**
   * Opens a one-record field table, built from the current variable's format, in a dialog. Nothing
   * changes if the variable cannot be read, if the dialog is cancelled or if the table comes back
   * equal to what was shown.
   */
  protected static void editCustomVariable(String name, Window mainFrame, WComponentContext main, List<Context> additionalContexts)
  {
    DataTable fields;
    try
    {
      DataTable dataTable = main.getVariable(name);
      fields = DataTableUtils.createFieldsTable(dataTable.getFormat(), 1);
    }
    catch (ContextException e)
    {
      Logger.getLogger("ag.gui_builder").warn("Error during custom property '" + name + "' edition: " + e.getMessage(), e);
      return;
    }
    
    DataTableEditor dte = new DataTableEditor(mainFrame, fields, false);
    
    DataTableEditorDialog ed = new DataTableEditorDialog(mainFrame, Res.get().getString("wEditCustomProperty"), true, false, dte);
    
    if (ed.run() != DataTableEditorDialog.OK_OPTION)
      return;
    
    DataTable variableData = dte.getDataTable();
    
    // An unchanged table skips the remove and re-add, which would otherwise run for nothing.
    if (fields.equals(variableData)) return;
    
    try
    {
      // Values are keyed by context name. If two contexts share a name, the later value replaces
      // the earlier one.
      Map<String, DataTable> oldValues = new HashMap<String, DataTable>();
      oldValues.put(main.getName(), main.getVariable(name));
      if (additionalContexts != null)
      {
        for (Context con : additionalContexts)
        {
          oldValues.put(con.getName(), con.getVariable(name));
        }
      }
      
      // The status is saved here because removing the definition below loses it; it is restored
      // after the property is re-added.
      VariableStatus oldStatus = main.getVariableStatus(name);
      
      // The definition is removed and re-added rather than changed in place, so old values must be
      // captured first; a new definition that is refused is replaced by the old one, and if another
      // step below throws, the property may be left without its old value; only a warning is logged.
      removeCustomVariable(name, main, additionalContexts);
      
      try
      {
        addCustomPropertyToContexts(main, additionalContexts, variableData);
      }
      catch (ContextException ex)
      {
        // The old definition is put back so its value is restored below
        addCustomPropertyToContexts(main, additionalContexts, fields);
        Logger.getLogger("ag.gui_builder").warn("Error during custom property '" + name + "' edition: " + ex.getMessage(), ex);
      }
      
      // Only the main context's status is restored; the additional contexts keep whatever status
      // the new definition gives them.
      if (oldStatus != null) main.updateVariableStatus(name, oldStatus, false);
      
      DataTable newValue = main.getVariable(name);
      // The old value is copied into the empty table of the new definition and then stored. This
      // keeps the user's data after a format change, as far as the copy can carry it over.
      DataTableReplication.copy(oldValues.get(main.getName()), newValue);
      main.setVariable(name, newValue);
      
      if (additionalContexts != null)
      {
        for (Context con : additionalContexts)
        {
          DataTable newAddValue = con.getVariable(name);
          DataTableReplication.copy(oldValues.get(con.getName()), newAddValue);
          con.setVariable(name, newAddValue);
        }
      }  
    }
    catch (ContextException e)
    {
      Logger.getLogger("ag.gui_builder").warn("Failed to save old value of edited '" + name + "' custom property: " + e.getMessage(), e);
    }
    
  }
  
  /**
   * Shows the add dialog, starting from the given table or from an empty one. If adding fails
   * validation, it shows the error and calls itself with what the user typed, so the dialog
   * reopens until adding succeeds or the user cancels.
   */
  public static void createNewCustomVariable(GUIBuilder guiBuilder, Window mainFrame, WComponentContext main, List<Context> additionalContexts, DataTable variableData)
  {
    DataTable dataTable;
    if (variableData == null) dataTable = new DataTable(CUSTOM_PROPERTY_FORMAT, 1);
    else dataTable = variableData;
    
    DataTableEditor dte = new DataTableEditor(mainFrame, dataTable, false);
    
    DataTableEditorDialog ed = new DataTableEditorDialog(mainFrame, Res.get().getString("wAddCustomProperty"), true, false, dte);
    
    if (ed.run() != DataTableEditorDialog.OK_OPTION)
      return;
    
    // The result of the editor replaces the argument, so a retry reopens with the user's last
    // input rather than the first table.
    variableData = dte.getDataTable();
    
    try
    {
      addCustomPropertyToContexts(main, additionalContexts, variableData);
    }
    catch (ContextException ex)
    {
      guiBuilder.showErrorToClient(Cres.get().getString("error"), Res.get().getString("wFailedCreateCustomProp"), ex);
      // Reopen the dialog with the entered data so the user can correct it
      createNewCustomVariable(guiBuilder, mainFrame, main, additionalContexts, variableData);
    }
  }
  
  public static void addCustomPropertyToContexts(WComponentContext main, List<Context> additionalContexts, DataTable variableData) throws ContextException
  {
    // Only the first record is read. It holds the field's name and description, as set up by the
    // one-record formats used by both dialogs.
    DataRecord record = variableData.rec();
    String varName = record.getString("name");
    
    // A name that already exists as a custom property on the main component is rejected with an
    // exception, which the callers turn into an error dialog or a retry.
    if (((WAbstractComponent)main.getComponent()).getCustomProperty(varName) != null){
      throw new ContextException(MessageFormat.format(Res.get().getString("wCustomPropExists"), main.getName(), varName));
    } 
      
    
    Matcher m = DIGIT_PATTERN.matcher(varName);
    // find(0) finds the first digit anywhere in the name, and start()==0 checks that it is the
    // first character. For example, "1temp" is rejected, while "temp1" matches at index 4 and is
    // accepted.
    if (m.find(0) && m.start()==0)
    {
      throw new ContextException(MessageFormat.format(Res.get().getString("wCustomPropCantStartDig"), varName));
    } 
    
    String varDescription = record.getString("description");
    try
    {
      // If the name is already defined on any context, nothing is added and no error is raised, so
      // the caller treats this as success.
      if (checkVariableNameExists(main, additionalContexts, varName)) return;
            
      // Builds a one-record format from the edited field description. The same format object is
      // used for the main context and for every additional context.
      TableFormat rf = DataTableUtils.createTableFormat(1, 1, true, variableData);
      ((WAbstractContext) main).addCustomPropertyVD(varName, varDescription, rf, true);
      
      if (additionalContexts != null)
      {
        for (Context con : additionalContexts)
        {
          ((WAbstractContext) con).addCustomPropertyVD(varName, varDescription, rf, true);
        }
      }  
    }
    catch (ContextException e)
    {
      // Errors raised while adding a definition are logged, not thrown. Only the two checks above
      // reach the caller as a ContextException.
      Logger.getLogger("ag.gui_builder").warn("Error during custom property '" + varName + "' creation: " + e.getMessage(), e);
    }
  }
  
  /**
   * Returns true as soon as the main context or any additional context has a definition with this
   * name. A null list checks the main context only.
   */
  public static boolean checkVariableNameExists(WComponentContext main, List<Context> additionalContexts, String name) throws ContextException
  {
    if (main.getVariableDefinition(name) != null) return true;
    
    if (additionalContexts != null)
      for (Context con : additionalContexts)
      {
        if (con.getVariableDefinition(name) != null) return true;
      }
    return false;
  }
}
