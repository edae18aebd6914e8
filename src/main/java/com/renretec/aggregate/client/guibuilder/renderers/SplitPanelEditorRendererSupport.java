/*
 * Builds the GUI builder's editable view of a split panel, a panel holding a JSplitPane that
 * SplitPanelSwingRenderer creates from the component context. A mouse listener on the pane's
 * divider writes a dragged divider position back to the WSplitPanel unless template saves are
 * stopped. Changes to orientation, resize weight, divider location or divider size rebuild the
 * editable component, which creates a new pane. Each time getProduction runs it checks that the
 * first two child representations still sit in the pane and swaps in a fresh pane if not. Whenever
 * the pane is recreated, the old divider's mouse listeners are cleared first.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.SplitPanelEditableComponent;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SplitPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class SplitPanelEditorRendererSupport extends DependentContainersHolderEditorRendererSupport<WSplitPanel, WSplitPanelContext, SplitPanelEditableComponent, JPanel> 
{
    
    /**
     * Created lazily by getSplitPane and replaced by recreateSplitPane; the divider listener is
     * attached only to the current pane.
     */
    private JSplitPane splitPane;
    
    public SplitPanelEditorRendererSupport(AbstractSwingRenderer<WSplitPanel, WSplitPanelContext, JPanel, SwingRendererSupport> renderer)
    {
        super(renderer);
    }
    
    /**
     * Writes the divider position only when it differs from the stored one. For example, a stored
     * 120 and a pane at 150 on release sets 150, while a release without movement records nothing.
     */
    private MouseAdapter listener = new MouseAdapter()
    {
        @Override        
        public void mouseReleased(MouseEvent e)
        {
            int newVal = splitPane.getDividerLocation();
            if (!getGuiBuilder().getTemplateChangesManager().isStopSaves() && getRenderer().getComponent().getDividerLocation() != newVal){
                getRenderer().getComponent().setDividerLocation(splitPane.getDividerLocation());                
            }
        }
    };
    
    
    
	@Override
	protected SplitPanelEditableComponent createEditableComponent()
	{
		SplitPanelEditableComponent spec =  new SplitPanelEditableComponent(getGuiBuilder().getWorkPane(), getRenderer().getComponentContext());
        
        // Each new editable component gets a freshly built pane rather than one held by an earlier
        // component.
        recreateSplitPane();
		GridBagConstraints constr = new GridBagConstraints();
		constr.gridx = 0;
		constr.gridy = 0;
		constr.weightx = 1;
		constr.weighty = 1;
		constr.fill = GridBagConstraints.BOTH;

		spec.add(getSplitPane(), constr);
        spec.setBackground(getRenderer().getComponentContext().getComponent().getBackground());
		
		return spec;
	}
	    
    @Override
    public void componentPropertyChanged(String prop)
    {
        // These four properties cause the editable component, and with it the split pane, to be
        // rebuilt from the current context and the constraints reinitialised, before the base
        // class handles the change.
        if (prop.equals("orientation") || prop.equals("resizeWeight") || prop.equals("dividerLocation") || prop.equals("dividerSize"))
        {
            recreateEditableComponent();
            reinitConstraints();
        }
		super.componentPropertyChanged(prop);
    }    
    
    @Override
    public JPanel getProduction()
    {
        // The pane is checked on every request, so the production reflects the current child
        // components.
        reviewSplitPane();
        return super.getProduction();
    }    
    
    @Override
    public void initView()
    {
        super.initView();
        refreshParentWidth();
        

    }
    
    @Override
    public void stop()
    {
        cleanListeners();
        super.stop();
    }
    
    /**
     * Scans the pane's children for a BasicSplitPaneDivider and returns null when none is present.
     */
    private Component getDividerComponent(JSplitPane splitPane)
    {
        for (int i = 0; i < splitPane.getComponentCount(); i++)
        {
            Component child = splitPane.getComponent(i);
            if (child instanceof BasicSplitPaneDivider)
            {
                return child;
            }
        }
        return null;
    }
    
    private void recreateSplitPane()
    {
        cleanListeners();
        splitPane = SplitPanelSwingRenderer.recreateSplitPane(getRenderer().getComponentContext(), getGuiBuilder());  
        Component div = getDividerComponent(splitPane);
        div.addMouseListener(listener);      
        
        WidgetComponentRendererUtilities.setRendererSize(getSplitPane(), getRenderer().getComponent());
    }
    
    /**
     * Removes every mouse listener on the current divider, not only the one added here, before the
     * pane is replaced or the support stops.
     */
    public void cleanListeners()
    {
        if (splitPane != null){
            Component div = getDividerComponent(splitPane);
            for (MouseListener ml : div.getMouseListeners())
            {
                div.removeMouseListener(ml);
            }
        }
    }
    
    private void reviewSplitPane()
    {
        List<Component> children = new LinkedList<Component>();
        children.add(getSplitPane().getRightComponent());
        children.add(getSplitPane().getLeftComponent());
        List<WComponentContext> childrenEls = getGuiBuilder().getViewer().getChildComponentContexts(getRenderer().getComponentContext());
        // With fewer than two child contexts there is nothing to compare, so the current pane is
        // kept.
        if (childrenEls.size() < 2) return;
        JComponent firstRep = getGuiBuilder().getViewer().getComponentRepresentation(childrenEls.get(0));
        JComponent secondRep = getGuiBuilder().getViewer().getComponentRepresentation(childrenEls.get(1));
        // If either of the first two child representations is not the pane's left or right
        // component, a new pane is built and put into the old pane's parent under the same GridBag
        // constraints. The parent is then validated and repainted.
        if (!children.contains(firstRep) || !children.contains(secondRep)){
            JSplitPane oldPane = splitPane;
            Container parent = oldPane.getParent();
            recreateSplitPane();
            if (parent != null){
                GridBagConstraints constr = ((GridBagLayout) parent.getLayout()).getConstraints(oldPane);
                parent.remove(oldPane);
                parent.add(splitPane, constr);
                parent.validate();
                parent.repaint();
            }
        }
    }
    
    public JSplitPane getSplitPane()
    {
        if (splitPane == null) recreateSplitPane();
        return splitPane;
    }    
}
