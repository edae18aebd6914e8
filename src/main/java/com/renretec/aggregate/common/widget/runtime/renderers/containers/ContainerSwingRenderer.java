/*
 * Renders a widget container as a Swing component and lays its children into it, either as a
 * GridBag grid that rejects overlapping cells or as absolute bounds stacked by z-order. compose
 * decides whether a relayout is needed and hands the work to a single reusable LayoutComposer
 * worker; the composing flag is set only while that worker runs. The renderer support wraps the
 * container in an optional scroll pane, rebuilds it when scrolling settings change, and asks the
 * parent container to recompose so it picks up the new outer component.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public abstract class ContainerSwingRenderer<C extends WContainer, T extends WContainerContext<WComponentContext, C>, O extends JComponent> extends DefaultSwingComponentRenderer<C, T, O, SwingRendererSupport>
{
  private boolean shouldRecompose;
  private JScrollPane scrollPane;
  private boolean composing;
  /**
   * One composer instance is reused by every compose call; compose sets its target component
   * before starting it.
   */
  private final ContainerSwingRenderer<C, T, O>.LayoutComposer composer = new LayoutComposer();



  public class LayoutComposer extends AggreGateSwingWorker
  {
    private O containerComponent;

    public LayoutComposer()
    {
    }

    public O getContainerComponent()
    {
      return containerComponent;
    }

    public void setContainerComponent( O containerComponent )
    {
      this.containerComponent = containerComponent;
    }

    @Override
    public void run()
    {
      composing = true;
      try
      {
        layOut();
      }
      finally
      {
        composing = false;
      }
    }

    private void layOut()
    {
      List<WComponentContext> children = getChildrenContexts();

      int layout = ((WContainer) ((WContainerContext) getComponentContext()).getComponent()).getLayout();

      // Grid layout rebuilds the container from scratch and throws as soon as two children claim
      // overlapping cells.
      if (layout == WContainer.LAYOUT_GRID)
      {
        containerComponent.removeAll();
        Map<WComponentContext, WGridConstraints> addedComps = new HashMap<WComponentContext, WGridConstraints>();
        for (WComponentContext child : children)
        {
          // Determining child component
          JComponent comp = getEngine().getViewer().getComponentRepresentation(child);

          // A child without a Swing representation is skipped and never checked for overlap.
          if (comp != null)
          {
            // Determining child component constraints.
            WGridConstraints cs = (WGridConstraints) ((WContainer) getComponent()).getChildConstraints(child.getComponent());

            for (WComponentContext exctx : addedComps.keySet())
            {
              if (!child.equals(exctx) && WContainerContext.isInterference(addedComps.get(exctx), cs))
              {
                int ox, oy;

                // The reported cell is the larger gridx and the larger gridy of the two; for an
                // existing child at (2,1) and a new one at (1,3) the message names (2,3).
                if (addedComps.get(exctx).getGridx() >= cs.getGridx())
                {
                  ox = addedComps.get(exctx).getGridx();
                }
                else
                {
                  ox = cs.getGridx();
                }

                if (addedComps.get(exctx).getGridy() >= cs.getGridy())
                {
                  oy = addedComps.get(exctx).getGridy();
                }
                else
                {
                  oy = cs.getGridy();
                }

                String error = MessageFormat.format(Res.get().getString("cannotOccupy"), child.getName(), ox, oy, exctx.getName());

                throw new IllegalStateException(error);
              }
            }
            containerComponent.add(comp, WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs));
            addedComps.put(child, cs);
          }
        }
      }
      else if (layout == WContainer.LAYOUT_ABSOLUTE)
      {
        // A null layout manager makes Swing keep the bounds set below instead of recomputing them.
        containerComponent.setLayout(null);
        containerComponent.removeAll();

        // Now determining z-orders of the components and sorting children in order.
        // Absolute layout is rendered this way as it is the only one which allows overlapping
        // of components. So the later components should be rendered, the higher they should be in the hierarchy.

        // Starting with storing children in special list.
        WContainer container = (WContainer) ((WContainerContext) getComponentContext()).getComponent();

        LinkedList<WComponentContext> remained = new LinkedList<WComponentContext>(children);
        while (remained.size() > 0)
        {
          WComponentContext nextComponent = null;
          WAbsoluteConstraints minCs = null;

          // Each pass picks the remaining child with the largest z-order, keeping the earliest on
          // ties because the comparison is strict; z-orders 1, 3, 2 are added in the order 3, 2,
          // 1. Swing paints lower indices on top, so the highest z-order ends up in front.
          for (WComponentContext child : remained)
          {
            WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(child.getComponent());
            if ((nextComponent == null) || (minCs.getZOrder() < cs.getZOrder()))
            {
              minCs = cs;
              nextComponent = child;
            }
          }

          remained.remove(nextComponent);

          JComponent repr = getEngine().getViewer().getComponentRepresentation(nextComponent);
          if (repr == null)
          {
            continue;
          }
          int height;
          int width;
          // A stored width or height of 0 means the representation's preferred size is used for
          // that dimension.
          if (nextComponent.getComponent().getHeight() == 0)
          {
            height = new Double(repr.getPreferredSize().getHeight()).intValue();
          }
          else
          {
            height = nextComponent.getComponent().getHeight();
          }
          if (nextComponent.getComponent().getWidth() == 0)
          {
            width = new Double(repr.getPreferredSize().getWidth()).intValue();
          }
          else
          {
            width = nextComponent.getComponent().getWidth();
          }
          repr.setBounds(minCs.getX(), minCs.getY(), width, height);
          // Notifies the child's renderer of a width change after its bounds are set.
          getEngine().getViewer().getComponentRenderer(nextComponent).componentPropertyChanged("width");
          containerComponent.add(repr);
        }
      }
    }
  }

  public ContainerSwingRenderer(T component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);

    ContainerSwingRendererSupport sup = new ContainerSwingRendererSupport(this);
    setRendererSupport(sup);
  }

  private void recreateScrollPane()
  {
    // When a scroll pane is created, the render's border moves onto it so the border stays outside
    // the scrolled area.
    scrollPane = WidgetComponentRendererUtilities.createScrollPane(getRender(), getComponentContext());
  if (scrollPane != null)
  {
    scrollPane.setOpaque(false);
    Border b = getRender().getBorder();
    scrollPane.setBorder(b);
    scrollPane.setVisible(getComponent().isVisible());
    getRender().setBorder(null);
  }
  }

  /**
   * Recompose is needed when the flag is set or when any child's representation is not among the
   * container's current components. With no children and the flag unset it returns false.
   */
  protected boolean recomposeNeeded(JComponent containerComponent, List<WComponentContext> children)
  {
    if (isShouldRecompose())
    {
      return true;
    }

    boolean childrenOk = true;

    for (WComponentContext child : children)
    {
      boolean present = false;

      for (Component comp : containerComponent.getComponents())
      {
        if (comp == getEngine().getViewer().getComponentRepresentation(child))
        {
          present = true;

          break;
        }
      }

      if (!present)
      {
        childrenOk = false;

        break;
      }
    }

    return !childrenOk;
  }

  /**
   * Returns false without touching the layout when the engine or viewer is absent or nothing has
   * changed; otherwise it starts the composer and returns true.
   */
  protected boolean compose(O containerComponent)
  {
    if ((getEngine() == null) || (getEngine().getViewer() == null))
    {
      return false;
    }

    List<WComponentContext> children = getChildrenContexts();

    if (!recomposeNeeded(containerComponent, children))
    {
      return false;
    }

    composer.setContainerComponent(containerComponent);
    composer.start();
    return  true;

  }

  public List<WComponentContext> getChildrenContexts()
  {
    return getEngine().getViewer().getChildComponentContexts((WContainerContext) getComponentContext());
  }

  @Override
  public abstract O createRender();

  public class ContainerSwingRendererSupport extends SwingRendererSupport
  {
    public ContainerSwingRendererSupport(AbstractSwingRenderer renderer)
    {
      super(renderer);
    }

    @Override
    public void initView()
    {
      super.initView();
      recreateScrollPane();
    }

    @Override
    public JComponent getProduction()
    {
      // Composes before choosing the outer component, so the children are placed whichever
      // component is returned.
      compose(getRender());
      if (scrollPane == null)
      {
        WidgetComponentRendererUtilities.setRendererSize(getRender(), getComponent());
        return getRender();
      }
      else
      {
        // Clearing the render's own size hints leaves sizing to the scroll pane, which gets the
        // widget's size instead.
        getRender().setMinimumSize(null);
        getRender().setPreferredSize(null);
        WidgetComponentRendererUtilities.setRendererSize(scrollPane, getComponent());
        return scrollPane;
      }
    }

    @Override
    public void componentPropertyChanged(String prop)
    {
      if (prop.equals("children"))
      {
        setShouldRecompose(true);
      }

  
      // Switching scrolling changes which component represents this container, so the parent must
      // recompose to re-add it; with no parent container, the engine rebuilds its main component.
      if (prop.equals("scrolling") || prop.equals("scrollingAuto"))
      {
        recreateScrollPane();
        WContainer parent = WidgetUtils.getComponentParent(((WContainerContext)getComponentContext()).getComponent(), getEngine().getWidget());
        if (parent != null)
        {
          ContainerSwingRenderer parRenderer = (ContainerSwingRenderer) getEngine().getViewer().getComponentRenderer(parent);
          parRenderer.setShouldRecompose(true);
          parRenderer.componentPropertyChanged("width");
        }
        else
        {
          getEngine().resetMainComponent();
        }

      }
      if (prop.equals("visible") && scrollPane!=null)
      {
        scrollPane.setVisible(getComponent().isVisible());
      }
      // Handled last, after the flag and scroll pane are updated, so the superclass sees the new
      // state.
      super.componentPropertyChanged(prop);
    }
  }

  /**
   * True while the composer lays out the children: it places a child whose size it tells itself.
   */
  public boolean isComposing()
  {
    return composing;
  }

  public boolean isShouldRecompose()
  {
    return shouldRecompose;
  }

  public void setShouldRecompose(boolean shouldRecompose)
  {
    this.shouldRecompose = shouldRecompose;
  }
}
