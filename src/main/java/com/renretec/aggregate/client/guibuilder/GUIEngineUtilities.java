/*
 * Static helpers for the GUI builder's editing surface: naming new template resources, keeping
 * dependent container indexes apart, painting components into images, and handling drops of
 * references onto components. A dropped reference takes two steps. During the drag,
 * canImportReference previews the result with a hint and a placement suggestor. On drop,
 * importEntityReference either inserts device widgets into a container or turns the references
 * into bindings. Bindings go through editAndSaveBindings, which shows them in a modal table
 * editor, checks that they belong to the target component and writes them to the widget. Saving on
 * the template changes manager is paused while an import runs, so the import is recorded as one
 * change step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WDependentContainer;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.WDeviceHelper;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class GUIEngineUtilities
{

	/**
	 * Returns the first of componentKey+1, componentKey+2 and so on that is not yet a key of
	 * resources. With key "label" and resources holding "label1" and "label2", the loop rejects
	 * both and returns "label3". A null key yields bare numbers "1", "2" and so on.
	 */
	public static String getDefaultResourceID(String componentKey, Map<String, TemplateResource> resources)
	{
		// The counter is incremented before its first use, so suffixes start at 1.
		int nom = 0;
		String id;
		do
		{
			nom++;
			if (componentKey == null)
				id = String.valueOf(nom);
			else
				id = String.valueOf(componentKey + nom);
		}
		while (resources.containsKey(id));
		
		return id;
	}
	
	/**
	 * Resolves an index clash between cont and a sibling under holder by moving cont past the
	 * highest index among holder's children. With siblings at 1, 2 and 3 and cont also at 2, cont
	 * gets 4. A null cont does nothing, and cont keeps its index when no sibling shares it. Every
	 * child of holder is cast to a dependent container, so all of them must be one.
	 */
	public static void setDependentContainerIndex(AbstractSwingViewer viewer, WDependentContainersHolderContext holder, WDependentContainerContext cont)
	{
		if (cont == null)
			return;
		
		List<WComponentContext> depConts = viewer.getChildComponentContexts(holder);
		for (WComponentContext dc : depConts)
		{
			// cont may itself be among the holder's children, and skipping it keeps it from
			// matching its own index.
			if (cont.equals(dc))
				continue;
			if (cont.getComponent().getIndex() == ((WDependentContainer) dc.getComponent()).getIndex())
			{
				WDependentContainerContext l = getLastDependentContainer(viewer, holder);
				if (l != null)
				{
					cont.getComponent().setIndex(l.getComponent().getIndex() + 1);
				}
				else
					cont.getComponent().setIndex(WDependentContainer.FIRST_INDEX_VALUE);
				// Only the first clash is handled, and the new index exceeds every child's index,
				// so it cannot clash with a sibling.
				break;
			}
		}
	}
	
	/**
	 * Returns the child of holder with the highest index, or null when holder has none. On ties
	 * the earliest child in list order wins, because the comparison is strict.
	 */
	private static WDependentContainerContext getLastDependentContainer(AbstractSwingViewer viewer, WDependentContainersHolderContext holder)
	{
		List<WComponentContext> depConts = viewer.getChildComponentContexts(holder);
		if (depConts.size() == 0)
			return null;
		
		WDependentContainerContext lastEl = (WDependentContainerContext) depConts.get(0);
		int maxNum = lastEl.getComponent().getIndex();
		for (WComponentContext l : depConts)
		{
			int index = ((WDependentContainer) l.getComponent()).getIndex();
			if (maxNum < index)
			{
				maxNum = index;
				lastEl = (WDependentContainerContext) l;
			}
		}
		return lastEl;
	}
	
	/**
	 * Builds a new instance on each call, so callers may change it. It describes one cell at the
	 * grid origin with 10-pixel margins, anchored top-left without stretching, with weights of 1
	 * so the cell takes all extra space.
	 */
	public static GridBagConstraints getRootGridConstraints()
	{
		GridBagConstraints defaultC = new GridBagConstraints();
		defaultC.gridx = 0;
		defaultC.gridy = 0;
		defaultC.fill = GridBagConstraints.NONE;
		defaultC.anchor = GridBagConstraints.NORTHWEST;
		defaultC.insets = new Insets(10, 10, 10, 10);
		defaultC.gridheight = 1;
		defaultC.gridwidth = 1;
		defaultC.weightx = 1;
		defaultC.weighty = 1;
		return defaultC;
	}
	
	/**
	 * Paints the component that shows child in the builder into an image. Returns null when child
	 * or its renderer is missing.
	 */
	public static BufferedImage createRendererImage(GUIBuilder guiBuilder, WComponentContext child)
	{
		AbstractEditorRenderer rend = guiBuilder.getComponentRenderer(child);
		BufferedImage image = null;
		if (child != null && rend != null)
		{
			JComponent comp = rend.getRender();
			// For a tabbed panel the editable component is painted instead of the render
			// component.
			if (child.getComponent().getKey().equals("tabbedPanel"))
			{
				comp = rend.getEditableComponent();
			}
			// A component of zero size, or one not placed in a hierarchy, cannot be painted into
			// an image of its own size. In that case the viewer's representation of child is used
			// instead.
			if (comp.getWidth() == 0 || comp.getHeight() == 0 || comp.getParent() == null)
			{
				comp = guiBuilder.getViewer().getComponentRepresentation(child);
			}
			// Opacity is forced on so the component fills its background in the image, then
			// restored so the live component keeps its setting.
			boolean opaque = comp.isOpaque();
			comp.setOpaque(true);
			image = createComponentImage(comp);
			comp.setOpaque(opaque);
		}
		return image;
	}
	
	/**
	 * The image takes the component's current size, and a width or height of 0 makes the
	 * BufferedImage constructor throw IllegalArgumentException.
	 */
	public static BufferedImage createComponentImage(JComponent comp)
	{
		BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		comp.paint(image.createGraphics());
		return image;
	}
	
	/**
	 * During a drop that carries a form component, sets the action to COPY in clone mode and MOVE
	 * otherwise. If the data cannot be read, it logs the offered flavors and the error and leaves
	 * the action unchanged. Transfers that are not drops are also left unchanged.
	 */
	public static void changeDropAction(TransferHandler.TransferSupport support, GUIBuilder guiBuilder)
	{
		TransferableComponentContext.ComponentAndGUIBuilder compAndGui = null;
		try
		{
			compAndGui = (TransferableComponentContext.ComponentAndGUIBuilder) support.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.widgets").warn("Data flavours: " + StringUtils.print(support.getTransferable().getTransferDataFlavors()));
			Logger.getLogger("ag.widgets").warn("Error while handling transfer event: " + ex.getMessage(), ex);
			return;
		}
		if (compAndGui != null && support.isDrop())
		{
			if (guiBuilder.isCloneMode())
				support.setDropAction(TransferHandler.COPY);
			else
				support.setDropAction(TransferHandler.MOVE);
		}
	}
	
	/**
	 * Previews during a drag what dropping refs on rend would do, and returns true only when at
	 * least one binding would be created. A reference to a device-type context, dropped on a
	 * container that is not a dependent container holder, shows a hint and a placement suggestor
	 * instead of producing bindings. ens is read through index as the loop goes.
	 */
	public static boolean canImportReference(GUIBuilder guiBuilder, TransferHandler.TransferSupport support, AbstractEditorRenderer<WAbstractComponent, WAbstractContext<?, WAbstractComponent>, EditableComponent, JComponent> rend, Reference[] refs, EntityNode[] ens, int xcoord, int ycoord)
			throws SyntaxErrorException
	{
		List<WidgetBinding> allBs = new LinkedList<WidgetBinding>();
		int index = 0;
		for (Reference ref : refs)
		{
			// An "empty" placeholder cell stands for the grid container around it, two parents up
			// from its production component. The renderer is replaced by the container's, and the
			// replacement holds for the remaining references.
			if (rend.getComponentContext().getComponent().getKey().equals("empty"))
			{
				WComponentContext container = ((ContainerGridEditableComponent) rend.getProduction().getParent().getParent()).getComponentContext();
				rend = guiBuilder.getComponentRenderer(container);
			}
			WComponentContext thisElement = rend.getComponentContext();
			
			// A reference with no entity, field or property points at a whole context.
			if (thisElement.getComponent().isContainer() && !thisElement.getComponent().isDependentContainerHolder() && ref.getEntity() == null && ref.getField() == null && ref.getProperty() == null)
			{
				Context remoteContext = guiBuilder.getDefaultContext().get(ref.getContext());
				String baseType = ContextUtils.getBaseType(remoteContext.getType());
				if ("device".equals(baseType))
				{
					String title = MessageFormat.format(Pres.get().getString("gbPutNewDeviceComponent"), thisElement.getName());
					guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
					GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);
					
					// Coordinates of -1 mean no drop point. The absolute layout suggestion carries the
					// point, and the cell occupation suggestion carries only the component.
					if (xcoord != -1 && ycoord != -1)
					{
						SuggestParamsWithCoordinates param = new SuggestParamsWithCoordinates(guiBuilder, rend.getEditableComponent(), null, xcoord, ycoord, GUIBuilder.getDNDCursor(support, guiBuilder), sourceGui);
						guiBuilder.getWorkPane().showSuggest(GBWorkPane.ABSOLUTE_LAYOUT_SUGGESTOR, param);
					}
					else
					{
						DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(), GUIBuilder.getDNDCursor(support, guiBuilder), sourceGui);
						guiBuilder.getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
					}
					continue;
				}
			}
			// Bindings from all references are gathered so they can be listed in one hint.
			List<WidgetBinding> bs = ((EditorRendererSupport) rend.getRendererSupport()).getCreatedBindings(ref, ens[index]);
			allBs.addAll(bs);
			index++;
		}
		// Two references yielding one binding each produce a two-line HTML list under the heading.
		// No bindings gives an empty string and a false result, even if a device suggestor was
		// shown above.
		String title = guiBuilder.printBindingsAsList(allBs, "<br>");
		if (title.length() > 0)
		{
			title = "<html>" + Pres.get().getString("gbBgsWillBeChanged") + ":<br>" + title;
			guiBuilder.getWorkPane().shouldShowComment(title, support.getDropLocation().getDropPoint(), support.getComponent());
			GUIBuilder sourceGui = ComponentTransferHelper.getSourceGuiBuilder(support, guiBuilder);
			DNDVariantsSuggestor.SuggestParameters params = new DNDVariantsSuggestor.SuggestParameters(rend.getEditableComponent(), rend.getComponentContext(), GUIBuilder.getDNDCursor(support, guiBuilder), sourceGui);
			guiBuilder.getWorkPane().showSuggest(GBWorkPane.CELL_OCCUPATION_SUGGESTOR, params);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Imports with no drop point: -1 for both coordinates sends a device to a free grid cell.
	 */
	public static void importEntityReference(WComponentContext ctx, Reference[] refs, GUIBuilder guiBuilder, EntityNode[] ens)
	{
		importEntityReference(ctx, refs, guiBuilder, ens, -1, -1);
	}
	
	/**
	 * Applies a drop of refs onto ctx. If ctx is a container but not a holder, each reference to a
	 * device context becomes a new device widget in it. If at least one device was added the
	 * method ends there, and the other references in that drop produce no bindings. Otherwise the
	 * bindings from all references open in the binding editor. Errors are logged, not thrown.
	 */
	public static void importEntityReference(WComponentContext ctx, Reference[] refs, GUIBuilder guiBuilder, EntityNode[] ens, int x, int y)
	{
		try
		{
			// With saves paused, the resource tree changes below are gathered and recorded as one
			// change step once saves resume.
			guiBuilder.getTemplateChangesManager().setStopSaves(true);
			if (ctx.getComponent().getKey().equals("empty"))
			{
				// Same placeholder substitution as in canImportReference: an "empty" cell is
				// replaced by its enclosing grid container.
				ctx = ((ContainerGridEditableComponent) guiBuilder.getComponentRenderer(ctx).getProduction().getParent().getParent()).getComponentContext();
			}
			
			if (ctx.getComponent().isContainer() && !ctx.getComponent().isDependentContainerHolder())
			{
				List<TemplateResourcesTreeModel.TemplateResourceNode> newNodes = new LinkedList<TemplateResourcesTreeModel.TemplateResourceNode>();
				for (Reference ref : refs)
				{
					if (ref.getEntity() == null && ref.getField() == null && ref.getProperty() == null)
					{
						Context remoteContext = guiBuilder.getDefaultContext().get(ref.getContext());
						String baseType = ContextUtils.getBaseType(remoteContext.getType());
						if ("device".equals(baseType))
						{
							WContainer container = (WContainer) ctx.getComponent();
							int layout = container.getLayout();
							WConstraints ncs = WidgetComponentUtils.getComponentDefaultConstraints("device", layout);
							// Absolute constraints take the drop point. Any other layout, or a
							// missing drop point, uses the first free cell of the container's grid
							// editor, so that editor must be a ContainerGridEditableComponent.
							if (ncs instanceof WAbsoluteConstraints && x != -1 && y != -1)
							{
								((WAbsoluteConstraints) ncs).setX(x);
								((WAbsoluteConstraints) ncs).setY(y);
							}
							else
							{
								ContainerGridEditableComponent editable = (ContainerGridEditableComponent) guiBuilder.getComponentRenderer(container).getEditableComponent();
								ncs = editable.getFreeCellConstraints("device");
							}
							TemplateResourcesTreeModel treeModel = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
							TemplateResourcesTreeModel.TemplateResourceNode newNode;
							// The new node is named after the remote context unless a node with
							// that name already exists. In that case addNode is called without a
							// name.
							if (treeModel.searchNodeByResource(null, remoteContext.getName()) == null)
							{
								newNode = treeModel.addNode(remoteContext.getName(), container.getName(), "device", ncs, true);
							}
							else
							{
								newNode = treeModel.addNode(container.getName(), "device", ncs, true);
							}
							
							// The device widget is looked up in the viewer by the new resource's
							// ID, then set up for the remote context with Color.BLACK passed as
							// its color.
							WDevice deviceWidget = (WDevice) guiBuilder.getViewer().getComponentContextByName(newNode.getResource().getID()).getComponent();
							WDeviceHelper.setupDeviceWidget(deviceWidget, remoteContext, guiBuilder.getWidget(), null, null, Color.BLACK);
							newNodes.add(newNode);
						}
					}
				}
				guiBuilder.getTemplateChangesManager().setStopSaves(false);
				// A container drop with no device references falls through to the binding path
				// below.
				if (newNodes.size() > 0)
				{
					guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbInsertNewComponents") + ": '" + StringUtils.print(newNodes) + "'");
					return;
				}
			}
			AbstractEditorRenderer<?, ?, ?, ?> rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(ctx);
			int index = 0;
			List<WidgetBinding> suggestedBindings = new LinkedList<WidgetBinding>();
			for (Reference ref : refs)
			{
				// Unlike canImportReference, a null list from the renderer support is skipped
				// here.
				List<WidgetBinding> bs = ((EditorRendererSupport) rend.getRendererSupport()).getCreatedBindings(ref, ens[index]);
				if (bs != null)
					suggestedBindings.addAll(bs);
				index++;
			}
			// Blocks on the modal editor. Passing false for singleRecord lets the user keep any
			// number of bindings.
			editAndSaveBindings(guiBuilder, suggestedBindings, ctx.getName(), Pres.get().getString("gbBgsWillBeChanged"), null, false);
			
			guiBuilder.getTemplateChangesManager().setStopSaves(false);
			guiBuilder.getTemplateChangesManager().addChangesStep(Pres.get().getString("gbBindingsChange"));
		}
		catch (Exception ex)
		{
			Logger.getLogger("ag.gui_builder").error("Failed to add binding", ex);
		}
	}
	
	/**
	 * Overload that passes no entity, so bindings are checked against the component alone.
	 */
	public static void editAndSaveBindings(final GUIBuilder guiBuilder, Collection<? extends ExtendedBinding> bindings, String componentName, String title, String helpText, boolean singleRecord) throws ContextException
	{
		editAndSaveBindings(guiBuilder, bindings, componentName, null, title, helpText, singleRecord);
	}
	
	/**
	 * Shows bindings in a modal table editor titled title, and on OK replaces them in the widget
	 * with the edited set. With a non-empty entity, every edited binding must relate to that
	 * entity of componentName; otherwise it must relate to componentName itself. Any dialog result
	 * other than OK leaves the widget unchanged.
	 */
	public static void editAndSaveBindings(final GUIBuilder guiBuilder, Collection<? extends ExtendedBinding> bindings, String componentName, String entity, String title, String helpText, boolean singleRecord) throws ContextException
	{
		// singleRecord limits the table to exactly one row. The shared format is cloned first, so
		// VFT_BINDINGS keeps its own limits.
		TableFormat vftBindings = singleRecord ? WComponentContext.VFT_BINDINGS.clone().setMinRecords(1).setMaxRecords(1) : WComponentContext.VFT_BINDINGS;
		boolean checkEntity = !org.apache.commons.lang.StringUtils.isEmpty(entity);
		DataTable dtBindings = WBindingUtils.bindingSetAsTable(bindings, vftBindings);
		
		DataTableEditor editor = new DataTableEditor(guiBuilder.getMainFrame(), dtBindings, false);
		editor.getModel().setHelpText(helpText);
		editor.getModel().setContextManager(guiBuilder.getContextManager());
		editor.getModel().setContext(guiBuilder.getDefaultContext());
		editor.getModel().setReferenceResolvers(guiBuilder.createReferenceResolvers());
		editor.start();
		
		DataTableEditorDialog dialog = new DataTableEditorDialog(guiBuilder.getMainFrame(), title, true, false, editor);
		
		// The flag starts true so the loop runs once. It becomes true again only when the user
		// chooses to go back after an error, and the same editor keeps the edits between runs.
		boolean haveSomeErrorsInBindings = true;
		while (haveSomeErrorsInBindings)
		{
			haveSomeErrorsInBindings = false;
			int dialogResult = dialog.run();
			// Any result other than OK closes without changing the widget.
			if (dialogResult != DataTableEditorDialog.OK_OPTION)
				break;
			
			List<WidgetBinding> acceptedBindings = Collections.emptyList();
			
			try
			{
				dtBindings = editor.getDataTable();
				acceptedBindings = WBindingUtils.getBindingsFromDataTable(dtBindings);
				
				if (checkEntity)
				{
					// Compares counts: if the filter keeps fewer bindings than were entered, at
					// least one is unrelated. The thrown ContextException is handled by the catch
					// below.
					if (WBindingUtils.getBindingsRelatedToEntity(acceptedBindings, componentName, entity).size() < acceptedBindings.size())
						throw new ContextException(MessageFormat.format(Res.get().getString("wErrorNotRelatedToProperty"), componentName, entity));
				}
				else
				{
					if (WBindingUtils.getBindingsRelatedToComponent(acceptedBindings, componentName).size() < acceptedBindings.size())
						throw new ContextException(MessageFormat.format(Res.get().getString("wErrorNotRelatedToComponentDialog"), componentName));
				}
			}
			catch (AggreGateException e)
			{
				// OK on this prompt goes on to apply acceptedBindings as they stood, which is the
				// empty list if reading the table failed. Cancel or closing the prompt reopens the
				// editor.
				int res = JOptionPane.showConfirmDialog(guiBuilder.getMainFrame(), e.getMessage(), title, JOptionPane.OK_CANCEL_OPTION);
				
				boolean continueEditing = res != JOptionPane.OK_OPTION;
				
				if (continueEditing)
				{
					haveSomeErrorsInBindings = true;
					continue;
				}
			}
			// Replaces the original bindings with the accepted ones. The loop then ends because
			// the error flag is false.
			guiBuilder.getWidget().changeBindingSet(bindings, acceptedBindings, true);
		}
	}
}
