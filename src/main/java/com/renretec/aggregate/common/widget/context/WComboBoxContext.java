/*
 * Exposes a combo box component as context variables: an "options" table of description/value
 * rows, a "selectedItem" variable whose field type and selection values follow the current
 * options, and maximum row count and editable flags. Options come in through the options variable
 * setter, which rebuilds a map and hands it to the component, or through setVariable with a Map.
 * When the component reports an "options" property change, the listener clears a selection that is
 * no longer a key and recreates the options and selectedItem definitions so their formats match
 * the new keys. The listener is registered in the constructor and removed in stop.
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
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComboBox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WComboBoxContext extends WAbstractContext<WComponentContext, WComboBox>
{
  public static final String V_MAXIMUM_ROW_COUNT = "maximumRowCount";
  
  public static final String VF_OPTIONS_DESCRIPTION = "description";
  public static final String VF_OPTIONS_VALUE = "value";
  public static final String V_SELECTED_ITEM = "selectedItem";
  public static final String V_EDITABLE = "editable";
  
  /**
   * Single-record integer field whose validator spec carries the bounds 1 and Integer.MAX_VALUE.
   */
  public static final TableFormat VFT_MAXIMUM_ROW_COUNT = new TableFormat(1, 1,
      "<" + V_MAXIMUM_ROW_COUNT + "><I><V=<L=1 "
      + Integer.MAX_VALUE + ">>");
  private static VariableDefinition MAXIMUM_ROW_COUNT_VD =
      new VariableDefinition(V_MAXIMUM_ROW_COUNT, VFT_MAXIMUM_ROW_COUNT, true, true, Cres.get()
          .getString("wMaxRowCount"), "default");
  
  /**
   * Single-record boolean field that defaults to false.
   */
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1,
      FieldFormat.create(V_EDITABLE, 'B', Cres.get().getString("wEditable"),
          Boolean.valueOf(false)));
  private static VariableDefinition EDITABLE_VD =
      new VariableDefinition(V_EDITABLE, VFT_EDITABLE, true, true, Cres.get()
          .getString("wEditable"), "default");
  
  /**
   * Created lazily and cached, so each rebuild of the options definition gets the same setter and
   * getter instances.
   */
  private VariableSetter selOptsVSetter;
  private VariableGetter selOptsVGetter;

  // Rebuilds the selected item variable whenever the option list changes
  private final PropertyChangeListener optionsListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Other property names are ignored.
      if (evt.getPropertyName().equals("options"))
      {
        Object selected = getComponent().getSelectedItem();
        // A selection that is not a key of the new options would be stale, so it is cleared before
        // the variables are rebuilt.
        if (!getComponent().getOptions().containsKey(selected))
        {
          getComponent().setSelectedItem(null);
        }
        // Rebuilt because the value field type is derived from the key type, which may have
        // changed with the new map.
        createSelOptionsVariables(WComboBoxContext.this, getComponent().getOptions(), "default",
            getSelOptsVSetter(), getSelOptsVGetter());
        // Removed first because the old definition embeds the previous selection values, type and
        // default.
        removeVariableDefinition(V_SELECTED_ITEM);
        addDefaultVariableDefinition(createSelectedItemVar());
      }
    }
  };

  public WComboBoxContext(WComboBox component, WidgetTemplate widget)
  {
    super(component, widget);
    // Paired with the removal in stop so a stopped context stops reacting to the component.
    component.addPropertyChangeListener(optionsListener);
  }

  @Override
  public void stop()
  {
    getComponent().removePropertyChangeListener(optionsListener);
    super.stop();
  }

  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    addVariableDefinition(MAXIMUM_ROW_COUNT_VD);
    // The options definition is built before selectedItem, which reads the same option map for its
    // type and selection values.
    createSelOptionsVariables(this, getComponent().getOptions(), "default", getSelOptsVSetter(),
        getSelOptsVGetter());
    addDefaultVariableDefinition(createSelectedItemVar());
    addDefaultVariableDefinition(EDITABLE_VD);
  }

  /**
   * Builds a reorderable table of non-null descriptions and nullable values typed from the map
   * keys, with zero rows allowed, then replaces any existing "options" definition, so repeated
   * calls leave exactly one.
   */
  public static void createSelOptionsVariables(WComponentContext context, Map options,
      String group, VariableSetter optionsVSetter, VariableGetter optionsVGetter)
  {
    TableFormat rf = new TableFormat();
    rf.setMinRecords(0);
    FieldFormat df = FieldFormat.create(VF_OPTIONS_DESCRIPTION, 'S');
    df.setNullable(false);
    df.setDescription(Cres.get().getString("description"));
    rf.addField(df);
    rf.setReorderable(true);
    
    FieldFormat vf = FieldFormat.create(VF_OPTIONS_VALUE, getOptionsType(options, true));
    vf.setDescription(Cres.get().getString("value"));
    vf.setNullable(true);
    rf.addField(vf);
    
    context.removeVariableDefinition("options");
    VariableDefinition optsVD =
        new VariableDefinition("options", rf, true, true, Cres.get().getString(
            "dtSelectionValues"), group);
    optsVD.setSetter(optionsVSetter);
    optsVD.setGetter(optionsVGetter);
    context.addVariableDefinition(optsVD);
  }

  /**
   * Single-record, nullable field typed like the option keys, offering the options as selection
   * values, which may be extended only when the component is editable.
   */
  private VariableDefinition createSelectedItemVar()
  {
    TableFormat rf = new TableFormat();
    FieldFormat ff =
        FieldFormat.create(V_SELECTED_ITEM, getOptionsType(getComponent().getOptions(), true));
    ff.setNullable(true);
    ff.setSelectionValues(getComponent().getOptions());
    ff.setDefault(getComponent().getDefaultValue());

    ff.setExtendableSelectionValues(getComponent().getEditable());
    rf.addField(ff);
    rf.setMinRecords(1);
    rf.setMaxRecords(1);
    VariableDefinition vd = new VariableDefinition(V_SELECTED_ITEM, rf, true, true, Cres.get()
        .getString("wSelectedItem"), "default");
    vd.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller,
          RequestController request, DataTable value) throws ContextException
      {
        Object val = value.rec().getValue(V_SELECTED_ITEM);
        
        // For options {1:"One", 2:"Two"} on a non-editable box, writing 2 selects it, while
        // writing 3 is ignored and the old selection stays; the setter still returns true.
        if (getComponent().getEditable() || getComponent().getOptions().containsKey(val))
        {
          getComponent().setSelectedItem(val);
        }
        return true;
      }
    });
    return vd;
  }

  /**
   * Types by the first element, or by the second when the first is null; for keys [null, 5] it
   * looks up Integer's type, and for an empty map or just [null] it returns 'S'.
   */
  public static char getOptionsType(Map opts, boolean keys)
  {
    if (opts.size() > 0)
    {
      List keyList;
      if (keys)
      {
        keyList = new LinkedList(opts.keySet());
      }
      else
      {
        keyList = new LinkedList(opts.values());
      }
      Object key = keyList.get(0);
      if (key == null)
      {
        if (keyList.size() > 1)
        {
          key = keyList.get(1);
        }
        else
        {
          return 'S';
        }
      }
      return FieldFormat.getClassToTypeMap().get(key.getClass());
    }
    return 'S';
  }

  @Override
  public void setVariable(String variable, String field, Integer row, Object value)
      throws ContextException
  {
    // A raw Map skips table conversion and goes straight to the component.
    if (variable.equals("options") && value instanceof Map)
    {
      getComponent().setOptions((Map) value);
    }
    else
    {
      super.setVariable(variable, field, row, value);
    }
  }

  public VariableSetter getSelOptsVSetter()
  {
    if (selOptsVSetter == null)
    {
      selOptsVSetter = new VariableSetter()
      {
        public boolean set(Context con, VariableDefinition def, CallerController caller,
            RequestController request, DataTable value) throws ContextException
        {
          // Insertion order follows row order, so reordering rows reorders options; a repeated
          // value keeps its first position but takes the later description.
          Map<Object, String> options = new LinkedHashMap();
          for (DataRecord rec : value)
          {
            options.put(rec.getValue(VF_OPTIONS_VALUE), rec.getString(VF_OPTIONS_DESCRIPTION));
          }
          getComponent().setOptions(options);
          return true;
        }
      };
    }
    return selOptsVSetter;
  }

  public VariableGetter getSelOptsVGetter()
  {
    if (selOptsVGetter == null)
    {
      selOptsVGetter = new VariableGetter()
      {
        public DataTable get(Context con, VariableDefinition def, CallerController caller,
            RequestController request) throws ContextException
        {
          DataTable dt = new DataTable(def.getFormat());
          for (Map.Entry<Object, String> entry : getComponent().getOptions().entrySet())
          {
            // Values are appended description first, then value, matching the field order built in
            // createSelOptionsVariables.
            dt.addRecord().addValue(entry.getValue()).addValue(entry.getKey());
          }
          return dt;
        }
      };
    }
    return selOptsVGetter;
  }
}
