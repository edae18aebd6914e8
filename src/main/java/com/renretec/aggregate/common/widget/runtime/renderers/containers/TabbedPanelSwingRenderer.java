/*
 * Keeps a JTabbedPane and the tabbed panel's active tab in step in both directions. compose
 * rebuilds the tabs from the viewer's child representations when a recompose is needed, then
 * selects the active tab. selectionListener writes the user's choice back to the component, and
 * componentPropertyChanged applies changes to the active tab, placement and layout policy on the
 * current pane. Whenever the code moves the selection itself, composing mutes the listener, and
 * each side writes only a value that differs, so a change does not echo back. Tabs are matched to
 * their WTabbedPanelTab by the identity of the Swing component the viewer returns for each child.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Renders a tabbed panel as a tabbed pane with one tab for each of its tab containers, in the
 * order of their indexes. The tab the user selects becomes the active tab of the component.
 */
public class TabbedPanelSwingRenderer extends ContainerSwingRenderer<WTabbedPanel, WTabbedPanelContext, JTabbedPane>
{
  /**
   * Set while the tabs are being built, so that the selections made meanwhile are not taken for
   * the user's.
   */
  private boolean composing;
  
  /**
   * Writes the user's tab choice to the component; the equality test stops a selection that
   * already matches from setting the same active tab again.
   */
  private final ChangeListener selectionListener = new ChangeListener()
  {
    public void stateChanged(ChangeEvent e)
    {
      if (composing)
      {
        return;
      }
      JTabbedPane pane = (JTabbedPane) e.getSource();
      // getSelectedIndex is -1 when the pane has no tabs; getTab then returns null and nothing is
      // written.
      WTabbedPanelTab tab = getTab(pane, pane.getSelectedIndex());
      if (tab != null && !tab.getName().equals(getComponent().getActiveTab()))
      {
        getComponent().setActiveTab(tab.getName());
      }
    }
  };
  
  public TabbedPanelSwingRenderer(WTabbedPanelContext context, AbstractSwingWidgetEngine engine)
  {
    super(context, engine);
  }
  
  @Override
  public JTabbedPane createRender()
  {
    // Placement and layout policy are read only once here; later changes arrive through
    // componentPropertyChanged.
    JTabbedPane pane = new JTabbedPane(getComponent().getTabPlacement(), getComponent().getTabLayoutPolicy());
    pane.setOpaque(false);
    pane.addChangeListener(selectionListener);
    return pane;
  }
  
  @Override
  protected boolean compose(JTabbedPane containerComponent)
  {
    // Without a viewer there are no child representations to add, so composing waits for a later
    // call, and false reports that nothing changed.
    if (getEngine() == null || getEngine().getViewer() == null)
    {
      return false;
    }
    
    if (!recomposeNeeded(containerComponent, getChildrenContexts()))
    {
      return false;
    }
    
    // Muted for both steps: emptying and refilling the pane moves its selection, and
    // selectActiveTab moves it again.
    composing = true;
    try
    {
      recreateTabs(containerComponent, getEngine().getViewer(), getComponentContext());
      // Must follow recreateTabs, because the tab indexes it searches only exist once the tabs are
      // added; if no tab carries the active name, the pane keeps the selection it got while
      // filling.
      selectActiveTab(containerComponent);
    }
    finally
    {
      composing = false;
    }
    
    // Cleared only after a successful rebuild, so an early return above leaves the recompose
    // pending.
    setShouldRecompose(false);
    return true;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    JTabbedPane pane = getCurrentRender();
    
    if (pane != null && WTabbedPanel.V_ACTIVE_TAB.equals(property))
    {
      composing = true;
      try
      {
        selectActiveTab(pane);
      }
      finally
      {
        composing = false;
      }
    }
    else if (pane != null && WTabbedPanel.V_TAB_PLACEMENT.equals(property))
    {
      pane.setTabPlacement(getComponent().getTabPlacement());
    }
    else if (pane != null && WTabbedPanel.V_LAYOUT_POLICY.equals(property))
    {
      pane.setTabLayoutPolicy(getComponent().getTabLayoutPolicy());
    }
    else
    {
      super.componentPropertyChanged(property);
    }
  }
  
  /**
   * Selects the first tab whose name equals the component's active tab; with a null active tab
   * nothing matches and the selection stays as it is.
   */
  private void selectActiveTab(JTabbedPane pane)
  {
    String active = getComponent().getActiveTab();
    for (int i = 0; i < pane.getTabCount(); i++)
    {
      WTabbedPanelTab tab = getTab(pane, i);
      if (tab != null && tab.getName().equals(active))
      {
        pane.setSelectedIndex(i);
        return;
      }
    }
  }
  
  private WTabbedPanelTab getTab(JTabbedPane pane, int index)
  {
    if (index < 0 || index >= pane.getTabCount())
    {
      return null;
    }
    Component tabComponent = pane.getComponentAt(index);
    for (WComponentContext child : getChildrenContexts())
    {
      // Matches by identity: the pane holds the very component the viewer returns for the child,
      // so the first child whose representation is that component is the tab.
      if (child.getComponent() instanceof WTabbedPanelTab && getEngine().getViewer().getComponentRepresentation(child) == tabComponent)
      {
        return (WTabbedPanelTab) child.getComponent();
      }
    }
    return null;
  }
  
  /**
   * Fills a tabbed pane with the representations of the tabs of a tabbed panel, in the order of
   * their indexes.
   */
  public static void recreateTabs(JTabbedPane pane, WidgetViewer viewer, WTabbedPanelContext context)
  {
    // Rebuilt from scratch every time, so the order and number of tabs always follow the current
    // children.
    pane.removeAll();
    
    List<WComponentContext> children = new ArrayList<WComponentContext>(viewer.getChildComponentContexts(context));
    // Children that are not dependent containers sort after all others; the sort is stable, so
    // equal indexes keep the viewer's order.
    Collections.sort(children, new Comparator<WComponentContext>()
    {
      public int compare(WComponentContext c1, WComponentContext c2)
      {
        // Integer.compare instead of subtraction: MAX_VALUE minus an index of -1 would overflow to
        // a negative number and invert the order.
        return Integer.compare(index(c1.getComponent()), index(c2.getComponent()));
      }
    });
    
    for (WComponentContext child : children)
    {
      Object representation = viewer.getComponentRepresentation(child);
      // Children that have no Swing component or are not tabs get no tab, so pane indexes can
      // differ from child positions.
      if (!(representation instanceof Component) || !(child.getComponent() instanceof WTabbedPanelTab))
      {
        continue;
      }
      WTabbedPanelTab tab = (WTabbedPanelTab) child.getComponent();
      pane.addTab(tab.getTitle(), (Component) representation);
      reviewTabProperties(pane, pane.getTabCount() - 1, tab);
    }
  }
  
  private static int index(WComponent component)
  {
    return component instanceof WDependentContainer ? ((WDependentContainer) component).getIndex() : Integer.MAX_VALUE;
  }
  
  /**
   * Shows the title, icon, tooltip, colors and state of a tab on the tab of the pane at the given
   * index.
   */
  public static void reviewTabProperties(JTabbedPane pane, int index, WTabbedPanelTab tab)
  {
    if (index < 0 || index >= pane.getTabCount())
    {
      return;
    }
    pane.setTitleAt(index, tab.getTitle());
    Data icon = tab.getIcon();
    // A missing icon, or an icon without bytes, clears the tab's icon rather than keeping the old
    // one.
    pane.setIconAt(index, icon != null && icon.getData() != null ? new ImageIcon(icon.getData()) : null);
    pane.setToolTipTextAt(index, tab.getToolTipText());
    pane.setForegroundAt(index, tab.getForeground());
    pane.setBackgroundAt(index, tab.getBackground());
    pane.setEnabledAt(index, tab.isEnabled());
  }
}
