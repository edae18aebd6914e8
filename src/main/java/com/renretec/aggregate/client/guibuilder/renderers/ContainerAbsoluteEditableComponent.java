/*
 * Shows a container whose children sit at absolute coordinates inside the GUI builder's editor,
 * and handles drag-and-drop into it. Child representations go into a core panel with no layout
 * manager and are placed with setBounds from their WAbsoluteConstraints; the constraints last
 * applied are cached per child. During a drag, canImportToAbsoluteLayout works out the drop
 * position into the shared xcoord/ycoord fields and shows a suggestion, and the import methods
 * later read those fields, so the canImport pass must come before the import. Listeners on child
 * sizes and on the children collection trigger rebuilds, and removeAuxiliaryListeners, called from
 * stop, detaches them again.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.EditableComponent;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.client.guibuilder.SuggestParamsWithCoordinates;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.TransferableTemplateComponent;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class ContainerAbsoluteEditableComponent extends AbstractContainerEditableComponent
{
	/**
	 * Maps each model child to the constraints moveComponent last applied to it. placeSubComponent
	 * compares z-orders against this map to choose between a simple move and a full rebuild, and
	 * clone mode reads offsets from it. A full rebuild replaces the whole map.
	 */
	private Map<WComponent, WAbsoluteConstraints> childCache = new HashMap<WComponent, WAbsoluteConstraints>();
	private AbsoluteChildTransferHandler absoluteChildTransferHandler;
	/**
	 * Any change to a child's width or height forces a full rebuild, because moveComponent reads
	 * those sizes when it sets bounds.
	 */
	private PropertyChangeListener sizesListener = new PropertyChangeListener() {
		@Override
		public void
				propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("width") || evt.getPropertyName().equals("height"))
			{
				reviewRepresentation(true);
			}
		}
	};
	
	/**
	 * Drop position in corePanel coordinates. It is written while canImport runs, by suggestDrop
	 * or by the reference branch, and read by the import that follows.
	 */
	private int xcoord;
	private int ycoord;

	public ContainerAbsoluteEditableComponent(GUIBuilder guiBuilder, WContainerContext containerComp)
	{
		super(guiBuilder, containerComp);		
		absoluteChildTransferHandler = new AbsoluteChildTransferHandler(guiBuilder);			
		initView();		
		for (WComponent child : ((WContainer) containerComp.getComponent()).getChildren())
		{
			// The listener is removed before it is added so that a child is never registered
			// twice.
			child.removePropertyChangeListener(sizesListener);
			child.addPropertyChangeListener(sizesListener);
		}
		
		// Tracks additions to and removals from the children collection so that the size listener
		// follows the current set of children.
		containerComp.getComponent().addPropertyChangeListener(containerListener);
	}

	/**
	 * corePanel is created only once, but reinitCoreComponent runs on every call.
	 */
	public void initView()
	{
		this.setTransferHandler(new ContainerAbsoluteTransferHandler());
		setLayout(new GridBagLayout());
		setOpaque(false);
		if (corePanel == null)
		{
			corePanel = createPanel();
			corePanel.setOpaque(false);
			// With no layout manager, the panel keeps the bounds that moveComponent sets with
			// setBounds.
			corePanel.setLayout(null);
		}
		reinitCoreComponent();
		 
	}
	
	/**
	 * Reacts only to events on the "children" property. An added event carries the WComponent
	 * itself, while a removed event carries a ComponentWithConstrants wrapper that must be
	 * unwrapped first.
	 */
	private CollectionListenerAdapter containerListener = new CollectionListenerAdapter(new CollectionChangeListener()
	{
		@Override
		public void collectionElementAdded(CollectionElementAddedEvent event)
		{
			if ("children".equals(event.getPropertyName()))
			{
				WComponent comp = ((WComponent) event.getAddedValue());
				comp.removePropertyChangeListener(sizesListener);
				comp.addPropertyChangeListener(sizesListener);		
			}
		}
		
		@Override
		public void collectionElementRemoved(CollectionElementRemovedEvent event)
		{
			if ("children".equals(event.getPropertyName()))
			{
				WContainer.ComponentWithConstrants cwc = (WContainer.ComponentWithConstrants) event.getRemovedValue();				
				cwc.getComponent().removePropertyChangeListener(sizesListener);
			}
		}
	});
	
	/**
	 * Sets xcoord/ycoord from the drop point and shows a localized comment and an absolute-layout
	 * suggestion. For an existing component, the leading component's top-left goes where it was
	 * grabbed. Example: drop at (100,50) with a grab offset of (10,5) gives (90,45). If another
	 * selected component works out to x -20, the leading x is raised by 20 to 110, so the leftmost
	 * member of the group lands at 0.
	 */
	private void suggestDrop(TransferHandler.TransferSupport support, Object what, GUIBuilder sourceGuiBuilder)
	{	
		Point point = SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation().getDropPoint(), corePanel);		
		int minX = xcoord;
		int minY = ycoord;
		WComponentContext child = null;
		String subject = "";
		MovableComponentTransferHandler.TransferredObject trObj = null;
		if (what instanceof WComponentContext)
		{
			child = (WComponentContext) what;
			MouseEvent e = sourceGuiBuilder.getWorkPane().getMousePressedEvent();
			Point shift = getMouseShiftOverComponent(e, child.getName(), sourceGuiBuilder);								
			xcoord = new Double(point.x - shift.x).intValue();			
			ycoord = new Double(point.y - shift.y).intValue();		
			minX = xcoord;
			minY = ycoord;
			for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : sourceGuiBuilder.getWorkPane().getSelectedNodes())
			{
				String nextCompId = nextNode.getResource().getID();
				if (nextCompId.equals(child.getName()))
				{
					continue;
				}
				
				Point nextShift = getMouseShiftOverComponent(e, nextCompId, sourceGuiBuilder);
				int nextX = new Double(point.x - nextShift.x).intValue();
				int nextY = new Double(point.y - nextShift.y).intValue();
				
				if (nextX < minX)
				{
					minX = nextX;
				}
				
				if (nextY < minY)
				{
					minY = nextY;
				}
			}
			
			subject = StringUtils.print(sourceGuiBuilder.getWorkPane().getSelectedNodes());
			if (getGuiBuilder().isCloneMode())
			{					
				trObj = MovableComponentTransferHandler.TransferredObject.COPY;
			}
			else
			{
				trObj = MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT;
			}
			
			// Subtracting a negative minimum moves the whole selection right or down until no
			// member would start at a negative coordinate.
			if (minX < 0)
			{
				xcoord-= minX;				
			}
			
			if (minY < 0)
			{
				ycoord-= minY;				
			}
						
		}
		else if (what instanceof TemplateComponent)
		{
			// A new template component is offset 20 px left and 10 px up from the pointer. If the
			// result is negative, no suggestion is shown, and canImportToAbsoluteLayout rejects
			// the drop because it reads those negative fields.
			xcoord = new Double(point.x - 20).intValue();
			ycoord = new Double(point.y - 10).intValue();
			String cName = ((TemplateComponent) what).getComponentName();
			subject = cName;
			trObj = MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT;
			if (xcoord < 0 || ycoord < 0)
			{
				return;
			}
		}
		else
		{
			// trObj stays null here, so the message chosen below is the copies message.
			xcoord = new Double(point.x).intValue();
			ycoord = new Double(point.y).intValue();
		}
		
		{
			
			String comment;
			if (trObj == MovableComponentTransferHandler.TransferredObject.NEW_COMPONENT)
			{
				// The message arguments are the subject, this container's name and the x and y
				// coordinates.
				comment = MessageFormat.format(Pres.get().getString("gbPutNewComponentAtColRowAbs"), subject, getComponentContext().getName(), xcoord, ycoord);
			}
			else
			{
				if (trObj == MovableComponentTransferHandler.TransferredObject.EXISTING_COMPONENT)
				{
					comment = MessageFormat.format(Pres.get().getString("gbPutComponentsAtColRowAbs"), subject, getComponentContext().getName(), xcoord, ycoord);
				}
				else
				{
					comment = MessageFormat.format(Pres.get().getString("gbPutCopiesAtColRowAbs"), subject, getComponentContext().getName(), xcoord, ycoord);
				}				
			}
			
			getGuiBuilder().getWorkPane().shouldShowComment(comment, support.getDropLocation().getDropPoint(), support.getComponent());
			Cursor cursor = GUIBuilder.getDNDCursor(support, getGuiBuilder());			
			// child is null when a new template component is dropped.
			SuggestParamsWithCoordinates param = new SuggestParamsWithCoordinates(getGuiBuilder(), this, child, xcoord, ycoord, cursor, sourceGuiBuilder);
			getGuiBuilder().getWorkPane().showSuggest(GBWorkPane.ABSOLUTE_LAYOUT_SUGGESTOR, param);
		}
	}
	
	/**
	 * Returns the offset from a component's top-left corner to the press point, in the parent's
	 * coordinates, plus the left and top insets of the production's border. Example: press at
	 * (50,30), location (40,20) and border insets of 2 give (12,12).
	 */
	private Point getMouseShiftOverComponent(MouseEvent e, String componentId, GUIBuilder sourceGuiBuilder)
	{
		Point shift = new Point(0, 0);
		AbstractEditorRenderer componentRenderer = sourceGuiBuilder.getComponentRenderer(componentId);				
		EditableComponent componentRepresentation = componentRenderer.getEditableComponent();		

		Point ep = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), componentRepresentation.getParent());
		Point cp = componentRepresentation.getLocation();
		shift.x = ep.x - cp.x;
		shift.y = ep.y - cp.y;
		Border border = componentRenderer.getProduction().getBorder();		
		Insets insets = new Insets(0, 0, 0, 0);		
		if (border != null)
		{
			insets = border.getBorderInsets(componentRepresentation);
			shift.x+= insets.left;
			shift.y+= insets.top;
		}				
		
		return shift;	
	
	}

	@Override
	public void reviewRepresentation()
	{
		// The unforced check rebuilds only when a child's representation is missing from
		// corePanel.
		reviewRepresentation(false);
	}
	
	/**
	 * Representations are matched by identity. Extra components in corePanel do not trigger a
	 * rebuild by themselves; only a missing one or force does.
	 */
	private void reviewRepresentation(boolean force)
	{
		List<WComponentContext> children = new LinkedList<WComponentContext>(getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) getComponentContext()));
		boolean incomplete = force;
		if (!incomplete)
		{		
			List<Component> containedComponents = new LinkedList<Component>(Arrays.asList(corePanel.getComponents()));
		
			for (WComponentContext child : children)
			{
				boolean present = false;
				Component repr = getGuiBuilder().getViewer().getComponentRepresentation(child);
				for (Component comp :  containedComponents)
				{
					if (repr == comp)
					{
						present = true;
						break;
					}
				}
				if (!present)
				{
					incomplete = true;
					break;
				}
			}
		}
		
		if (incomplete)
		{
			// A fresh map drops cache entries for children that no longer exist.
			childCache = new HashMap<WComponent, WAbsoluteConstraints>();
			corePanel.removeAll();
			
			WContainer container = (WContainer) getComponentContext().getComponent();
			LinkedList<WComponentContext> remained = new LinkedList<WComponentContext>(children);			
			while (remained.size() > 0)
			{			
			
				WComponentContext nextComponent = null;			
				WAbsoluteConstraints minCs = null;
				for (WComponentContext child : remained)
				{
					WConstraints cs1 = container.getChildConstraints(child.getComponent());
					// A child without absolute constraints ends the rebuild here. Children added
					// so far stay, and sizes are not reset and nothing is repainted.
					if ( !(cs1 instanceof WAbsoluteConstraints))
					{
						//invalid state -> ignore it
						return;
					}
					WAbsoluteConstraints cs = (WAbsoluteConstraints) cs1;
					// Each pass takes the highest remaining z-order, and on a tie the earlier
					// child in the list wins. Example: z-orders 1, 3, 2 are added in the order 3,
					// 2, 1, so z 3 gets panel index 0.
					if (nextComponent == null || minCs.getZOrder() < cs.getZOrder())
					{
						minCs = cs;
						nextComponent = child;
					}
				}
				
				remained.remove(nextComponent);
				
				JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(nextComponent.getComponent());
				moveComponent(nextComponent.getComponent(), repr, minCs);
				corePanel.add(repr);	
				
			}
			
			// Sizes are recomputed only once every child has been placed.
			resetPreferredWidth();
			resetPreferredHeight();
			revalidate();
			getGuiBuilder().getViewer().getMainTemlateComponent().repaint();
		}

	}

	@Override
	public void resetPreferredWidth()
	{
		super.resetPreferredWidth();
		Insets insets = this.getInsets();
		// The core panel is set to this component's preferred size minus its insets. Example:
		// 200x100 with insets of 5 on each side gives 190x90, used as both preferred and minimum
		// size.
		corePanel.setPreferredSize(new Dimension(getPreferredSize().width - insets.left - insets.right, getPreferredSize().height - insets.bottom - insets.top));
		corePanel.setMinimumSize(new Dimension(getPreferredSize().width - insets.left - insets.right, getPreferredSize().height - insets.bottom - insets.top));
	}

	@Override
	public void resetPreferredHeight()
	{
		super.resetPreferredHeight();
		Insets insets = this.getInsets();
		// Repeats the same sizing as resetPreferredWidth so that either call leaves corePanel
		// consistent.
		corePanel.setPreferredSize(new Dimension(getPreferredSize().width - insets.left - insets.right, getPreferredSize().height - insets.bottom - insets.top));
		corePanel.setMinimumSize(new Dimension(getPreferredSize().width - insets.left - insets.right, getPreferredSize().height - insets.bottom - insets.top));
	}

	@Override
	public void checkChildContsraintsIsAcceptable(PropertyChangeEvent evt)
	{
		
	}

	@Override
	public void addEditorModeDecorations()
	{		
	}

	@Override
	public void removeEditorModeDecorations()
	{
	}

	@Override
	public boolean cleanContainer()
	{
		// Always returns false and changes nothing.
		return false;
	}

	@Override
	public void displaceSubComponent(WComponentContext childCon, WConstraints constrs)
	{		
		// Only the representation is removed from the panel. Its childCache entry stays until the
		// next full rebuild.
		JComponent representation = getGuiBuilder().getViewer().getComponentRepresentation(childCon);
		if (representation != null)
		{			
			corePanel.remove(representation);
		}
		resetPreferredWidth();
		resetPreferredHeight();
	}

	@Override
	public void placeSubComponent(WComponent comp)
	{
		WContainer thisContainer = (WContainer) getComponentContext().getComponent();			
		// With no cache entry, for example a newly added child, the else branch rebuilds
		// everything. The cast assumes the container holds absolute constraints.
		WAbsoluteConstraints oldCs = childCache.get(comp);
		WAbsoluteConstraints cs = (WAbsoluteConstraints) thisContainer.getChildConstraints(comp);
		// When the z-order is unchanged, the panel order stays valid and only the bounds are
		// updated. A changed z-order needs a rebuild to reorder the panel.
		if (oldCs != null && oldCs.getZOrder() == cs.getZOrder())
		{
			JComponent repr = getGuiBuilder().getViewer().getComponentRepresentation(comp);
			moveComponent(comp, repr, cs);
			resetPreferredWidth();
			resetPreferredHeight();
			revalidate();
			getGuiBuilder().getViewer().getMainTemlateComponent().repaint();
		}
		else
		{
			reviewRepresentation(true);
		}

	}

	@Override
	public WConstraints getChildDefaultConstraints(String key, Point p)
	{
		// The cast depends on the absolute layout producing WAbsoluteConstraints.
		WAbsoluteConstraints cs = (WAbsoluteConstraints) WidgetComponentUtils.getComponentDefaultConstraints(key, WContainer.LAYOUT_ABSOLUTE);
		// The point is applied only when both coordinates are non-negative; otherwise the default
		// position stays.
		if (p != null && p.x >= 0 && p.y >= 0)
		{
			cs.setX(p.x);
			cs.setY(p.y);
		}
		return cs;
	}

	/**
	 * A model width or height of 0 means the representation's preferred size is used. Example:
	 * width 0, height 30 and a preferred size of 80x24 give bounds (x, y, 80, 30). Each placed
	 * child also gets the child transfer handler, and cs is recorded in childCache.
	 */
	private void moveComponent(WComponent component, JComponent repr, WAbsoluteConstraints cs)
	{	
		int height;
		if (component.getHeight() == 0)
		{			
			height = new Double(repr.getPreferredSize().getHeight()).intValue();			
		}
		else
		{
			height = component.getHeight();
		}
		
		int width;
		if (component.getWidth() == 0)
		{			
			width = new Double(repr.getPreferredSize().getWidth()).intValue();	
		}
		else
		{
			width = component.getWidth();
		}
		// Under the null layout, these bounds alone decide where the child appears.
		repr.setBounds(cs.getX(), cs.getY(), width, height);
		repr.setTransferHandler(absoluteChildTransferHandler);			
		childCache.put(component, cs);		
	}

	@Override
	public JPanel getCoreComponent()
	{
		return corePanel;
	}

	@Override
	public void removeAuxiliaryListeners()
	{
		for (WComponent child : ((WContainer) getComponentContext().getComponent()).getChildren())
		{
			child.removePropertyChangeListener(sizesListener);
		}
		getComponentContext().getComponent().removePropertyChangeListener(containerListener);
	}

	/**
	 * Handles drops onto this container itself. It adjusts the drop action first and rejects the
	 * drop when the target has no corresponding renderer.
	 */
	class ContainerAbsoluteTransferHandler extends TransferHandler
	{

		@Override
		public boolean canImport(TransferHandler.TransferSupport support)
		{
			GUIEngineUtilities.changeDropAction(support, ContainerAbsoluteEditableComponent.this.getGuiBuilder());
			AbstractEditorRenderer renderer = ContainerAbsoluteEditableComponent.this.getGuiBuilder().getViewer().getCorrespondingRenderer(support.getComponent());
			if (renderer == null)
			{
				return false;
			}
			return canImportToAbsoluteLayout(renderer, support);			
		}
		
		@Override
		public boolean importData(TransferHandler.TransferSupport info)
		{
			return importTransferToAbsoluteLayout(info);
		}
		
	}
	
	/**
	 * Installed on every child representation by moveComponent, so a drop onto a child goes
	 * through this container's absolute-layout checks and import.
	 */
	class AbsoluteChildTransferHandler extends MovableComponentTransferHandler
	{

		public AbsoluteChildTransferHandler(GUIBuilder guiBuilder)
		{			
			super(guiBuilder);
		}

		@Override
		public boolean canTransfer(AbstractEditorRenderer renderer, TransferHandler.TransferSupport support)
		{
			return canImportToAbsoluteLayout(renderer, support);
		}

		@Override
		public boolean transferData(AbstractEditorRenderer renderer, TransferHandler.TransferSupport info)
		{
			return importTransferToAbsoluteLayout(info);
		}
		
	}
	
	/**
	 * Tries three data flavors in order: an existing component context, a template component, then
	 * entity references. A component drop is rejected if it lands on the dragged component itself,
	 * on one of its descendants within the same builder, or if the component is headless. Any
	 * exception is logged and treated as a rejection.
	 */
	public boolean canImportToAbsoluteLayout(AbstractEditorRenderer renderer, TransferHandler.TransferSupport support)
	{
		try
		{
			TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
			if (transferData != null && !transferData.getCompContext().getName().equals(renderer.getComponent().getName()))
			{				
				WComponentContext importedCtx = transferData.getCompContext();
				
				// The descendant check applies only when source and target are the same builder,
				// since it queries this builder's data model.
				if (getGuiBuilder() == transferData.getGuiBuilder() && getGuiBuilder().getDataModel().isDescendant(renderer.getComponent().getName(), importedCtx.getName()))
				{
					return false;
				}
				
				if (importedCtx.getComponent().isHeadless())
				{
					return false;
				}
				
				// prevent mounting into top level container also
				if (!getGuiBuilder().isCloneMode())
				{										
					for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : transferData.getGuiBuilder().getWorkPane().getSelectedNodes())
					{
						String nextNodeName = nextNode.getResource().getID();
						if (nextNodeName.equals(importedCtx.getName()))
						{
							continue;
						}
						if (nextNodeName.equals("") || nextNodeName.equals("buttonGroups"))
						{
							return false;
						}
					}
				}
				else
				{										
					for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : transferData.getGuiBuilder().getWorkPane().getSelectedNodes())
					{
						if (nextNode.getResource().getID().equals("") || nextNode.getResource().getID().equals("buttonGroups"))
						{
							return false;
						}
					}
				}
							
				// Sets xcoord/ycoord, which the later import depends on.
				suggestDrop(support, importedCtx, transferData.getGuiBuilder());
				return true;
			}
			else
			{
				TemplateComponent component = (TemplateComponent) support.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
				if (component != null)
				{
					suggestDrop(support, component, getGuiBuilder());
					// Negative coordinates mean the pointer was within 20 px of the left edge or
					// 10 px of the top edge of corePanel.
					if (xcoord < 0 || ycoord < 0)
					{
						return false;
					}
					return true;
				}
				else
				{
					Reference[] refs = (Reference[]) support.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
					if (refs != null && refs.length > 0)
					{
						// References use the raw drop point, with no offset.
						Point p = SwingUtilities.convertPoint(support.getComponent(), support.getDropLocation().getDropPoint(), corePanel);							
						xcoord = new Double(p.x).intValue();	
						ycoord = new Double(p.y).intValue();
						
						Component comp = support.getComponent();
						AbstractEditorRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(comp);						
						if (rend == null)
						{
							return false;
						}			
						
						EntityNode[] ens =  ((EntityNode[])support.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()));
						
						return GUIEngineUtilities.canImportReference(getGuiBuilder(), support, rend, refs, ens, xcoord, ycoord);										
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.gui_builder").warn("Error while executing canImport to absolute layout: " + ex.getMessage(), ex);
			// all transfers by default rejected		
		}
		// Reached after an exception or when no flavor supplied data; returns that leave earlier
		// keep the suggestion.
		getGuiBuilder().getWorkPane().removeSuggestion();
		return false;
	}
	
	/**
	 * Removes the suggestion, then imports using the xcoord/ycoord left by the last canImport.
	 * Here an existing component is compared against this container's own name, not against the
	 * drop target's renderer.
	 */
	public boolean importTransferToAbsoluteLayout(TransferHandler.TransferSupport info)
	{	
		getGuiBuilder().getWorkPane().removeSuggestion();		
		try
		{
			TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
			if (transferData != null && !transferData.getCompContext().getName().equals(getComponentContext().getName()))
			{
				List<WComponentContext> els = new LinkedList<WComponentContext>();
				// Every node selected in the source work pane is imported, and the dragged
				// component is passed as the leading one.
				for (TemplateResourcesTreeModel.TemplateResourceNode node : transferData.getGuiBuilder().getWorkPane().getSelectedNodes())
				{
					WComponentContext el = transferData.getGuiBuilder().getViewer().getComponentContextByName(node.getResource().getID());
					els.add(el);
				}
				return importExistingComponents(els, transferData.getCompContext(), transferData.getGuiBuilder());
			}
			else
			{
				TemplateComponent importedComp = (TemplateComponent) info.getTransferable().getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
				if (importedComp != null)
				{
					// Saves stay suspended while the node is added and resume before the change
					// step is recorded.
					getGuiBuilder().getTemplateChangesManager().setStopSaves(true);
					TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
					// The new component is given default absolute constraints, then placed at the
					// stored drop coordinates.
					WAbsoluteConstraints ncs = (WAbsoluteConstraints) WidgetComponentUtils.getComponentDefaultConstraints(importedComp.getKey(), WContainer.LAYOUT_ABSOLUTE);					
					ncs.setX(xcoord);
					ncs.setY(ycoord);
					TemplateResourcesTreeModel.TemplateResourceNode newNode = model.addNode(getComponentContext().getName(), importedComp.getKey(), ncs, true);					
					getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
					getGuiBuilder().getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponent") + ": '" + newNode.getResource().getID() + "'");					
					return true;
				}
				else
				{
					Reference[] refs = (Reference[]) info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
					if (refs != null && refs.length > 0)
					{	
						EntityNode[] ens = (EntityNode[]) info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
						WidgetComponentRenderer rend = getGuiBuilder().getViewer().getCorrespondingRenderer(info.getComponent());											
						// The reference is imported into the context of the component under the
						// drop, at the stored coordinates.
						GUIEngineUtilities.importEntityReference(rend.getComponentContext(), refs, getGuiBuilder(), ens, xcoord, ycoord);
						return true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.gui_builder").warn("Error while performing import to absolute layout: " + ex.getMessage(), ex);
			return false;
		}
		return false;
	}	
	
	/**
	 * Builds the leading component's new constraints and offsets the others to match. If the
	 * leading component already lives here, oldcs keeps a copy of its constraints so that a move
	 * that changes nothing records no change step. shift is the old position minus the new one.
	 */
	private boolean importExistingComponents(List<WComponentContext> importedCtxs, WComponentContext leading, GUIBuilder sourceGuiBuilder)
	{
		getGuiBuilder().getTemplateChangesManager().setStopSaves(true);		
		WConstraints oldcs = null;
		WContainer firstContainer = WidgetComponentUtils.
				getComponentParent(leading.getComponent(), sourceGuiBuilder.getWidget());
		WAbsoluteConstraints cs;
		if (getComponentContext().getName().equals(firstContainer.getName()))
		{
			oldcs = firstContainer.getChildConstraints(leading.getComponent()).clone();
			cs = (WAbsoluteConstraints) firstContainer.getChildConstraints(leading.getComponent()).clone();
		}
		else
		{
			cs = (WAbsoluteConstraints)
					WidgetComponentUtils.getComponentDefaultConstraints
					(leading.getComponent().getKey(), WContainer.LAYOUT_ABSOLUTE);
		}
		int shiftX = cs.getX() - xcoord;
		int shiftY = cs.getY() - ycoord;
		
		if (getGuiBuilder().isSymmetricMode())
		{
			// Symmetric mode moves only along the axis with the larger displacement. Example: old
			// (100,50), drop (130,55): shiftX is -30 and shiftY is -5, so x becomes 130, y stays
			// 50 and shiftY becomes 0.
			if (Math.abs(shiftX) > Math.abs(shiftY))
			{
				cs.setX(xcoord);
				shiftY = 0;
			}
			else
			{
				cs.setY(ycoord);
				shiftX = 0;
			}
		}
		else
		{
			cs.setX(xcoord);
			cs.setY(ycoord);
		}
		String changeDescription = null;
		if (getGuiBuilder().isCloneMode())
		{
			for (WComponentContext ctx : importedCtxs)
			{
				if (leading.getName().equals(ctx.getName()))
				{
					// The leading component is cloned with cs. The others are cloned one by one
					// with their own constraints.
					getGuiBuilder().cloneWithChildren(ctx, sourceGuiBuilder, 
							(WContainer)getComponentContext().getComponent(), cs, true);
				}
				else
				{
					WContainer parent = WidgetComponentUtils.
							getComponentParent(ctx.getComponent(), sourceGuiBuilder.getWidget());
					WAbsoluteConstraints nextCs;
					// Components from this same container keep their spacing relative to the
					// leading one, by subtracting the shift from the cached or current position.
					// Components from elsewhere get default constraints.
					if (parent.getName().equals(getComponentContext().getName()))
					{
						WAbsoluteConstraints prevConstr = childCache.get(ctx.getComponent());
						if (prevConstr != null)
						{
							nextCs = prevConstr.clone();
						}
						else if (parent.getLayout() == WContainer.LAYOUT_ABSOLUTE)
						{
							nextCs = (WAbsoluteConstraints) parent.getChildConstraints(ctx.getComponent()).clone();
						}
						else
						{
							nextCs = (WAbsoluteConstraints) WidgetComponentUtils.getComponentDefaultConstraints
									(ctx.getComponent().getKey(), WContainer.LAYOUT_ABSOLUTE).clone();
							// A non-absolute parent has no usable position, so the default
							// constraints start at the drop point before the shift is applied.
							nextCs.setX(xcoord);
							nextCs.setY(ycoord);
						}
						nextCs.setX(nextCs.getX() - shiftX);
						nextCs.setY(nextCs.getY() - shiftY);
					}
					else
					{
						nextCs =  (WAbsoluteConstraints) WidgetComponentUtils.
								getComponentDefaultConstraints(ctx.getComponent().getKey(), WContainer.LAYOUT_ABSOLUTE);						
					}
					getGuiBuilder().cloneWithChildren(ctx, sourceGuiBuilder, 
							(WContainer)getComponentContext().getComponent(), nextCs, true);			
				}
			}
			changeDescription = Pres.get().getString("gbCloneComponents") + 
					": " + StringUtils.print(importedCtxs);
		}
		else
		{
			// The old parent is looked up before the move, so that cleanContainer can be called on
			// it afterwards.
			ContainerEditableComponent firstParent = (ContainerEditableComponent) getGuiBuilder().getComponentRenderer(firstContainer).getEditableComponent();
	
			WContainer cont = firstContainer;
			TemplateResourcesTreeModel model = getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
			TemplateResourcesTreeModel sourceModel = sourceGuiBuilder.getResourcesFrame().getResTree().getTreeModel();
			// The tree model and the widget model are both updated: the resource is moved, and the
			// component is removed from its old container and added here with cs.
			model.moveChildResource(leading.getName(), getComponentContext().getName(), sourceModel);
			cont.remove(leading.getComponent());
			((WContainer) getComponentContext().getComponent()).add(leading.getComponent(), cs);
			getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(leading.getComponent());
			firstParent.cleanContainer();
		
			for (WComponentContext nextChild : importedCtxs)
			{
				if (nextChild.getName().equals(leading.getName()))
				{
					continue;
				}				
				WContainer parent = WidgetComponentUtils.getComponentParent(
						nextChild.getComponent(), getGuiBuilder().getWidget());
				// Children already in this container have their existing constraints object
				// shifted in place and re-added.
				if (parent.getName().equals(getComponentContext().getComponent().getName()))
				{					
					WAbsoluteConstraints nextCs = (WAbsoluteConstraints) parent.getChildConstraints(nextChild.getComponent());
					nextCs.setX(nextCs.getX() - shiftX);
					nextCs.setY(nextCs.getY() - shiftY);
					parent.add(nextChild.getComponent(), nextCs);
					getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(nextChild.getComponent());
				}
				else
				{				
					WContainer oldContainer = WidgetComponentUtils.getComponentParent(
							nextChild.getComponent(), getGuiBuilder().getWidget());					
					// Components from other containers receive the same constraints object cs as
					// the leading component.
					model.moveChildResource(nextChild.getName(), getComponentContext().getName(), sourceModel);
					oldContainer.remove(nextChild.getComponent());
					((WContainer) getComponentContext().getComponent()).add(nextChild.getComponent(), cs);
					ContainerEditableComponent oldEditable = (ContainerEditableComponent) getGuiBuilder().getComponentRenderer(oldContainer).getEditableComponent();
					oldEditable.cleanContainer();
				}
			}
		
			cleanContainer();
			// oldcs is null when the leading component came from another container, so a change
			// step is always recorded then. Within this container, a step is recorded only if the
			// constraints no longer compare equal.
			if (oldcs == null || !oldcs.equals(cs))
			{
				changeDescription = Pres.get().getString("gbMoveComponents") +
						": " + StringUtils.print(importedCtxs);
			}
		}
		// Saves resume before the single step describing the whole import is recorded.
		getGuiBuilder().getTemplateChangesManager().setStopSaves(false);
		
		if (changeDescription != null)
		{
			getGuiBuilder().getTemplateChangesManager().addChangesStep(changeDescription);
		}
		return true;
	}
	
	/**
	 * Delegates to importExistingComponents, which uses the stored drop coordinates. Returns true
	 * whatever that call reports.
	 */
	@Override
	public boolean importElements(List<WComponentContext> importedEls,
			WComponentContext leading, GUIBuilder sourceGuiBuilder,
			GUIBuilder targetGuiBuilder)
	{		
		importExistingComponents(importedEls, leading, sourceGuiBuilder);
		return true;
	}

	@Override
	public void stop()
	{
		// Listeners are detached before the superclass stops.
		removeAuxiliaryListeners();
		super.stop();
	}
	
}
