package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.widget.WButtonGroup;
import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WContainer;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * WidgetDataModel is the main data class in the widget editor.
 * It contains the widget's structure as a list of resources and some necessary resource structure manipulation methods.
 *
 */
public class WidgetDataModel {

  /**
   * Static, so one root resource with an empty ID and no parent is shared by every model. It is
   * never stored in the map.
   */
  private static TemplateResource rootContainerResource = new TemplateResource("", null);

  // The list of resources which forms the template structure
  private Map<String,TemplateResource> resources = new HashMap<String, TemplateResource>();

  /**
   * Gets the reference to the resource representing the Root Container.
   * @return root container resource object
   */
  public TemplateResource getRootContainerResource()
  {
    return rootContainerResource;
  }

  /**
   * Changes resource ID.
   * @param oldID old resource ID
   * @param newID desired resource ID
   */
  public void changeResourceID(String oldID, String newID) {

    // The empty ID and "buttonGroups" are reserved for the root and the button group node.
    // Renaming a resource to its own ID also fails here.
    if (resources.containsKey(newID) || "".equals(newID) || "buttonGroups".equals(newID)) {
      throw new IllegalArgumentException("Resource identifier '" +  newID + "' is already in use");
    }

    if (!resources.containsKey(oldID)) {
      throw new IllegalArgumentException("Resource '" +  oldID + "' not found");
    }

      // Put before remove so the resource is never absent from the map. Its own ID is updated
      // last.
      resources.put(newID, resources.get(oldID));
      resources.remove(oldID);

      resources.get(newID).setID(newID);
  }

  /**
   * Method creates a new Resource in the template structure
   * @param ID String Identifier of the Resource to be created
   */
  public TemplateResource createNewResource(String ID, TemplateResource parent) {
     TemplateResource newResource = new TemplateResource(ID,parent);
     // An existing resource with the same ID is replaced without notice.
     resources.put(ID, newResource);

    return newResource;
  }

  /**
   * Method removes a Resource from the template structure
   * @param ID String Identifier of the Resource to be removed
   */
  public void removeResource(String ID) {

    resources.remove(ID);

  }

  public WidgetDataModel()
  {

  }

  /**
   * Removes all the resources stored in the engine data object.
   */
  public void empty()
  {
    // This is a new map, so a map obtained earlier from getResources keeps its old content.
    resources = new HashMap<String, TemplateResource>();
  }

  public Map<String, TemplateResource> getResources() {
    return resources;
  }

  public TemplateResource getResourceByID(String ID)
  {
    // The empty ID maps to the shared root, which is not in the map.
    if (ID.equals("")) {
      return getRootContainerResource();
    }
    return resources.get(ID);

  }

  /**
   * Method returns a List&lt;TemplateResource&gt; of children of selected resource.
   * @param resName Resource ID whose children we seek.
   * @return List&lt;TemplateResource&gt; of the children of selected resource.
   */
  public List<TemplateResource> getChildren(String resName) {

    List<TemplateResource> children = new LinkedList<TemplateResource>();

    TemplateResource res = getResourceByID(resName);

    if (res == null) {
      return children;
    }

    for (String key : resources.keySet()) {
      // Every stored resource must have a parent with an ID. The root is never stored, so it never
      // trips this check.
      if (resources.get(key) == null || resources.get(key).getParent() == null || resources.get(key).getParent().getID() == null) {
        throw new IllegalStateException("Resource structure damaged. Related resource: '" + resources.get(key).getID() + "'");
      }

      if (resources.get(key).getParent().getID().equals(res.getID())) {
        children.add(resources.get(key));
      }
    }

    return children;
  }

  public void addResource(TemplateResource templateResource) {
    resources.put(templateResource.getID(), templateResource);
  }

  /**
   * Method checks if a particular control is a descendant of another control
   * @param objectRes Possible descendant
   * @param targetRes Possible ancestor
   * @return true is objectRes is a descendant of targetRes, false otherwise
   */
  public boolean isDescendant(String objectRes, String targetRes) {

    TemplateResource parent = getResourceByID(objectRes);

    // A resource counts as its own descendant. The walk ends at a resource with no parent.
    while (parent != null) {

      if (targetRes.equals(parent.getID())) {
        return true;
      }
      parent = parent.getParent();
    }

    return false;
  }

  public void rebuildFromWidget(WidgetTemplate widget) {
    // Existing resources are not cleared first. Button groups go under a "buttonGroups" node
    // beneath the root and share the ID space with components.
    addWithChildren(widget.getRootPanel(), null);

    TemplateResource bgs = createNewResource("buttonGroups", getRootContainerResource());

    for (WButtonGroup bg : widget.getButtonGroups()) {
        createNewResource(bg.getName(), bgs);
    }
  }

  private void addWithChildren(WComponent comp, TemplateResource parentRes) {

    TemplateResource res;
    // A component with an empty name is mapped to the shared root instead of being stored.
    if (!comp.getName().equals("")) {
      res = createNewResource(comp.getName(), parentRes);
    } else {
      res = getRootContainerResource();
    }

    if(!(comp instanceof WContainer)) {
      return; //We've reached the end of the container tree
    }

    for(WComponent child:((WContainer)comp).getChildren()) {
      addWithChildren(child, res);
    }
  }
}
