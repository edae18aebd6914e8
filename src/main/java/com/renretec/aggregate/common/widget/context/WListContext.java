/*
 * Declares a list widget's properties and its selection event, and turns Swing list selection
 * changes into that event. Items form a key/value map, and the selected items form a table of
 * values with any number of rows. Selection mode and orientation are selection fields keyed by
 * Swing constants; the static block fills them along with the event format. fireListSelection is
 * the bridge: a caller passes each ListSelectionEvent and gets back the Event produced by
 * fireEvent. The formats and ED_LIST_SELECTION are static and shared by all list contexts.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * Context of a list: its items (keys with values), the selected values and the selection events.
 */
public class WListContext extends WAbstractContext<WComponentContext, WList>
{
  public static final String V_LIST_ITEMS = "listItems";
  public static final String V_SELECTED_ITEMS = "selectedItems";
  
  /**
   * The same name is used by ED_LIST_SELECTION and passed to fireEvent in fireListSelection.
   */
  public static final String E_LIST_SELECTION = "listSelection";
  
  public static final String EF_FIRST_INDEX = "firstIndex";
  public static final String EF_LAST_INDEX = "lastIndex";
  public static final String EF_ADJUSTING = "adjusting";
  
  public static final TableFormat VFT_LIST_ITEMS = createMapFormat(FieldFormat.create("<key><S><D=" + Cres.get().getString("description") + ">"),
      FieldFormat.create("<value><S><F=N><D=" + Cres.get().getString("value") + ">"));
  /**
   * Its bounds are 0 and Integer.MAX_VALUE rather than 1 and 1, so both an empty selection and any
   * number of selected values fit.
   */
  public static final TableFormat VFT_SELECTED_ITEMS = new TableFormat(0, Integer.MAX_VALUE, "<value><S><F=N><D=" + Cres.get().getString("value") + ">");
  /**
   * The lower limit of -1 lets the row count be non-positive; in Swing, a JList with a wrap
   * orientation then fits as many rows as the available space allows.
   */
  public static final TableFormat VFT_VISIBLE_ROW_COUNT = new TableFormat(1, 1, "<visibleRowCount><I><A=8><V=<L=-1 1000>>");
  public static final TableFormat VFT_SELECTION_MODE = new TableFormat(1, 1);
  public static final TableFormat VFT_LAYOUT_ORIENTATION = new TableFormat(1, 1);
  
  /**
   * Created empty; the static block adds first index, last index and adjusting, in that order.
   */
  public static final TableFormat EFT_LIST_SELECTION = new TableFormat(1, 1);
  
  /**
   * Final and blank, so Java requires the static block to assign it exactly once.
   */
  public static final EventDefinition ED_LIST_SELECTION;
  
  static
  {
    // The A= entry is MULTIPLE_INTERVAL_SELECTION, the last of the three keys listed below.
    FieldFormat<Integer> mode = FieldFormat.create("<selectionMode><I><A=" + ListSelectionModel.MULTIPLE_INTERVAL_SELECTION + ">");
    Map<Integer, String> modes = new LinkedHashMap<Integer, String>();
    modes.put(ListSelectionModel.SINGLE_SELECTION, Res.get().getString("wSingleSelection"));
    modes.put(ListSelectionModel.SINGLE_INTERVAL_SELECTION, Res.get().getString("wSingleIntervalSelection"));
    modes.put(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, Res.get().getString("wMultipleIntervalSelection"));
    mode.setSelectionValues(modes);
    VFT_SELECTION_MODE.addField(mode);
    
    // The A= value of 0 matches JList.VERTICAL, whose value is 0.
    FieldFormat<Integer> orientation = FieldFormat.create("<layoutOrientation><I><A=0>");
    Map<Integer, String> orientations = new LinkedHashMap<Integer, String>();
    orientations.put(JList.VERTICAL, Res.get().getString("wVertical"));
    orientations.put(JList.VERTICAL_WRAP, Res.get().getString("wVerticalWrap"));
    orientations.put(JList.HORIZONTAL_WRAP, Res.get().getString("wHorizontalWrap"));
    orientation.setSelectionValues(orientations);
    VFT_LAYOUT_ORIENTATION.addField(orientation);
    
    EFT_LIST_SELECTION.addField('I', EF_FIRST_INDEX, Res.get().getString("wFirstIndex"));
    EFT_LIST_SELECTION.addField('I', EF_LAST_INDEX, Res.get().getString("wLastIndex"));
    EFT_LIST_SELECTION.addField('B', EF_ADJUSTING, Res.get().getString("wIsAdjusting"));
    
    // Built after the three fields are added, so the definition receives the completed format.
    ED_LIST_SELECTION = new EventDefinition(E_LIST_SELECTION, EFT_LIST_SELECTION, Res.get().getString("wListSelection"), "default");
  }
  
  public WListContext(WList component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_LIST_ITEMS, Res.get().getString("wListItems"), VFT_LIST_ITEMS);
    // selectedItems alone is registered through the longer overload with null and true.
    addComponentPropertyDefinition(V_SELECTED_ITEMS, Res.get().getString("wSelectedItems"), VFT_SELECTED_ITEMS, null, true);
    addComponentPropertyDefinition("visibleRowCount", Res.get().getString("wVisibleRowCount"), VFT_VISIBLE_ROW_COUNT);
    addComponentPropertyDefinition("selectionMode", Res.get().getString("wSelectionMode"), VFT_SELECTION_MODE);
    addComponentPropertyDefinition("layoutOrientation", Res.get().getString("wLayoutOrientation"), VFT_LAYOUT_ORIENTATION);
    addEventDefinition(ED_LIST_SELECTION);
  }
  
  /**
   * Fires the list selection event for a change of the list's selection.
   */
  public Event fireListSelection(ListSelectionEvent e)
  {
    // Values are set by the same name constants the static block used to add the fields, so the
    // two must stay in step.
    DataRecord rec = new DataRecord(EFT_LIST_SELECTION);
    // The first and last index bound the rows whose selection may have changed, not the selected
    // rows; moving the selection from row 2 to row 5 gives 2 and 5.
    rec.setValue(EF_FIRST_INDEX, e.getFirstIndex());
    rec.setValue(EF_LAST_INDEX, e.getLastIndex());
    // True while Swing reports a series of changes that is still in progress, such as during a
    // mouse drag.
    rec.setValue(EF_ADJUSTING, e.getValueIsAdjusting());
    // rec.wrap() turns the single record into the event data; the returned Event is whatever
    // fireEvent produces.
    return fireEvent(E_LIST_SELECTION, rec.wrap());
  }
}
