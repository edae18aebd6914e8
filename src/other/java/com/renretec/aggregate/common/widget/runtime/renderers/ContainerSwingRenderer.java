/*
 * Renders a widget container as a Swing component and fills it with its children's Swing
 * representations, optionally wrapped in a scroll pane. When a production is requested, the
 * support object calls compose. compose asks recomposeNeeded whether the container's current Swing
 * children still match the widget's child contexts and, if not, starts the shared LayoutComposer.
 * The composer rebuilds the container in one of two ways: for grid layout (value 1) it uses
 * GridBag constraints and rejects overlapping cells, and for absolute layout (value 2) it sets
 * explicit bounds in z-order. The shouldRecompose flag forces a rebuild even when all children are
 * present; it is set on a children change or by a child whose scrolling changed.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public abstract class ContainerSwingRenderer<C extends WContainer, T extends WContainerContext<C>, O extends JComponent> extends DefaultSwingComponentRenderer<C, T, O, SwingRendererSupport>
{
    /**
     * When true, recomposeNeeded reports a rebuild whatever Swing children are present; it is set
     * from the support's property handler, by this container or by a child container.
     */
    private boolean shouldRecompose;
	/**
	 * Null while createScrollPane returns no pane; when set, it carries the render's border and is
	 * what getProduction returns.
	 */
	private JScrollPane scrollPane;
    /**
     * One composer is reused for every rebuild; compose hands it the target component before each
     * start.
     */
    private LayoutComposer composer = new LayoutComposer();
    
    public ContainerSwingRenderer(T component, AbstractSwingWidgetEngine engine)
    {
        super(component, engine);
        
        // The support object overrides view init, production and property handling to add the
        // scroll pane and composition logic.
        ContainerSwingRendererSupport sup = new ContainerSwingRendererSupport(this);
        setRendererSupport(sup);
    }
    
    /**
     * Replaces the scroll pane built from the current render and context. The render's border
     * moves onto the scroll pane and is cleared on the render so it is not drawn twice, and the
     * pane copies the widget's visibility.
     */
    private void recreateScrollPane()
    {
		scrollPane = WidgetComponentRendererUtilities.createScrollPane(getRender(), getComponentContext());
		if (scrollPane != null)
		{
			scrollPane.setOpaque(false);
			Border border = getRender().getBorder();
			scrollPane.setBorder(border);
			scrollPane.setVisible(getComponent().isVisible());
			getRender().setBorder(null);
		}
    }
        
    /**
     * Returns true when the flag is set or when any child context's Swing representation is
     * missing from the container's current components. With no children, or with every child
     * found, it returns false; components still in the container that are no longer children do
     * not trigger a rebuild by themselves.
     */
    protected boolean recomposeNeeded(JComponent containerComponent, List<WComponentContext> children)
    {
        if (isShouldRecompose())
            return true;
            
        boolean result = true;
        
        for (WComponentContext child : children)
        {
            boolean found = false;

            for (Component comp : containerComponent.getComponents())
            {
                if (comp == getEngine().getViewer().getComponentRepresentation(child))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                result = false;
                break;
            }
        }
        
        // result stays true only if every child was found, and a full match means no rebuild.
        if (result == true)
            return false;
        return true;           
    }
    
    /**
     * Returns false without touching the container when there is no viewer or no rebuild is
     * needed; otherwise it points the composer at containerComponent, starts it and returns true.
     */
    protected boolean compose(O containerComponent)
    {
        if (getEngine().getViewer() == null)
            return false;

        List<WComponentContext> children = getEngine().getViewer().getChildComponentContexts(getComponentContext());
        
        if (!recomposeNeeded(containerComponent, children))
        	return false;
        
        composer.setContainerComponent(containerComponent);
        composer.start();
        
        return true;
    }
    
    @Override
    public abstract O createRender();
        
    /**
     * Rebuilds the container's Swing children from the viewer's current child contexts according
     * to the widget's layout; layout values other than 1 and 2 leave the container unchanged.
     */
    public class LayoutComposer extends AggreGateSwingWorker
    {
        private O containerComponent;
        
        public O getContainerComponent()
        {
            return containerComponent;
        }
        
        public void setContainerComponent(O containerComponent)
        {
            this.containerComponent = containerComponent;
        }
        
        @Override
        public void run()
        {
            List<WComponentContext> children = getEngine().getViewer().getChildComponentContexts(getComponentContext());
            int layout = ((WContainer)(getComponentContext().getComponent())).getLayout();

            // 1: grid layout
            if (layout == 1)
            {
                // Children are added again from scratch. A child whose representation is null is
                // skipped and not recorded, so it never takes part in an overlap check.
                containerComponent.removeAll();
                Map<WComponentContext, WGridConstraints> addedComps = new HashMap<WComponentContext, WGridConstraints>();

                for (WComponentContext child : children)
                {
                    JComponent comp = getEngine().getViewer().getComponentRepresentation(child);

                    if (comp != null)
                    {
                        WGridConstraints cs = (WGridConstraints)getComponent().getChildConstraints(child.getComponent());

                        // Each new child is checked against every child already placed. On
                        // overlap, the message names the child, the larger gridx and the larger
                        // gridy of the two constraints, and the other child. For a placed child at
                        // (2,0) and a new one at (1,3) it reports (2,3). The exception ends the
                        // rebuild with the earlier children already added.
                        for (WComponentContext exctx : addedComps.keySet())
                        {
                            if ((!(child.equals(exctx)) && WContainerContext.isInterference(addedComps.get(exctx), cs) == true))
                            {
                                int ox = 0;
                                int oy = 0;

                                if (addedComps.get(exctx).getGridx() >= cs.getGridx())
                                    ox = addedComps.get(exctx).getGridx();
                                else
                                    ox = cs.getGridx();
                                if (addedComps.get(exctx).getGridy() >= cs.getGridy())
                                    oy = addedComps.get(exctx).getGridy();
                                else
                                    oy = cs.getGridy();

                                final String error = MessageFormat.format(Res.get().getString("cannotOccupy"), child.getName(), ox, oy, exctx.getName());

                                throw new IllegalStateException(error);
                            }
                        }
                        containerComponent.add(comp, WidgetComponentRendererUtilities.convertConstraintsToGridBag(cs));
                        addedComps.put(child, cs);
                    }
                }
            }             
            // 2: absolute layout
            else if (layout == 2)
            {
                // A null layout manager makes the bounds set below the only positioning.
                containerComponent.setLayout(null);
                containerComponent.removeAll();

                WContainer container = (WContainer)getComponentContext().getComponent();
                LinkedList<WComponentContext> remained = new LinkedList<WComponentContext>(children);
                // Selection by z-order: each pass takes the remaining child with the largest
                // z-order (the first such on ties) and removes it. Because Swing paints
                // lower-index children above later ones, a larger z-order ends up in front. For
                // z-orders 1, 3, 2 the add order is 3, 2, 1.
                while (remained.size() > 0)
                {
                    WComponentContext nextComponent = null;
                    WAbsoluteConstraints minCs = null;

                    for (WComponentContext child : remained)
                    {
                        WAbsoluteConstraints cs = (WAbsoluteConstraints)container.getChildConstraints(child.getComponent());
                        if (nextComponent == null || minCs.getZOrder() < cs.getZOrder())
                        {
                            minCs = cs;
                            nextComponent = child;
                        }
                    }
                    remained.remove(nextComponent);
                    
                    JComponent repr = getEngine().getViewer().getComponentRepresentation(nextComponent);
                    // The child has already been removed from remained, so skipping it here still
                    // lets the loop finish.
                    if (repr == null)
                        continue;
                    // A zero width or height on the widget falls back to the preferred size,
                    // truncated to int; a preferred height of 24.6 gives 24.
                    int height = nextComponent.getComponent().getHeight() == 0 ?
                            new Double(repr.getPreferredSize().getHeight()).intValue() :
                            nextComponent.getComponent().getHeight();
                    int width = nextComponent.getComponent().getWidth() == 0 ? 
                            new Double(repr.getPreferredSize().getWidth()).intValue() :
                            nextComponent.getComponent().getWidth(); 
                    repr.setBounds(minCs.getX(),
                        minCs.getY(),
                        width,
                        height);
                    
                    // The child's renderer is told its width changed once its bounds are set.
                    getEngine().getViewer().getComponentRenderer(nextComponent).componentPropertyChanged("width");
                    
                    containerComponent.add(repr);
                }
            }
        }
    }

    public boolean isShouldRecompose()
    {
        return shouldRecompose;
    }

    public void setShouldRecompose(boolean shouldRecompose)
    {
        this.shouldRecompose = shouldRecompose;
    }

    /**
     * Support installed by the constructor; its overrides read and replace the outer renderer's
     * scroll pane and composition state.
     */
    public class ContainerSwingRendererSupport extends SwingRendererSupport
    {
        public ContainerSwingRendererSupport(AbstractSwingRenderer renderer)
        {
            super(renderer);
        }
        
        @Override
        public void initView()
        {
            // The base view is set up before recreateScrollPane reads the render.
            super.initView();
            
			recreateScrollPane();
        }
        
        @Override
        public JComponent getProduction()
        {
        	// Children are composed before the production is chosen. Without a scroll pane, the
        	// render itself is sized and returned. With one, the render's minimum and preferred
        	// sizes are reset so the widget size is applied only to the scroll pane.
        	compose(getRender());
        	
        	if (scrollPane == null)
        	{
                WidgetComponentRendererUtilities.setRendererSize(getRender(), getComponent());
				return getRender();
        	}

			getRender().setMinimumSize(null);
			getRender().setPreferredSize(null);
            WidgetComponentRendererUtilities.setRendererSize(scrollPane, getComponent());			
			return scrollPane;
        }
                     
        @Override
        public void componentPropertyChanged(String prop)
        {
            // A children change only sets the flag; the rebuild happens on the next getProduction.
            if (prop.equals("children"))
                setShouldRecompose(true);
            
            // A scrolling change replaces the scroll pane, which changes what this container
            // produces. So the parent container is flagged and told its width changed, or, for a
            // top-level container, the engine resets the main component. The parent's renderer is
            // cast to ContainerSwingRenderer.
            if (prop.equals("scrolling") || prop.equals("scrollingAuto"))
            {
				recreateScrollPane();

                // Recomposing parent;
                WContainer parent = WidgetComponentUtils.getComponentParent(getComponentContext().getComponent(), getEngine().getWidget());

                if (parent != null)
                {
                    ContainerSwingRenderer parRenderer =                        
                            (ContainerSwingRenderer)getEngine().getViewer().getComponentRenderer(parent);
                    parRenderer.setShouldRecompose(true);
                    parRenderer.componentPropertyChanged("width");
                }
                else
                {
                    getEngine().resetMainComponent();
                }
            }
            
            if (prop.equals("visible"))
            {
				if (scrollPane != null)
					scrollPane.setVisible(getComponent().isVisible());
            }
                
            // Every property, including those handled above, is passed on to the base handler.
            super.componentPropertyChanged(prop);
        }
    }
}
