/*
 * Models the selection state of a set of toggle buttons: the name of the selected button, the
 * value it stands for, and an ordered map from option values to texts. Each setter reports its
 * change under a V_ constant. The group reports itself as not basic and belongs to the HIDDEN
 * component group, and clone gives the copy its own options map.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of toggle buttons of which one at most is selected. The options, when set, give the buttons
 * their values (keys) and texts.
 */
public class WButtonGroup extends WAbstractComponent
{
  public static final String V_SELECTED_BUTTON = "selectedButton";
  public static final String V_SELECTED_VALUE = "selectedValue";
  public static final String V_OPTIONS = "options";
  
  private String selectedButton;
  private Object selectedValue;
  /**
   * The LinkedHashMap keeps options in insertion order, but setOptions may replace it with any map
   * or with null.
   */
  private Map<Object, String> options = new LinkedHashMap<Object, String>();
  
  public WButtonGroup(String name)
  {
    super(name, "buttonGroup", WButtonGroupContext.class, Cres.get().getString("wButtonGroup"), null, "ls_widgets_button_group");
  }
  
  public String getSelectedButton()
  {
    return selectedButton;
  }
  
  public void setSelectedButton(String selectedButton)
  {
    String old = this.selectedButton;
    this.selectedButton = selectedButton;
    // Changing the selected button leaves selectedValue as it was, because the two properties are
    // set separately.
    firePropertyChange(V_SELECTED_BUTTON, old, selectedButton);
  }
  
  public Object getSelectedValue()
  {
    return selectedValue;
  }
  
  public void setSelectedValue(Object selectedValue)
  {
    Object old = this.selectedValue;
    this.selectedValue = selectedValue;
    firePropertyChange(V_SELECTED_VALUE, old, selectedValue);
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
   * Button groups are created by the widget for the toggle buttons naming them.
   */
  @Override
  public boolean isBasic()
  {
    return false;
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    // Overrides the CONTENT group that WComponent returns by default.
    return WidgetComponentFactory.ComponentGroup.HIDDEN;
  }
  
  @Override
  public WButtonGroup clone()
  {
    WButtonGroup clone = (WButtonGroup) super.clone();
    // The copied LinkedHashMap keeps the option order and keeps edits to the copy's options from
    // reaching the original; the keys and texts themselves are shared.
    clone.options = options != null ? new LinkedHashMap<Object, String>(options) : null;
    return clone;
  }
}
