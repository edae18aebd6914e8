/*
 * Drag-and-drop and paste support for the resources tree. createTransferable packs the component
 * context of the first selected node, found by exportComponentContext, into a
 * TransferableComponentContext. canImport decides from the target node and the offered flavors
 * whether a drop or paste is accepted. importData then applies it in a fixed order: expression
 * references are bound to the target component, template components are imported, and a component
 * from a GUI builder goes to the target renderer's custom handler or is merged into a container or
 * exchanged with the target. Drop targets come from the JTree drop location, while pastes use the
 * tree's selected path.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentRepresentation;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.TransferableReference;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class ResourcesTreeTransferHandler extends TransferHandler
{
  private GUIBuilder guiBuilder;
  
  public ResourcesTreeTransferHandler(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
  }
  
  /**
   * Returns the template component of a TemplateComponentRepresentation, or null when c is not one
   * or the call throws.
   */
  protected TemplateComponent exportTeplateComponent(JComponent c)
  {
    TemplateComponent tComp = null;
    try
    {
      tComp = ((TemplateComponentRepresentation) c).getComponent();
      return tComp;
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  @Override
  protected Transferable createTransferable(JComponent c)
  {
    // Returns null when exportComponentContext finds nothing to export; otherwise the context is
    // wrapped together with this handler's builder.
    WComponentContext ctx = exportComponentContext(guiBuilder, c);
    if (ctx != null)
      return new TransferableComponentContext(ctx, guiBuilder);
    else
      return null;
  }
  
  @Override
  public int getSourceActions(JComponent c)
  {
    // Both copy and move are offered; in clone mode canImport forces a drop to COPY.
    return TransferHandler.COPY_OR_MOVE;
  }
  
  @Override
  public boolean importData(TransferSupport info)
  {
    // importData runs canImport again, so it never acts on a target that canImport would reject.
    if (canImport(info))
    {
      try
      {
        // For a drop, the target is the node under the cursor. For a paste, it is the node of the
        // tree's selected path, or null when nothing is selected.
        TreePath selPath = info.isDrop() ? null : guiBuilder.getResourcesFrame().getResTree().getSelectionPath();
        TemplateResourcesTreeModel.TemplateResourceNode node = info.isDrop() ? getTreeDropLocationNode(info.getDropLocation()) : (selPath != null ? (TemplateResourcesTreeModel.TemplateResourceNode) selPath.getLastPathComponent() : null);
        WComponentContext compContext = guiBuilder.getViewer().getComponentContextByName(node.getResource().getID());
        
        //first expression reference transfers
        Reference[] refs = (Reference[]) info.getTransferable().getTransferData(TransferableReference.getReferenceFlavor());
        if (refs != null && refs.length > 0)
        {
          GUIEngineUtilities.importEntityReference(compContext, refs, guiBuilder, (EntityNode[]) info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor()));
          return true;
        }
        
        // Reached only when no references were carried. If the transferable then has no form
        // component data, the import ends here with true.
        ComponentTransferHelper.importTemplateComponent(guiBuilder, info, node);
        
        //try to check if we import GUI Component
        TransferableComponentContext.ComponentAndGUIBuilder compAndGUI = (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        if (compAndGUI == null)
          return true;
        
        AbstractEditorRenderer thisRenderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(compContext);
        // The custom handler is looked up by the transferable's first flavor only, so that flavor
        // alone decides whether the target renderer takes over.
        CustomTransferHandler cHandler = thisRenderer.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
        
        if (cHandler == null)
        {
          WComponentContext importedEl = compAndGUI.getCompContext();
          GUIBuilder sourceGuiBuilder = compAndGUI.getGuiBuilder();
          
          // A container that is not a dependent container holder receives every node selected in
          // the source builder's work pane, not just the dragged context. Any other target goes
          // with the dragged context to ComponentTransferHelper.mutualReplacement.
          if (compContext.getComponent().isContainer() && !compContext.getComponent().isDependentContainerHolder())
          {
            ContainerEditorRenderer rend = (ContainerEditorRenderer) thisRenderer;
            
            List<WComponentContext> els = new LinkedList<WComponentContext>();
            for (TemplateResourcesTreeModel.TemplateResourceNode nextImported : sourceGuiBuilder.getWorkPane().getSelectedNodes())
            {
              WComponentContext el = sourceGuiBuilder.getViewer().getComponentContextByName(nextImported.getResource().getID());
              els.add(el);
            }
            
            rend.getEditableComponent().importElements(els, importedEl, sourceGuiBuilder, guiBuilder);
            return true;
          }
          else
          {
            ComponentTransferHelper.mutualReplacement(compContext, importedEl, sourceGuiBuilder, guiBuilder);
            return true;
          }
        }
        else
        {
          cHandler.doImport(info.getTransferable());
          return true;
        }
        
      }
      catch (UnsupportedFlavorException | IOException e)
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public boolean canImport(TransferSupport info)
  {
    TemplateResourcesTreeModel.TemplateResourceNode node;
    TreePath dropPath;
    
    if (info.isDrop())
    {
      node = getTreeDropLocationNode(info.getDropLocation());
      dropPath = ((JTree.DropLocation) info.getDropLocation()).getPath();
    }
    else
    {
      dropPath = guiBuilder.getResourcesFrame().getResTree().getSelectionPath();
      node = dropPath != null ? (TemplateResourcesTreeModel.TemplateResourceNode) dropPath.getLastPathComponent() : null;
    }
    
    // Nothing is accepted when the transferable offers no flavors, or when the target node or its
    // path is missing.
    if (info.getTransferable().getTransferDataFlavors().length > 0)
    {
      GUIEngineUtilities.changeDropAction(info, guiBuilder);
      
      if (node != null && dropPath != null)
      {
        try
        {
          // Form component data is checked first. A custom handler of the target renderer has the
          // final word; otherwise GridContainerCellTransferHandler.canImportElement decides.
          TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
          
          if (transferData != null)
          {
            AbstractEditorRenderer rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(node.getResource().getID());
            CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);
            
            if (cHandler != null)
            {
              return cHandler.canImport(info.getTransferable());
            }
            
            // In clone mode, drops are forced to COPY, and a target that is not a container
            // rejects the element.
            if (guiBuilder.isCloneMode() && info.isDrop())
            {
              info.setDropAction(TransferHandler.COPY);
            }
            WComponentContext thisElement = rend.getComponentContext();
            WComponentContext importedEl = transferData.getCompContext();
            
            boolean answer = GridContainerCellTransferHandler.canImportElement(importedEl, thisElement, transferData.getGuiBuilder(), guiBuilder, true);
            if (!thisElement.getComponent().isContainer() && guiBuilder.isCloneMode())
            {
              answer = false;
            }
            return answer;
          }
        }
        catch (Exception ex)
        {
          return false;
        }
        
        // Each offered flavor is tried in turn. If its data reads as a non-empty Reference array,
        // the answer is whether any reference would create at least one binding on the target's
        // renderer. For example, with two references where only the second yields bindings, the
        // loop returns true at j = 1.
        DataFlavor[] df = info.getDataFlavors();
        for (int i = 0; i < df.length; i++)
        {
          // expression reference dropped onto a component
          try
          {
            Reference[] refs = (Reference[]) info.getTransferable().getTransferData(df[i]);
            if (refs != null && refs.length > 0)
            {
              EntityNode[] ens = (EntityNode[]) info.getTransferable().getTransferData(TransferableReference.getEntityNodeFlavor());
              WComponent comp = WidgetComponentUtils.getComponentByName(guiBuilder.getWidget(), node.getResource().getID());
              AbstractEditorRenderer<?, ?, ?, ?> rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(comp.getName());
              
              for (int j = 0; j < refs.length; j++)
              {
                EntityNode en = ens != null && j < ens.length ? ens[j] : null;
                if (guiBuilder.printBindingsAsList(((EditorRendererSupport) rend.getRendererSupport()).getCreatedBindings(refs[j], en), "<br>").length() != 0)
                {
                  return true;
                }
              }
              return false;
            }
          }
          catch (Exception e)
          {
          }
          // Reached when the flavor held no references. The buttonGroups node and dependent
          // container holders refuse everything. A template component flavor is accepted by a
          // container unless its renderer's custom handler says otherwise.
          String key = node.getKey();
          if (key.equals("buttonGroups"))
          {
            return false;
          }

          if (WidgetComponentFactory.get(key).isDependentContainerHolder())
          {
            return false;
          }
          
          String ckey = node.getKey();
          if (df[i].equals(TransferableTemplateComponent.getTemplateComponentFlavor()) && WidgetComponentFactory.get(ckey).isContainer())
          {
            String container = node.getResource().getID();
            AbstractEditorRenderer rend = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(container);
            CustomTransferHandler cHandler = rend.getCustomTransferHandler(info.getTransferable().getTransferDataFlavors()[0]);

            if (cHandler != null)
            {
              return cHandler.canImport(info.getTransferable());
            }

            return true;
          }
        }
        // No offered flavor matched an accepted case.
        return false;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Only the first selected node is exported; the rest of a multi-selection is ignored. The result
   * is null for an empty selection or a missing context or component. A headless component is also
   * rejected when it is a dependent container, has an empty ID or has no renderer. Non-headless
   * contexts are returned as found.
   */
  public static WComponentContext exportComponentContext(GUIBuilder guiBuilder, JComponent c)
  {
    ResourcesTree resTree = (ResourcesTree) c;
    LinkedHashSet<TemplateResourcesTreeModel.TemplateResourceNode> nodes = resTree.getSelectedResourceNodes();
    
    Iterator iterator = nodes.iterator();
    TemplateResourcesTreeModel.TemplateResourceNode firstNode = null;
    if (iterator.hasNext())
    {
      TemplateResourcesTreeModel.TemplateResourceNode node = (TemplateResourcesTreeModel.TemplateResourceNode) iterator.next();
      firstNode = node;
    }
    
    if (firstNode == null)
    {
      return null;
    }
    
    String id = firstNode.getResource().getID();
    
    WComponentContext ctx = guiBuilder.getViewer().getComponentContextByName(id);
    if (ctx == null || ctx.getComponent().isHeadless())
    {
      if (ctx == null || ctx.getComponent() == null || ctx.getComponent().isDependentContainer() || "".equals(id))
      {
        return null;
      }
      else
      {
        AbstractEditorRenderer renderer = (AbstractEditorRenderer) guiBuilder.getViewer().getComponentRenderer(id);
        if (renderer == null)
        {
          return null;
        }
        else
        {
          return ctx;
        }
      }
    }
    return ctx;
  }
  
  /**
   * Returns the node under a JTree drop location, or null for any other location type or a drop
   * location without a path.
   */
  private TemplateResourcesTreeModel.TemplateResourceNode getTreeDropLocationNode(DropLocation dl)
  {
    if (dl instanceof JTree.DropLocation)
    {
      if (((JTree.DropLocation) dl).getPath() != null)
      {
        return (TemplateResourcesTreeModel.TemplateResourceNode) ((JTree.DropLocation) dl).getPath().getLastPathComponent();
      }
    }
    
    return null;
  }
  
}
