/*
 * Builds a Swing panel that stacks child renders over each other with an OverlayLayout, adding
 * them in ascending order of their layer index. Child contexts come from the engine's viewer, so
 * nothing is composed while no viewer is set; otherwise the panel is emptied and refilled only
 * when a recompose is judged necessary.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class LayeredPanelSwingRenderer extends ContainerSwingRenderer<WDependentContainersHolder, WDependentContainersHolderContext<WComponentContext, WDependentContainersHolder>, JPanel>
{

  public LayeredPanelSwingRenderer(WDependentContainersHolderContext context, AbstractSwingWidgetEngine engine)
  {
    super(context, engine);
  }
  
  @Override
  protected boolean compose(JPanel containerComponent)
  {
    if (getEngine().getViewer() == null)
      return false;
    
    List<WComponentContext> children = getEngine().getViewer().getChildComponentContexts(getComponentContext());
    
    List<WComponentContext> subChildren = new LinkedList<WComponentContext>();
    
    // Every child context must be a WContainerContext, and below every child component must be a
    // WDependentContainer, or the casts fail.
    for(WComponentContext child : children)
      subChildren.addAll(getEngine().getViewer().getChildComponentContexts((WContainerContext) child));
    
    if (!recomposeNeeded(containerComponent, subChildren))
      return false;
    
    containerComponent.removeAll();
    
    // Add children in ascending order of their layer index
    while (children.size() > 0)
    {
      // Selection sort: each pass finds the smallest index, and the strict comparison keeps the
      // earliest of equal indices. Removing that child each pass ends the loop once children is
      // empty. For indices 2, 0, 1 the panel receives 0, then 1, then 2.
      WComponentContext minEl = children.get(0);
      int minNum = ((WDependentContainer)minEl.getComponent()).getIndex();
      
      for (WComponentContext el : children)
      {
        int depth = ((WDependentContainer)el.getComponent()).getIndex();
        
        if (depth < minNum)
        {
          minEl = el;
          minNum = depth;
        }
      }
      
      JComponent repr = getEngine().getViewer().getComponentRepresentation(minEl);
      
      if (repr != null)
        containerComponent.add(repr);
      else
        subChildren.remove(minEl);
      
      children.remove(minEl);
    }
    
    setShouldRecompose(false);
    
    return true;
  }

  @Override
  public JPanel createRender()
  {
    JPanel jp = new JPanel();
    jp.setLayout(new OverlayLayout(jp));
    
    // The boolean result is ignored; with no viewer the panel is returned empty.
    compose(jp);
    
    return jp;
  }

}
