/*
 * Checks that the Swing renderer of a list keeps the selected item when the component's list items
 * are replaced. The list sits in a template's root panel with items "a" and "b" and "B" selected,
 * and is rendered once. Its items are then replaced by a copy with "c" appended, and the renderer
 * is told of it by property name. Both the component's selection and the JList's selected index
 * must still point at "B".
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JList;

import org.junit.Test;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.context.WListContext;

public class TestListSwingRenderer
{
  @Test
  public void testSelectionKeptWhenListItemsChange()
  {
    WidgetTemplate template = new WidgetTemplate();
    WList list = new WList("list1");
    template.getRootPanel().add(list);
    Map<String, Object> items = new LinkedHashMap<String, Object>();
    items.put("a", "A");
    items.put("b", "B");
    list.setListItems(items);
    // The selection holds item values ("B"), not their keys.
    list.setSelectedItems(new LinkedList<Object>(Arrays.asList("B")));
    
    ListSwingRenderer renderer = new ListSwingRenderer(new WListContext(list, template), null);
    // The JList is taken before the change so the assertion checks that the same component was
    // updated.
    JList render = renderer.getRender();
    
    Map<String, Object> refreshed = new LinkedHashMap<String, Object>(items);
    refreshed.put("c", "C");
    list.setListItems(refreshed);
    renderer.componentPropertyChanged("listItems");
    
    assertEquals(Arrays.asList("B"), list.getSelectedItems());
    // Index 1, as LinkedHashMap keeps the insertion order a, b, c and "B" stays second.
    assertEquals(1, render.getSelectedIndex());
  }
}
