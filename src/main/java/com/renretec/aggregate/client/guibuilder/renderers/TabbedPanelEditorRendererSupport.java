/*
 * Builds the designer-mode editing view of a tabbed panel by placing a freshly built JTabbedPane
 * inside the editable component and keeping it in step with the panel model. A listener on the
 * panel reacts to "children" changes by rebuilding the view and attaching a second listener to the
 * new child, and that second listener rebuilds on "index" changes. Each rebuild strips mouse
 * listeners from the old tabbed pane and copies the editable component's mouse listeners onto the
 * new one, so designer mouse handling also works over the tabs. Before the production panel is
 * handed out, the tabs are checked against the child contexts, and the pane is rebuilt if any
 * child has no tab. The field tabbedPane is shared by every step and is replaced on each rebuild.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.TabbedPanelEditableComponent;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelTabContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.TabbedPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabbedPanelEditorRendererSupport extends DependentContainersHolderEditorRendererSupport<WTabbedPanel, WTabbedPanelContext, TabbedPanelEditableComponent, JComponent>
{
  private JTabbedPane tabbedPane;
  /**
   * True only while reviewTabbedPane runs; getProduction skips the review when it is set, so a
   * review never starts inside another.
   */
  private boolean reviewStarted;
  
  /**
   * Name of the child whose tab should be selected; it is kept across rebuilds, so the selected
   * tab survives recreation of the pane.
   */
  private String activeSubcontainer;
  /**
   * A single cell at 0,0 with full weight in both directions and BOTH fill, shared by every
   * instance, so the tabbed pane stretches over all the space the editable component gives it.
   */
  private static final GridBagConstraints INTERNAL_CONSTRAINTS = new GridBagConstraints();
  static
  {
    INTERNAL_CONSTRAINTS.gridx = 0;
    INTERNAL_CONSTRAINTS.gridy = 0;
    INTERNAL_CONSTRAINTS.weightx = 1.0;
    INTERNAL_CONSTRAINTS.weighty = 1.0;
    INTERNAL_CONSTRAINTS.fill = GridBagConstraints.BOTH;
  }

  /**
   * Attached to each child reported through childrenListener; a change of that child's "index"
   * rebuilds the view so the tab order follows the model.
   */
  private PropertyChangeListener indexPropListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (evt.getPropertyName().equals("index"))
      {
        recreateEditableComponent();
      }
    }
  };

  /**
   * Registered on the panel in the constructor and removed in stop; each "children" change
   * rebuilds the view and resets the height.
   */
  private PropertyChangeListener childrenListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ("children".equals(evt.getPropertyName()))
      {
        recreateEditableComponent();
        resetHeight();
        
        // The event's new value is taken as the added child; a null new value skips the listener
        // step.
        WComponent comp = (WComponent) evt.getNewValue();
        
        if (comp != null)
        {
          // Removing before adding means a child reported more than once still holds the index
          // listener only once.
          comp.removePropertyChangeListener(indexPropListener);
          comp.addPropertyChangeListener(indexPropListener);
        }
      }
    }
  };

  public TabbedPanelEditorRendererSupport(AbstractSwingRenderer<WTabbedPanel, WTabbedPanelContext, JComponent, SwingRendererSupport> renderer)
  {
    super(renderer);
    renderer.getComponent().addPropertyChangeListener(childrenListener);
  }

  @Override
  protected TabbedPanelEditableComponent createEditableComponent()
  {
    TabbedPanelEditableComponent tec = new TabbedPanelEditableComponent(getGuiBuilder().getWorkPane(),
        (WDependentContainersHolderContext) getRenderer().getComponentContext());
    
    recreateTabbedPane(tec);
    
    return tec;
  }
  
  /**
   * Replaces tabbedPane with a new pane that uses the model's layout policy and placement, fills
   * it with tabs through TabbedPanelSwingRenderer, then selects the tab of activeSubcontainer and
   * swaps the new pane into tec.
   */
  private void recreateTabbedPane(TabbedPanelEditableComponent tec)
  {
    tabbedPane = new JTabbedPane();
    tabbedPane.setOpaque(false);
    
    tabbedPane.setTabLayoutPolicy((getRenderer().getComponentContext().getComponent()).getTabLayoutPolicy());
    tabbedPane.setTabPlacement(getRenderer().getComponentContext().getComponent().getTabPlacement());

    TabbedPanelSwingRenderer.recreateTabs(tabbedPane, getGuiBuilder().getViewer(), getRenderer().getComponentContext());
    
    Collection ch = getRenderer().getComponent().getChildren();
    
    // With no choice yet, the first child in the children collection becomes active; with no
    // children the name stays null and no tab is selected here.
    if (activeSubcontainer == null && !ch.isEmpty())
    {
      WComponent comp = (WComponent) ch.toArray()[0];
      activeSubcontainer = comp.getName();
    }
    
    // The last selected node that lies inside one of the tabs determines the active tab
    for (TemplateResourcesTreeModel.TemplateResourceNode node : getGuiBuilder().getWorkPane().getSelectedNodes())
    {
      for (WComponent child : getRenderer().getComponent().getChildren())
      {
        if (getGuiBuilder().getDataModel().isDescendant(node.getResource().getID(), child.getName()))
        {
          activeSubcontainer = child.getName();
          
          break;
        }
      }
    }
    
    if (activeSubcontainer != null)
    {
      WComponentContext cdc = getGuiBuilder().getViewer().getComponentContextByName(activeSubcontainer);
      
      if (cdc != null)
      {
        // The tab is selected only if the child's Swing representation is a direct component of
        // the new pane; otherwise the pane keeps its own default selection.
        if (tabbedPane.getComponentCount() > 0)
        {
          JComponent comp = getGuiBuilder().getViewer().getComponentRepresentation(cdc);
          
          for (Component child : tabbedPane.getComponents())
          {
            if (child == comp)
            {
              tabbedPane.setSelectedComponent(comp);
              
              break;
            }
          }
        }
      }
    }
    
    // Clears the previous tabbed pane out of tec, so the editable component holds only the new
    // one.
    tec.removeAll();
    
    tec.add(tabbedPane, INTERNAL_CONSTRAINTS);
  }
  
  @Override
  public void recreateEditableComponent()
  {
    // Listeners are stripped from the current pane before the superclass rebuilds, so the old pane
    // keeps no designer handlers.
    removeListeners();
    
    super.recreateEditableComponent();
    
    // The sizes and insets listener is taken off the editable component so the copy loops below
    // skip it; it is then added to the tabbed pane by itself.
    getEditableComponent().removeMouseListener(getGuiBuilder().getWorkPane().getSizesInsetsEditingListener());
    
    MouseListener[] l = getEditableComponent().getMouseListeners();
    
    // The tabbed pane covers the editable component, so copying its mouse and motion listeners
    // lets presses and drags over the tabs reach the same designer handlers.
    for (MouseListener ml : l)
    {
      tabbedPane.addMouseListener(ml);
    }
    
    MouseMotionListener[] ml = getEditableComponent().getMouseMotionListeners();
    
    for (MouseMotionListener mml : ml)
    {
      tabbedPane.addMouseMotionListener(mml);
    }
    
    tabbedPane.addMouseListener(getGuiBuilder().getWorkPane().getSizesInsetsEditingListener());
    
    tabbedPane.setBackground(getRenderer().getComponentContext().getComponent().getBackground());
    getEditableComponent().setBackground(getRenderer().getComponentContext().getComponent().getBackground());
  }
  
  @Override
  public void stop()
  {
    super.stop();
    
    getRenderer().getComponent().removePropertyChangeListener(childrenListener);
    
    for (WComponent child : getRenderer().getComponent().getChildren())
    {
      child.removePropertyChangeListener(indexPropListener);
    }
    
    removeListeners();
  }

  /**
   * Does nothing before the first pane exists; otherwise it removes every mouse and motion
   * listener from the pane, copied ones included.
   */
  private void removeListeners()
  {
    if (tabbedPane != null)
    {
      tabbedPane.removeMouseListener(getGuiBuilder().getWorkPane().getSizesInsetsEditingListener());
      
      MouseListener[] l = tabbedPane.getMouseListeners();
      
      for (MouseListener ml : l)
      {
        tabbedPane.removeMouseListener(ml);
      }
      
      MouseMotionListener[] ml = tabbedPane.getMouseMotionListeners();
      
      for (MouseMotionListener mml : ml)
      {
        tabbedPane.removeMouseMotionListener(mml);
      }
    }
  }

  /**
   * A background change is applied to both components without a rebuild; activeTab, tabPlacement
   * and tabLayoutPolicy rebuild the whole view; every property then goes to the superclass.
   */
  public void componentPropertyChanged(String prop)
  {
    if (prop.equals("background"))
    {
      tabbedPane.setBackground(getRenderer().getComponentContext().getComponent().getBackground());
      getEditableComponent().setBackground(getRenderer().getComponentContext().getComponent().getBackground());
      
      // The superclass is passed an empty property name instead of "background", since the colour
      // is already applied above.
      prop = "";
    }
    else if (prop.equals("activeTab") || "tabPlacement".equals(prop) || "tabLayoutPolicy".equals(prop))
    {
      recreateEditableComponent();
    }
    
    super.componentPropertyChanged(prop);
  }

  public JPanel getProduction()
  {
    if (!reviewStarted)
    {
      reviewTabbedPane();
    }
    
    return super.getProduction();
  }

  /**
   * For each child context it scans the tabs for that child's Swing representation; a match gets
   * its tab properties refreshed, and the first child with no tab stops the scan and rebuilds the
   * whole pane. Example: three child contexts and two tabs means one child is missing, so the pane
   * is recreated.
   */
  private void reviewTabbedPane()
  {
    reviewStarted = true;
    
    try
    {
      boolean recreate = false;
      
      for (WComponentContext<?, ?> child : getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext()))
      {
        boolean present = false;
        
        for (int index = 0; index < tabbedPane.getTabCount(); index++)
        {
          Component cmp = tabbedPane.getComponentAt(index);
          
          if (cmp == getGuiBuilder().getViewer().getComponentRepresentation(child))
          {
            present = true;
            
            // Each child of the panel is taken to be a tab context here.
            TabbedPanelSwingRenderer.reviewTabProperties(tabbedPane, index, ((WTabbedPanelTabContext) child).getComponent());
            
            break;
          }
        }
        
        if (!present)
        {
          recreate = true;
          
          break;
        }
      }
      
      if (recreate)
      {
        recreateTabbedPane(getEditableComponent());
      }
    }
    finally
    {
      // Reset in finally so an exception during the review does not leave later reviews blocked.
      reviewStarted = false;
    }
  }

  @Override
  public void reinitConstraints()
  {
    super.reinitConstraints();
    
    // After the superclass resets constraints, the editable component is sized to match the panel
    // model.
    WidgetComponentRendererUtilities.setRendererSize(getEditableComponent(), getRenderer().getComponent());
  }

  @Override
  public void initView()
  {
    super.initView();
    refreshParentWidth();
  }
}
