/*
 * Handles drops onto one container component in the GUI builder. canImport accepts either a
 * palette template or a component dragged from a form. doImport then inserts a new component,
 * clones the dragged one, or moves it into this container. Saves in the template changes manager
 * are held off for the whole import and resumed at the end, when one changes step named after the
 * action is added. The container, its context and the builder are set at construction and shared
 * by every method.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.datatransfer.Transferable;

public class CompositeChartTransferHandler implements CustomTransferHandler
{
  private final GUIBuilder guiBuilder;
  private final WContainer component;
  /**
   * Context of the target container; its name identifies the parent node when a moved resource is
   * relocated in the tree model.
   */
  private final WContainerContext<WComponentContext, WContainer> context;
  
  public CompositeChartTransferHandler(WContainerContext<WComponentContext, WContainer> componentContext, GUIBuilder guiBuilder)
  {
    WContainer component = componentContext.getComponent();
    
    this.guiBuilder = guiBuilder;
    this.component = component;
    this.context = componentContext;
  }

  @Override
  public String getImportSuggest(Transferable importedObj)
  {
    // Any transfer gets the same suggestion text; the object is not inspected.
    return Pres.get().getString("gbAddNewDataSeries");
  }

  @Override
  public void doImport(Transferable importedObj)
  {
    // Saves stay stopped while the edits below run; they resume only at the end, just before the
    // single changes step is added.
    guiBuilder.getTemplateChangesManager().setStopSaves(true);
    
    TemplateComponent importedComp;
    TransferableComponentContext.ComponentAndGUIBuilder compAndGUI;
    try 
    {
      // Both flavors are read up front; if the template is non-null it wins, and the dragged
      // context is ignored.
      importedComp = (TemplateComponent) importedObj.getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
      compAndGUI = (TransferableComponentContext.ComponentAndGUIBuilder) importedObj.getTransferData(TransferableComponentContext.getFormComponentFlavor());
    }
    catch (Exception e)
    {
      // Saves are resumed before the failure is passed on, because the reset below is never reached.
      guiBuilder.getTemplateChangesManager().setStopSaves(false);
      throw new IllegalArgumentException(e);
    }
    // Stays null when neither payload is present, and the changes step is then added with a null
    // name.
    String stepName = null;

    if (importedComp != null)
    {
      // A new component of the template's key is created under this container; the resource ID of
      // the returned node names the step.
      TemplateResourcesTreeModel.TemplateResourceNode newNode = insertNewComponent(guiBuilder, importedComp.getKey(), component);
      stepName = Pres.get().getString("gbInsertNewComponent")+": '"+newNode.getResource().getID()+ "'";
    }
    else if(compAndGUI != null)
    {
      WComponentContext importedWCompContext = compAndGUI.getCompContext();
      

      // copy component mode
      if (guiBuilder.isCloneMode()) 
      {
        // Default constraints come from the target container's key and layout, not from the
        // dragged component's old position.
        WConstraints newConstraints = WidgetComponentUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());
        // Clones the dragged context, with its children, out of the source builder into this
        // container; the clone's name is then selected.
        WComponent newWComponent = guiBuilder.cloneWithChildren(importedWCompContext, compAndGUI.getGuiBuilder(), component, newConstraints, true);
        
        guiBuilder.setSelectedResourceID(newWComponent.getName(), true, true);
        
        stepName = Pres.get().getString("gbCloneComponents")+": '"+importedWCompContext.toString()+ "'";          
      }
      // move component mode
      else
      {
        // The parent is looked up in the source builder's widget, since the dragged component may
        // come from another builder, as the separate source tree model allows.
        WContainer oldContainer = WidgetComponentUtils.getComponentParent(importedWCompContext.getComponent(), compAndGUI.getGuiBuilder().getWidget());
        
        TemplateResourcesTreeModel model = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
        TemplateResourcesTreeModel sourceModel = compAndGUI.getGuiBuilder().getResourcesFrame().getResTree().getTreeModel();
        // The tree node is moved first, from the source builder's model to this container's node,
        // before the widget objects themselves are re-parented.
        model.moveChildResource(importedWCompContext.getName(), context.getName(), sourceModel);
        
        // The component leaves its old container before it is added here, so it is never a child
        // of both at once.
        oldContainer.remove(importedWCompContext.getComponent());
        
        WConstraints newConstraints = WidgetComponentUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());

        // The container prepares for the child before the add; afterwards the child's variables
        // are edited through this container's context in the target viewer.
        component.prepareToAcceptChild(importedWCompContext.getComponent());
        component.add(importedWCompContext.getComponent(), newConstraints);
        
        guiBuilder.getViewer().getComponentContextByName(component.getName()).editAcceptedChildVariables(importedWCompContext);
        
        // The old container's renderer is taken from the source builder's viewer, and
        // cleanContainer is called on its editable part only when that part is a container editor.
        AbstractEditorRenderer editorRenderer = (AbstractEditorRenderer) compAndGUI.getGuiBuilder().getViewer().getComponentRenderer(oldContainer);
        EditableComponent editableComponent = editorRenderer.getEditableComponent();
        if(editableComponent instanceof AbstractContainerEditableComponent)
        {
          ((AbstractContainerEditableComponent)editableComponent).cleanContainer();
        }
        // The moved child's renderer is removed from this builder's viewer.
        guiBuilder.getViewer().removeComponentRenderer(importedWCompContext); 
        
        guiBuilder.setSelectedResourceID(importedWCompContext.getComponent().getName(), true, true);
        
        stepName = Pres.get().getString("gbMoveComponent")+": '"+importedWCompContext.getName()+ "'";         
      }
    }   
    // Saves resume before the step is added, so the step is recorded only once all edits are done.
    guiBuilder.getTemplateChangesManager().setStopSaves(false);
    guiBuilder.getTemplateChangesManager().addChangesStep(stepName);
  }

  @Override
  public TemplateResourcesTreeModel.TemplateResourceNode insertNewComponent(GUIBuilder guiBuilder, String key, WContainer component)
  {
    WConstraints newConstraints = WidgetComponentUtils.getComponentDefaultConstraints(component.getKey(), component.getLayout());

    // The name is a default resource ID for the key, derived against the data model's existing
    // resources; that same name is then selected.
    String name = GUIEngineUtilities.getDefaultResourceID(key, guiBuilder.getDataModel().getResources());   
    WComponent addedComponent = WidgetComponentFactory.createWComponent(key, name);
    // Adds the node under this container, found by name, with default constraints.
    TemplateResourcesTreeModel.TemplateResourceNode newNode = guiBuilder.getResourcesFrame().getResTree().getTreeModel().addNode(addedComponent, component.getName(), newConstraints, true, false);

    guiBuilder.setSelectedResourceID(name, true, true);
    
    return newNode;
  }

  @Override
  public boolean canImport(Transferable importedObj)
  {
    // Either flavor is enough; each check returns false instead of throwing when its flavor is
    // missing or unreadable.
    if(isAcceptedComponentTemplate(importedObj) || isAcceptedFormComponent(importedObj))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean isAcceptedFormComponent(Transferable importedObj)
  {
    try
    {
      TransferableComponentContext.ComponentAndGUIBuilder transferData = (TransferableComponentContext.ComponentAndGUIBuilder) importedObj.getTransferData(TransferableComponentContext.getFormComponentFlavor());
      WComponent transferredComp = transferData.getCompContext().getComponent();
      
      // A component already among this container's children with the same name is refused, so
      // dropping a child back onto its own parent is not accepted.
      for(WComponent child:component.getChildren())
      {
        if(child.getName().equals(transferredComp.getName()))
        {
          return false;
        }
      }
      
      // Otherwise the container must accept the dragged component's key.
      if(transferData != null && component.isAcceptedChildComponentKey(transferData.getCompContext().getComponent().getKey()))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
      // Any failure reading the flavor, such as an unsupported flavor, counts as not accepted.
      return false;
    }   
  }

  private boolean isAcceptedComponentTemplate(Transferable importedObj)
  {
    try
    {
      // The local variable shadows the field, so the container is reached through this.component.
      TemplateComponent component = (TemplateComponent) importedObj.getTransferData(TransferableTemplateComponent.getTemplateComponentFlavor());
      if(component != null && this.component.isAcceptedChildComponentKey(component.getKey()))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }           
  }
}
