/*
 * Renders a WList as a JList whose model holds the keys of the component's item map, and keeps
 * selection in step both ways. User selections are translated from keys to mapped values and
 * written to the component. Component property changes push items and selections back into the
 * JList through the static helpers. The listener is attached only in interactive mode and is
 * detached when the list is replaced or the renderer stops.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WList;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WListContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSwingRenderer extends DefaultSwingComponentRenderer<WList, WListContext, JList, SwingRendererSupport>
{
  
  private ListSelectionListener listener = new ListSelectionListener()
  {
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
      getComponentContext().fireListSelection(e);
      
      List<Object> selectedKeys = Arrays.asList(list.getSelectedValues());
      
      List<Object> values = new LinkedList<Object>();
      
      Map<String, Object> listItems = getComponent().getListItems();
      
      // Values are collected in map iteration order, not selection order, and the scan stops once
      // as many values as selected keys are found. With items a->1, b->2, c->3 and c, a selected,
      // values is [1, 3].
      for (Object key : listItems.keySet())
      {
        if (!selectedKeys.contains(key))
          continue;
        
        values.add(listItems.get(key));
        
        if (values.size() == selectedKeys.size())
          break;
      }
      
      List<Object> selectedItems = getComponent().getSelectedItems();
      
      // Same size and same members means nothing changed, so the component is not updated again.
      if (selectedItems.size() == values.size() && selectedItems.containsAll(values))
        return;
      
      getComponent().setSelectedItems(values);
    }
  };
  
  private JList list;
  
  public ListSwingRenderer(WListContext list, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext) list, engine);
  }
  
  @Override
  public JList createRender()
  {
    // The previous JList drops the listener so it no longer writes selections into the component
    // after being replaced.
    if (getRendererSupport().isInteractive() && list != null)
      list.removeListSelectionListener(listener);
    
    list = new JList();
    
    list.setAutoscrolls(true);
    
    WList listComponent = getComponentContext().getComponent();
    
    setListModel(listComponent.getListItems(), list);
    
    list.setLayoutOrientation(listComponent.getLayoutOrientation());
    list.setSelectionMode(listComponent.getSelectionMode());
    
    if (getRendererSupport().isInteractive())
      list.addListSelectionListener(listener);
    
    return list;
  }
  
  @Override
  public void componentPropertyChanged(String prop)
  {
    listPropertyChanged(getComponentContext(), prop, (JList) getRender());
    
    super.componentPropertyChanged(prop);
  }
  
  @Override
  public void stop()
  {
    if (getRendererSupport().isInteractive() && list != null)
      list.removeListSelectionListener(listener);
    
    super.stop();
  }
  
  public static void setListSelections(JList list, List selected, Map listItems)
  {
    int j = 0;
    int[] inds = new int[selected.size()];
    
    for (Object val : selected)
    {
      int index = -1;
      
      // Each selected value maps to the first key whose mapped value equals it, and values with no
      // match are skipped. With model [a, b, c], a->1, b->2, c->3 and selected [3, 9], inds
      // becomes [2].
      for (int i = 0; i < list.getModel().getSize(); i++)
      {
        Object key = list.getModel().getElementAt(i);
        
        if (val.equals(listItems.get(key)))
        {
          index = i;
          break;
        }
      }
      
      if (index != -1)
      {
        inds[j] = index;
        j++;
      }
    }
    
    inds = Arrays.copyOf(inds, j);
    
    // Setting indices only when they differ avoids a redundant selection event.
    if (!Arrays.equals(list.getSelectedIndices(), inds))
      list.setSelectedIndices(inds);
  }
  
  public static void setListModel(Map items, JList list)
  {
    // A null map leaves the current model in place.
    if (items != null)
    {
      DefaultListModel model = new DefaultListModel();
      
      for (Object s : items.keySet())
      {
        model.addElement(s);
      }
      
      list.setModel(model);
    }
  }

  
  public static void listPropertyChanged(WListContext listContext, String prop, JList list)
  {
    if (prop.equals("listItems"))
    {
      // setModel clears the JList selection, which can reach the listener and overwrite the
      // component's selected items, so they are copied first and reapplied to the new items.
      List<Object> selected = new LinkedList<Object>(((WList)listContext.getComponent()).getSelectedItems());
      setListModel(((WList)listContext.getComponent()).getListItems(), list);
      setListSelections(list, selected, ((WList)listContext.getComponent()).getListItems());
    }
    else if (prop.equals("selectedItems"))
    {
      setListSelections(list, ((WList)listContext.getComponent()).getSelectedItems(), ((WList)listContext.getComponent()).getListItems());
    }
  }

}
