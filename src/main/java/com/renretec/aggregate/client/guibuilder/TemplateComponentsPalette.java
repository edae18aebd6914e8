/*
 * Shows every template component in a dockable palette, with one scrollable toolbar tab per
 * component group that has members. Groups are taken in the order of TOOL_BAR_NAMES_BY_GROUP's
 * keys, the same order the popup menu's Create submenu uses. The components shown are also
 * collected in componentSet, so that initDNDSource can later make each palette entry a drag source
 * for copying.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class TemplateComponentsPalette extends InternalFrame
{

  public static final String PALETTE_KEY = "Palette";
  /**
   * Filled by initView, so initDNDSource only covers components that a tab actually shows; being a
   * HashSet, it holds each component only once.
   */
  private Set<TemplateComponent> componentSet = new HashSet<>();
 
  public TemplateComponentsPalette(WindowLocation location)
  {
    // Registers the frame under PALETTE_KEY with a localized title; the flags and the last string
    // are passed to InternalFrame unchanged.
    super(PALETTE_KEY, Pres.get().getString("gbComponentPalette"), location, null, false, false, "cl_gui_builder_component_palette");
    initView();
  }

  private void initView()
  {
    JTabbedPane palettePane = new JTabbedPane(JTabbedPane.TOP);
    palettePane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> templateComponentsByGroup = TemplateComponentFactory.getTemplateComponentsByGroup();
    
    for (final WidgetComponentFactory.ComponentGroup group : WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.keySet())
    {      
      Collection<TemplateComponent> templateComponents = templateComponentsByGroup.get(group);
      
      if (!templateComponents.isEmpty())
      {        
        JToolBar groupToolBar = new JToolBar();
        groupToolBar.setLayout(new BoxLayout(groupToolBar, BoxLayout.X_AXIS));      
        
        // A separator goes only between entries; iterator.hasNext() is false after the last entry,
        // so no trailing separator is added.
        for (Iterator iterator = templateComponents.iterator(); iterator.hasNext();)
        {
          TemplateComponent templateComponent = (TemplateComponent) iterator.next();
          groupToolBar.add(templateComponent.getPalleteRepresentation());
          
          if (iterator.hasNext())
          {
            groupToolBar.addSeparator();
          }
        }
        groupToolBar.setFloatable(false);
        componentSet.addAll(templateComponents);
        
        JScrollPane groupToolBarScroll = new JScrollPane(groupToolBar, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // Each scroll arrow click moves by a tenth of the toolbar's preferred width; for an
        // 800-pixel toolbar that is 80 pixels.
        groupToolBarScroll.getHorizontalScrollBar().setUnitIncrement((int) groupToolBar.getPreferredSize().getWidth() / 10);
              
        palettePane.addTab(WidgetComponentFactory.TOOL_BAR_NAMES_BY_GROUP.get(group), groupToolBarScroll);
      }
    }
    
    add(palettePane);
  }
  
  /**
   * Must be called after construction; each shown component gets a
   * TemplateComponentTransferHandler and the viewer's shared drag adapter, so dragging a palette
   * entry starts a copy.
   */
  public void initDNDSource()
  {    
    for (TemplateComponent comp : componentSet)
    {
      initDNDSource(comp);
    }
  }
  
  public void initDNDSource(TemplateComponent comp)
  {
    comp.getPalleteRepresentation().setTransferHandler(new TemplateComponentTransferHandler());
    comp.getPalleteRepresentation().addMouseMotionListener(WorkFormViewer.dragMouseCopyAdapter); 
  }
}
