/*
 * Builds a Swing split pane for a split panel and fills its two sides with the Swing views of the
 * panel's child containers. createSplitPane copies orientation, resize weight, divider location
 * and divider size from the panel model onto a new non-opaque JSplitPane. recompose then places
 * the views of the first two children, ordered by their index, either top and bottom or left and
 * right depending on orientation. compose runs recompose on the pane that createRender built,
 * while recreateSplitPane builds and fills a pane in one call for code that holds only a context
 * and an engine.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.AbstractWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.ContainerSwingRenderer;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Renderer for the {@link WSplitPanel} (not interactable)
 */
public class SplitPanelSwingRenderer extends ContainerSwingRenderer<WSplitPanel, WSplitPanelContext, JSplitPane>{

    public SplitPanelSwingRenderer(WSplitPanelContext sp, AbstractSwingWidgetEngine engine){
        super(sp, engine);
    }

    @Override
    protected boolean compose(JSplitPane containerComponent){

        // Without a viewer no child contexts can be looked up, so compose reports false and leaves
        // the pane as it is.
        if (getEngine().getViewer() == null){
            return false;
        }

        List<WComponentContext> children = getEngine().getViewer().getChildComponentContexts(getComponentContext());
        List<WComponentContext> subChildren = new LinkedList<WComponentContext>();

        for (WComponentContext child : children){
            subChildren.addAll(getEngine().getViewer().getChildComponentContexts((WContainerContext)child));
        }

        recompose(getComponentContext(), getEngine(), containerComponent);
        // The pane now matches the current children, so the recompose flag is cleared before
        // reporting success.
        setShouldRecompose(false);
        return true;
    }

    @Override
    public JSplitPane createRender() {
        return createSplitPane(getComponent());
    }

    /**
     * A new split pane set up from the panel's properties and holding its first two child
     * containers.
     */
    public static JSplitPane recreateSplitPane(WSplitPanelContext spc, AbstractWidgetEngine engine){
        return recompose(spc, engine, createSplitPane(spc.getComponent()));
    }

    private static JSplitPane createSplitPane(WSplitPanel sp) {
        JSplitPane splitPane = new JSplitPane();
        splitPane.setOrientation(sp.getOrientation());
        splitPane.setResizeWeight(sp.getResizeWeight());
        splitPane.setDividerLocation(sp.getDividerLocation());
        splitPane.setDividerSize(sp.getDividerSize());
        // A non-opaque pane lets the background of the enclosing container show through around the
        // divider.
        splitPane.setOpaque(false);

        return splitPane;
    }

    /**
     * Returns the same pane it was given, so calls can be chained. engine.getViewer() is used
     * without a null check, so callers must make sure a viewer exists.
     */
    public static JSplitPane recompose(WSplitPanelContext spc, AbstractWidgetEngine engine, JSplitPane splitPane){
        List<WComponentContext> children = engine.getViewer().getChildComponentContexts(spc);

        // A single child is not shown either, because two children are needed to fill both sides.
        if (children.size() < 2){
            //fewer than two children: both sides get empty panels
            if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT){
                splitPane.setTopComponent(new JPanel());
                splitPane.setBottomComponent(new JPanel());
            }
            else{
                splitPane.setLeftComponent(new JPanel());
                splitPane.setRightComponent(new JPanel());
            }
            return splitPane;
        }

        // Children are expected to be dependent containers, and any other type fails this cast.
        // Children after the second are ignored.
        WDependentContainerContext<WComponentContext, WDependentContainer> first = (WDependentContainerContext)children.get(0);
        WDependentContainerContext<WComponentContext, WDependentContainer> second = (WDependentContainerContext)children.get(1);

        // Order comes from the component index, not from list position. For example, if the list
        // holds indices 1 then 0, they are swapped so that index 0 goes top or left.
        if (first.getComponent().getIndex() > second.getComponent().getIndex()){
            WDependentContainerContext temp = first;
            first = second;
            second = temp;
        }

        if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT){
            splitPane.setTopComponent((Component)engine.getViewer().getComponentRepresentation(first));
            splitPane.setBottomComponent((Component)engine.getViewer().getComponentRepresentation(second));
        }
        else{
            splitPane.setLeftComponent((Component)engine.getViewer().getComponentRepresentation(first));
            splitPane.setRightComponent((Component)engine.getViewer().getComponentRepresentation(second));
        }
        return splitPane;
    }

}
