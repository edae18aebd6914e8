/*
 * Exposes a button widget's settings and events to the context layer as variables and events. The
 * static block builds shared formats and definitions once. The click event format extends the
 * inherited event format with modifier, time and action-command fields. The icon variable binds
 * the enabled state of the pressed, rollover and disabled icon fields to whether an icon is set.
 * setupMyself registers the click event, and createVariableDefinitions registers alignment,
 * margin, icon and appearance properties plus an operations variable that reads and writes the
 * component's operation list. fireClickEvent turns an AWT action into a click event, and
 * fireButtonActions fires each stored operation by name on the root context.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WButton;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * WButtonContext is the WComponentContext subclass for WButton. It overrides
 * createVariableDefinitions and fires click events and button operations for
 * the application layer.
 * 
 */
public class WButtonContext extends WTextComponentContext<WButton>
{
  /**
   * Variable holding the operation names this button triggers, one record per operation in the
   * single operation field of VFT_OPERATIONS.
   */
  public static final String V_OPERATIONS = "operations";
  public static final String VF_OPERATIONS_OPERATION = "operation";
  /**
   * Created empty and given its operation field only in the static block, which the operations
   * getter and setter below rely on.
   */
  public static final TableFormat VFT_OPERATIONS = new TableFormat();
  
  public static final String E_CLICK = "click";
  
  public static final String EF_MODIFIERS = "modifiers";
  public static final String EF_WHEN = "when";
  public static final String EF_CLICK_ACTION_COMMAND = "actionCommand";
  
  /**
   * Built in the static block from EFT_EVENT.clone(), with the modifier, time and action-command
   * fields added to the clone.
   */
  public static final TableFormat EDT_CLICK;
  
  public static final EventDefinition ED_CLICK;
  
  public static final VariableDefinition OPERATIONS_VD;
  
  public static final VariableDefinition ICON_VD;
  
  /**
   * Single-record, single-field formats for the per-state icon properties registered in
   * createVariableDefinitions; each icon field is nullable, so a state may have no image.
   */
  public static final TableFormat VFT_PRESSED_ICON = new TableFormat(1, 1, FieldFormat.create("pressedIcon", 'A').setNullable(true)
      .setEditor("image"));
  
  public static final TableFormat VFT_DISABLED_ICON = new TableFormat(1, 1, FieldFormat.create("disabledIcon", 'A').setNullable(true)
      .setEditor("image"));
  
  public static final TableFormat VFT_SELECTED_ICON = new TableFormat(1, 1, FieldFormat.create("selectedIcon", 'A').setNullable(true)
      .setEditor("image"));
  
  public static final TableFormat VFT_ROLLOVER_ICON = new TableFormat(1, 1, FieldFormat.create("rolloverIcon", 'A').setNullable(true)
      .setEditor("image"));
  
  public static final TableFormat VFT_ICON_TEXT_GAP = new TableFormat(1, 1, FieldFormat.create("iconTextGap", 'I'));
  
  public static final TableFormat VFT_FOCUS_PAINTED = new TableFormat(1, 1, FieldFormat.create("<focusPainted><B><A=true>"));
  
  public static final TableFormat VFT_CONTENT_AREA_FILLED = new TableFormat(1, 1, FieldFormat.create("<contentAreaFilled><B><A=true>"));
  
  static
  {
    // The operation field takes the default actions as selection values, so editors offer the
    // submit, reset and close entries from getDefaultActions.
    FieldFormat<String> ff = FieldFormat.create("<" + VF_OPERATIONS_OPERATION + "><S><F=N><D=" + Cres.get().getString("operation") + ">");
    ff.setSelectionValues(getDefaultActions());
    
    VFT_OPERATIONS.addField(ff);
    
    EDT_CLICK = EFT_EVENT.clone();
    EDT_CLICK.addField('I', EF_MODIFIERS, Res.get().getString("wModifiers"));
    EDT_CLICK.addField('L', EF_WHEN, Res.get().getString("wWhen"));
    EDT_CLICK.addField('S', EF_CLICK_ACTION_COMMAND, Res.get().getString("wActionCommand"));
    
    ED_CLICK = new EventDefinition(E_CLICK, EDT_CLICK, Pres.get().getString("eClick"), "default");
    
    OPERATIONS_VD = new VariableDefinition(V_OPERATIONS, VFT_OPERATIONS, true, true, Cres.get().getString("operations"), "default");
    
    // Pressed, rollover and disabled icon properties are enabled only when a main icon is set
    TableFormat rf = new TableFormat(1, 1);
    FieldFormat iconFormat = FieldFormat.create("icon", 'A');
    iconFormat.setNullable(true);
    iconFormat.setDescription(Cres.get().getString("icon"));
    iconFormat.setEditor("image");
    rf.addField(iconFormat);
    
    Reference pressedIconReference = new Reference();
    pressedIconReference.setEntity("pressedIcon");
    pressedIconReference.setField("pressedIcon");
    pressedIconReference.setProperty("enabled");
    
    Reference rolloverIconReference = new Reference();
    rolloverIconReference.setEntity("rolloverIcon");
    rolloverIconReference.setField("rolloverIcon");
    rolloverIconReference.setProperty("enabled");
    
    Reference disabledIconReference = new Reference();
    disabledIconReference.setEntity("disabledIcon");
    disabledIconReference.setField("disabledIcon");
    disabledIconReference.setProperty("enabled");
    
    // One expression is shared by all three bindings, so each secondary icon field is enabled
    // exactly when the icon field is non-null; for example, clearing the icon disables
    // pressedIcon, rolloverIcon and disabledIcon together.
    Expression expression = new Expression("{icon}!=null?true:false");
    rf.addBinding(new Binding(pressedIconReference, expression));
    rf.addBinding(new Binding(rolloverIconReference, expression));
    rf.addBinding(new Binding(disabledIconReference, expression));
    
    ICON_VD = new VariableDefinition("icon", rf, true, true, Cres.get().getString("icon"), "default");
  }
  
  public WButtonContext(WButton component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addEventDefinition(ED_CLICK);
    
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Inherited definitions are added first, then the button-specific ones below.
    super.createVariableDefinitions();
    
    addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
    addVariableDefinition(VERTICAL_ALIGNMENT_VD);
    addComponentPropertyDefinition("margin", Res.get().getString("chMargins"), FCInsets.FORMAT_NULLABLE);
    
    // The shared static definition is cloned before accessors are attached, since the getter and
    // setter capture this context's component while OPERATIONS_VD is used by every instance.
    VariableDefinition actionsVd = OPERATIONS_VD.clone();
    actionsVd.setGetter(new VariableGetter()
    {
      
      @Override
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
          throws ContextException
      {
        // Builds a fresh table on each read, with one record per operation in the component's
        // order; an empty list yields a table with no records.
        DataTable dt = new DataTable(VFT_OPERATIONS);
        for (Object act : getComponent().getOperations())
        {
          DataRecord dr = dt.addRecord();
          dr.setValue(0, act);
        }
        return dt;
      }
    });
    actionsVd.setSetter(new VariableSetter()
    {
      
      @Override
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
          throws ContextException
      {
        // Validates the whole table before touching the component: a null operation or a repeated
        // name throws ContextException and leaves the component's operations unchanged. For
        // example, records submit, close, submit fail on the third record.
        List<String> operations = new LinkedList<String>();
        next: for (int i = 0; i < value.getRecordCount(); i++)
        {
          Object rawValue = value.getRecord(i).getValue(VF_OPERATIONS_OPERATION);
          if (rawValue == null)
            throw new ContextException("Operation must not be empty");
          String aValue = rawValue.toString();
          // Compares against the names accepted so far, using each value's toString form, so
          // values that differ in type but print the same count as duplicates.
          for (String act : operations)
          {
            if (act.equals(aValue))
              throw new ContextException("There must be only one '" + aValue + "' action");
          }
          
          operations.add(aValue);
        }
        // Reached only when every record passed, so the component receives the complete list in
        // table order.
        getComponent().setOperations(operations);
        return true;
      }
    });
    addVariableDefinition(actionsVd);
    
    addVariableDefinition(ICON_VD);
    addComponentPropertyDefinition("iconTextGap", Res.get().getString("iconTextGap"), VFT_ICON_TEXT_GAP);
    addComponentPropertyDefinition("pressedIcon", Res.get().getString("pressedIcon"), VFT_PRESSED_ICON);
    addComponentPropertyDefinition("disabledIcon", Res.get().getString("disabledIcon"), VFT_DISABLED_ICON);
    addComponentPropertyDefinition("rolloverIcon", Res.get().getString("rolloverIcon"), VFT_ROLLOVER_ICON);
    addComponentPropertyDefinition("focusPainted", Res.get().getString("focusPainted"), VFT_FOCUS_PAINTED);
    addComponentPropertyDefinition("contentAreaFilled", Res.get().getString("contentAreaFilled"), VFT_CONTENT_AREA_FILLED);
    
  }
  
  /**
   * Copies the AWT event's modifiers, timestamp and action command into the record returned by
   * createAWTEventData, then fires it as the click event and returns the resulting Event.
   */
  public Event fireClickEvent(ActionEvent e)
  {
    DataRecord eventData = createAWTEventData(e, EDT_CLICK);
    eventData.setValue(EF_MODIFIERS, e.getModifiers());
    eventData.setValue(EF_WHEN, e.getWhen());
    eventData.setValue(EF_CLICK_ACTION_COMMAND, e.getActionCommand());
    
    return fireEvent(E_CLICK, eventData.wrap());
  }
  
  /**
   * Fires each operation name as an event on the context manager's root context, in list order;
   * the names are not checked against the root context's event definitions here.
   */
  public void fireButtonActions()
  {
    Context rootPanelContext = getContextManager().getRoot();
    for (String operationName : getComponent().getOperations())
    {
      rootPanelContext.fireEvent(operationName);
    }
  }
  
  /*
   * Prepare simple enum for default actions
   */
  public static Map<String, String> getDefaultActions()
  {
    // Creates a new map on each call, keyed by action name with a localised description as the
    // value; as a HashMap, its three entries have no defined order.
    HashMap<String, String> result = new HashMap<String, String>();
    result.put("submit", Cres.get().getString("wSubmit"));
    result.put("reset", Cres.get().getString("wReset"));
    result.put("close", Cres.get().getString("close"));
    return result;
  }
}
