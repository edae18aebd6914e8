/*
 * Models a list widget as a set of bean-style properties: a map of item names to values, visible
 * row count, selection mode, layout orientation and the selected items. Each setter keeps the old
 * value, stores the new one and passes both to firePropertyChange. The constructor seeds one item
 * and a one-element selection through those setters. clone gives the copy its own item map and
 * selection list.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.widget.context.WListContext;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WList extends WAbstractComponent
{
  private Map<String, Object> listItems = new LinkedHashMap<String, Object>();
  private int visibleRowCount;
  private int selectionMode;
  private int layoutOrientation;
  private List<Object> selectedItems = new LinkedList<Object>();
  
  public WList(String name)
  {
    super(name, "list", WListContext.class, Cres.get().getString("wList"), "gb_component_list", "ls_widgets_list");
    
    // This local map hides the field of the same name; passing it through setListItems raises a
    // listItems change during construction, just as a later edit would.
    LinkedHashMap<String, Object> listItems = new LinkedHashMap<String, Object>();
    listItems.put("Item1", 0);
    setListItems(listItems);
    // The -1 is stored as given; none of the int setters here check ranges.
    setVisibleRowCount(-1);
    
    // The seeded selection holds the value 0, the same value stored under "Item1" above.
    List<Object> si = new LinkedList<Object>();
    si.add(0);
    setSelectedItems(si);
  }
  
  public Map<String, Object> getListItems()
  {
    return listItems;
  }
  
  public void setListItems(Map<String, Object> listItems)
  {
    Map<String, Object> oldLI = this.listItems;
    this.listItems = listItems;
    firePropertyChange("listItems", oldLI, listItems);
  }
  
  public int getVisibleRowCount()
  {
    return visibleRowCount;
  }
  
  public void setVisibleRowCount(int visibleRowCount)
  {
    int oldVRC = this.visibleRowCount;
    this.visibleRowCount = visibleRowCount;
    firePropertyChange("visibleRowCount", oldVRC, visibleRowCount);
  }
  
  public int getSelectionMode()
  {
    return selectionMode;
  }
  
  public void setSelectionMode(int selectionMode)
  {
    int oldSelectionMode = this.selectionMode;
    this.selectionMode = selectionMode;
    firePropertyChange("selectionMode", oldSelectionMode, selectionMode);
  }
  
  public int getLayoutOrientation()
  {
    return layoutOrientation;
  }
  
  public void setLayoutOrientation(int layoutOrientation)
  {
    int oldLO = this.layoutOrientation;
    this.layoutOrientation = layoutOrientation;
    firePropertyChange("layoutOrientation", oldLO, layoutOrientation);
  }

  public List<Object> getSelectedItems()
  {
    return selectedItems;
  }
  
  public void setSelectedItems(List<Object> selectedItems)
  {
    List<Object> oldSI = this.selectedItems;
    this.selectedItems = selectedItems;
    firePropertyChange("selectedItems", oldSI, selectedItems);
    // One change is reported under two names, "selectedItems" and "selectedItem", with the same
    // old and new lists, so listeners registered on either name are told.
    firePropertyChange("selectedItem", oldSI, selectedItems);
  }
  
  @Override
  public WList clone()
  {
    WList clone = (WList)super.clone();
    // Both collections are reassigned to what CloneUtils.deepClone returns for this widget's map
    // and list, instead of keeping the references that super.clone brings over.
    clone.listItems = CloneUtils.deepClone(listItems);
    clone.selectedItems = CloneUtils.deepClone(selectedItems);
    return clone;
  }
}
