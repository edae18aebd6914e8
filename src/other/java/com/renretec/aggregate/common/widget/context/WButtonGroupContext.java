/*
 * Binds a button group widget to the context layer, where the group's toggle buttons are found in
 * the widget template by group name. The constructor listens for property changes on the component
 * and seeds the selected button from the toggle buttons that are already selected.
 * createVariableDefinitions replaces all inherited definitions with the bindings variable, a
 * selectedButton variable whose choices are rebuilt from the group's buttons on each read, a
 * selectedValue variable typed from the current options, and option variables built through
 * WComboBoxContext. When the options property changes, the listener rebuilds the selectedValue and
 * option variables to match, and stop removes that listener.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WButtonGroup;
import com.renretec.aggregate.common.widget.WToggleButton;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WButtonGroupContext extends WAbstractContext<WButtonGroup>
{
  public static final String V_SELECTED_BUTTON = "selectedButton";
  /**
   * Created with a null format; its getter supplies a format on each read, and
   * getVariableDefaultValue supplies its default table.
   */
  public static final VariableDefinition SELECTED_BUTTON_VD =
      new VariableDefinition(V_SELECTED_BUTTON, null, true, true, Cres.get().getString("wNameSelectedButton"), "default");
  public static final TableFormat VFT_SELECTED_BUTTON = new TableFormat(1, 1, "<" + V_SELECTED_BUTTON + "><S><F=N>");
  public static final String V_SELECTED_VALUE = "selectedValue";
  /**
   * Created lazily and reused each time the option-dependent variables are rebuilt, so repeated
   * rebuilds register the same setter and getter instances.
   */
  private VariableSetter selectedValSetter;
  private VariableGetter selectedOptsVGetter;
  private VariableSetter selectedOptsVSetter;
  
  /**
   * Kept in a field so that stop can remove the same listener instance that the constructor added.
   */
  private final PropertyChangeListener listener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Only an options change matters, because the selectedValue field type is derived from the
      // options, so that definition and the option variables are recreated.
      if (evt.getPropertyName().equals("options"))
      {
        createSelectedValueVD();
        WComboBoxContext.createSelOptionsVariables(WButtonGroupContext.this, getComponent().getOptions(), "system",
            getSelectedOptsVSetter(), getSelectedOptsVGetter());
      }
    }
  };
  
  public WButtonGroupContext(WButtonGroup component, WidgetTemplate widget)
  {
    super(component, widget);
    component.addPropertyChangeListener(listener);
    // If several toggle buttons start selected, each call overwrites the previous one, so the last
    // one in lookup order becomes the selected button.
    for (final WToggleButton tb : WidgetComponentUtils.getToggleButtonsForGroup(widget, getComponent().getName()))
    {
      if (tb.isSelected())
        getComponent().setSelectedButton(tb.getName());
    }
  }
  
  @Override
  public void stop()
  {
    // Removed first so that later option changes on the component no longer rebuild this context's
    // variables.
    getComponent().removePropertyChangeListener(listener);
    super.stop();
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    // Discards whatever the parent just defined, keeping only the bindings variable from the
    // inherited set.
    removeAllVariableDefinitions();
    addVariableDefinition(WComponentContext.BINDINGS_VD);
    
    VariableDefinition selButVD = SELECTED_BUTTON_VD.clone();
    
    selButVD.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller,
          RequestController request, DataTable value) throws ContextException
      {
        // Stores the name as given; unlike the getter, it does not check that the name belongs to
        // a toggle button of this group.
        getComponent().setSelectedButton(value.rec().getString(V_SELECTED_BUTTON));
        return true;
      }
    });
    
    selButVD.setGetter(new VariableGetter()
    {
      
      public DataTable get(Context con, VariableDefinition def, CallerController caller,
          RequestController request) throws ContextException
      {
        // The format is cloned on each read so that selection values built from the group's
        // current toggle buttons are not written into the shared VFT_SELECTED_BUTTON.
        TableFormat rf = VFT_SELECTED_BUTTON.clone();
        rf.getField(V_SELECTED_BUTTON).setSelectionValues(getSelectedButtonValues(getWidget()));
        
        DataTable dt = new DataTable(rf);
        
        String mode;
        
        // A stored name that no longer matches a toggle button in the group reads back as null,
        // which is the not-set choice; for example, stored b3 with buttons b1 and b2 yields null.
        if (getSelectedButtonValues(getWidget()).containsKey(getComponent().getSelectedButton()))
          mode = getComponent().getSelectedButton();
        else
          mode = null;
        
        dt.addRecord().setValue(V_SELECTED_BUTTON, mode);
        
        return dt;
      }
    });
    
    addVariableDefinition(selButVD);
    
    // Performs the same rebuild as the options listener, run once here for the initial options.
    createSelectedValueVD();
    WComboBoxContext.createSelOptionsVariables(this, getComponent().getOptions(), "system", getSelectedOptsVSetter(),
        getSelectedOptsVGetter());
  }
  
  private void createSelectedValueVD()
  {
    // Any earlier definition is removed first, so a rebuild after an options change replaces it
    // instead of adding a second one.
    removeVariableDefinition(V_SELECTED_VALUE);
    
    TableFormat rf =
        new TableFormat(1, 1, "<"
            + V_SELECTED_VALUE
            + "><"
            + WComboBoxContext.getOptionsType(getComponent().getOptions(), true)
            + "><F=N>");
    
    VariableDefinition seltdValue =
        new VariableDefinition(V_SELECTED_VALUE, rf, true, true, Cres.get().getString("wSelectedValue"), "system");
    
    seltdValue.setSetter(getSelectedValSetter());
    
    addDefaultVariableDefinition(seltdValue);
  }
  
  public VariableSetter getSelectedValSetter()
  {
    if (selectedValSetter == null)
    {
      selectedValSetter = new VariableSetter()
      {
        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
            throws ContextException
        {
          getComponent().setSelectedValue(value.rec().getValue(V_SELECTED_VALUE));
          return true;
        }
      };
    }
    
    return selectedValSetter;
  }
  
  public VariableGetter getSelectedOptsVGetter()
  {
    if (selectedOptsVGetter == null)
    {
      selectedOptsVGetter = new VariableGetter()
      {
        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
            throws ContextException
        {
          // Fills each record by position, description before key, so the result depends on the
          // field order of the format passed in as def.
          DataTable dt = new DataTable(def.getFormat());
          
          for (Map.Entry<Object, String> entry : getComponent().getOptions().entrySet())
          {
            dt.addRecord().addValue(entry.getValue()).addValue(entry.getKey());
          }
          
          return dt;
        }
      };
    }
    
    return selectedOptsVGetter;
  }
  
  public VariableSetter getSelectedOptsVSetter()
  {
    if (selectedOptsVSetter == null)
    {
      selectedOptsVSetter = new VariableSetter()
      {
        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
            throws ContextException
        {
          // LinkedHashMap keeps the table's record order; a repeated value keeps its first
          // position but takes the last description.
          Map<Object, String> options = new LinkedHashMap<Object, String>();
          for (DataRecord rec : value)
            options.put(rec.getValue("value"), rec.getString("description"));
          getComponent().setOptions(options);
          return true;
        }
      };
    }
    
    return selectedOptsVSetter;
  }
  
  // Toggle buttons of this group are looked up in the widget template by group name
  private Map<Object, String> getSelectedButtonValues(WidgetTemplate widget)
  {
    // The null key maps to the localised not-set label, so the choices always include clearing the
    // selection; each toggle button maps its name to itself.
    Map<Object, String> values = new HashMap<Object, String>();
    values.put(null, Cres.get().getString("wNotSet"));
    for (final WToggleButton tb : WidgetComponentUtils.getToggleButtonsForGroup(widget, getComponent().getName()))
    {
      values.put(tb.getName(), tb.getName());
    }
    
    return values;
  }
  
  // The selected button variable definition has no format of its own,
  // so its default value is built here.
  @Override
  public DataTable getVariableDefaultValue(VariableDefinition vd)
  {
    // Returns one record with no value set in the fixed format, because the definition itself
    // carries no format to derive a default from.
    if (vd.getName().equals(V_SELECTED_BUTTON))
    {
      DataTable dt = new DataTable(VFT_SELECTED_BUTTON);
      dt.addRecord();
      
      return dt;
      
    }
    else
      return super.getVariableDefaultValue(vd);
  }
  
  @Override
  public void setVariable(String variable, String field, Integer row, Object value) throws ContextException
  {
    // A Map given for options goes straight to the component's setOptions, skipping table
    // conversion; anything else, including options passed as a table, takes the inherited path.
    if (variable.equals("options") && value instanceof Map)
    {
      getComponent().setOptions((Map<Object, String>) value);
    }
    
    else
      super.setVariable(variable, field, row, value);
  }
}
