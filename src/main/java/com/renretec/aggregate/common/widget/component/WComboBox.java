/*
 * Models a drop-down list: an ordered map from option values to descriptions, the selected item, a
 * default value, a row limit and an editable flag. Options can be replaced whole with setOptions
 * or added one at a time with addOption, which goes through setOptions so listeners see each
 * addition. clone gives the copy its own options map.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A drop-down list of options, each a value with its description.
 */
public class WComboBox extends WAbstractComponent
{
  public static final String V_OPTIONS = "options";
  public static final String V_SELECTED_ITEM = "selectedItem";
  
  private Map<Object, String> options = new LinkedHashMap<Object, String>();
  private Object selectedItem;
  /**
   * Starts at 8, and any int is stored without a check.
   */
  private int maximumRowCount = 8;
  private boolean editable;
  private Object defaultValue;
  
  public WComboBox(String name)
  {
    super(name, "comboBox", WComboBoxContext.class, Cres.get().getString("wComboBox"), "gb_component_combobox", "ls_widgets_combo_box");
  }
  
  public Map<Object, String> getOptions()
  {
    return options;
  }
  
  public void setOptions(Map<Object, String> options)
  {
    Map<Object, String> old = this.options;
    this.options = options;
    firePropertyChange(V_OPTIONS, old, options);
  }
  
  /**
   * Adds an option (or changes the description of an existing one) at the end of the list.
   */
  public void addOption(Object value, String description)
  {
    // Builds a new map instead of calling put on the current one, so listeners get the untouched
    // previous map as the old value; a null options map is treated as empty. With options {1="a"},
    // addOption(1, "b") keeps 1 first with the new text, while addOption(2, "c") appends 2 after
    // it.
    Map<Object, String> updated = new LinkedHashMap<Object, String>(options != null ? options : new LinkedHashMap<Object, String>());
    updated.put(value, description);
    setOptions(updated);
  }
  
  public Object getSelectedItem()
  {
    return selectedItem;
  }
  
  public void setSelectedItem(Object selectedItem)
  {
    Object old = this.selectedItem;
    this.selectedItem = selectedItem;
    // The item is not checked against the options.
    firePropertyChange(V_SELECTED_ITEM, old, selectedItem);
  }
  
  public int getMaximumRowCount()
  {
    return maximumRowCount;
  }
  
  public void setMaximumRowCount(int maximumRowCount)
  {
    int old = this.maximumRowCount;
    this.maximumRowCount = maximumRowCount;
    firePropertyChange("maximumRowCount", old, maximumRowCount);
  }
  
  public Object getDefaultValue()
  {
    return defaultValue;
  }
  
  public void setDefaultValue(Object defaultValue)
  {
    Object old = this.defaultValue;
    this.defaultValue = defaultValue;
    firePropertyChange("defaultValue", old, defaultValue);
  }
  
  /**
   * Whether the user may enter a value that is not among the options.
   */
  public boolean getEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  
  @Override
  public WComboBox clone()
  {
    WComboBox clone = (WComboBox) super.clone();
    clone.options = options != null ? new LinkedHashMap<Object, String>(options) : null;
    // The new LinkedHashMap keeps the option order and separates the copy's options from the
    // original's.
    return clone;
  }
}
