/*
 * Renders a list widget as a Swing JList whose elements are the keys of the component's item map,
 * while the component's selection holds the mapped values. The static helpers translate between
 * the two. setListModel loads the keys, setListSelections turns selected values into list indices,
 * and the selection listener turns selected keys back into values for the component. The listener
 * is attached only in interactive mode and is detached on re-creation and on stop, so at most one
 * list receives it.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WList;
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
            // The context is told of the raw event before the component's selection is updated.
            getComponentContext().fireListSelection(e);
            
            // Map the keys selected in the list to item values of the component
            List<Object> selectedKeys = list.getSelectedValuesList();
            List<Object> values = new LinkedList<Object>();
            
            Map<String, Object> listItems = getComponent().getListItems();
            
            // Values follow map iteration order, not selection order, and the loop stops once as
            // many values as selected keys are found. For items {a=1, b=2, c=3} and selected keys
            // [c, a], values become [1, 3].
            for (Object key : listItems.keySet())
            {
                if (!selectedKeys.contains(key))
                {
                    continue;
                }
                
                values.add(listItems.get(key));
                
                if (values.size() == selectedKeys.size())
                {
                    break;
                }
            }
            
            List<Object> selectedItems = getComponent().getSelectedItems();

            // An unchanged selection is not written back, so setSelectedItems is skipped when the
            // list merely echoes what the component already holds.
            if (selectedItems.size() == values.size() && selectedItems.containsAll(values))
            {
                return;
            }
            
            getComponent().setSelectedItems(values);
        }
        
    };
    private JList list;
    
    public ListSwingRenderer(WListContext list, AbstractSwingWidgetEngine engine)
    {
        super(list, engine);
    }
    
    @Override
    public JList createRender()
    {
        // On a repeated createRender the old list loses the listener, so it no longer updates the
        // component.
        if (getRendererSupport().isInteractive() && list != null)
        {
            list.removeListSelectionListener(listener);

        }
        
        list = new JList();
        list.setAutoscrolls(true);
        
        WList listComponent = getComponentContext().getComponent();
        setListModel(listComponent.getListItems(), list);
        list.setLayoutOrientation(listComponent.getLayoutOrientation());
        list.setSelectionMode(listComponent.getSelectionMode());
        // The selection is set before the listener is added, so the initial selection does not
        // fire it.
        setListSelections(list, listComponent.getSelectedItems(), listComponent.getListItems());
        
        if (getRendererSupport().isInteractive())
        {
            list.addListSelectionListener(listener);

        }
        return list;
    }
    
    @Override
    public void componentPropertyChanged(String prop)
    {
        listPropertyChanged(getComponentContext(), prop, getRender());
        super.componentPropertyChanged(prop);
    }
    
    @Override
    public void stop()
    {
        // The listener is removed before the superclass stops.
        if (getRendererSupport().isInteractive() && list != null)
        {
            list.removeListSelectionListener(listener);
            
        }
        
        super.stop();
    }
    
    /**
     * Each selected value is matched against the mapped value of every key, in model order. The
     * first match gives the index, and values with no matching key are dropped. With items {a=1,
     * b=2, c=3} and selected [3, 9], inds starts as [2, 0] and is trimmed to [2].
     */
    public static void setListSelections(JList list, List selected, Map listItems)
    {
        int j = 0;
        int inds[] = new int[selected.size()];

        for (Object val : selected) {
            int index = -1;
            for (int i = 0; i < list.getModel().getSize(); i++) {
                Object key = list.getModel().getElementAt(i);

                if (val.equals(listItems.get(key))) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                inds[j] = index;
                j++;
            }
        }

        // Keep only the indices actually found
        inds = Arrays.copyOf(inds, j);

        // Only a differing selection is applied, which avoids firing selection events when nothing
        // changed.
        if (!Arrays.equals(list.getSelectedIndices(), inds))
        {
            list.setSelectedIndices(inds);
        }
    }
    
    public static void setListModel(Map items, JList list)
    {
        // A null map leaves the current model in place.
        if (items != null)
        {
            DefaultListModel model = new DefaultListModel();
            
            for (Object s : items.keySet())
                model.addElement(s);
            
            list.setModel(model);
        }
    }
    
    public static void listPropertyChanged(WListContext listContext, String prop, JList list)
    {
        if (prop.equals("listItems"))
        {
            // The selection is copied before the model is replaced. JList.setModel clears the
            // selection, and the listener may then write an empty selection back to the component;
            // the copy is reapplied to the new keys.
            List<Object> selected = new LinkedList<Object>(listContext.getComponent().getSelectedItems());
            setListModel(listContext.getComponent().getListItems(), list);
            setListSelections(list, selected, listContext.getComponent().getListItems());
        }
        else if (prop.equals("selectedItems"))
        {
            setListSelections(list, listContext.getComponent().getSelectedItems(), listContext.getComponent().getListItems());
        }
    }
    
}
