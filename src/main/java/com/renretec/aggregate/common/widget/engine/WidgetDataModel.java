/*
 * Mirrors a widget's component tree as a flat map from resource ID to TemplateResource, with
 * parent links giving the hierarchy. rebuildFromWidget walks the root panel recursively, adding a
 * resource for each named component, then adds a "buttonGroups" resource with one child per button
 * group. getResourceByID resolves the empty ID to a static root resource shared by all instances.
 * getChildren and isDescendant answer hierarchy queries through the parent links.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WidgetDataModel
{
  /**
   * Static, so every model shares this one root, which has the empty ID and a null parent.
   */
  private static TemplateResource rootContainerResource=new TemplateResource("",null);
  
  private Map<String,TemplateResource> resources=new HashMap();
  
  public WidgetDataModel()
  {
  }
  
  
  public TemplateResource getRootContainerResource()
  {
    return rootContainerResource;
  }
  
  public Map<String,TemplateResource> getResources()
  {
    return resources;
  }
  
  public void changeResourceID(String oldID,String newID)
  {
    // An empty ID would clash with the root, and "buttonGroups" is reserved for the button group
    // container. Renaming a resource to its own ID also fails, because the new ID is found in the
    // map.
    if(resources.containsKey(newID)||"".equals(newID)||"buttonGroups".equals(newID))
    {
      throw new IllegalArgumentException("Resource identifier '"+newID+"' is already in use");
    }
    
    if(!resources.containsKey(oldID))
    {
      throw new IllegalArgumentException("Resource '"+oldID+"' not found");
    }
    // The entry moves to the new key before the resource's own ID is updated, so the key and getID
    // stay equal.
    resources.put(newID,resources.get(oldID));
    resources.remove(oldID);
    resources.get(newID).setID(newID);
  }
  
  public TemplateResource createNewResource(String ID,TemplateResource parent)
  {
    TemplateResource newResource=new TemplateResource(ID,parent);
    // An existing entry with the same ID is replaced by the new resource.
    resources.put(ID,newResource);
    return newResource;
  }
  
  public void removeResource(String ID)
  {
    resources.remove(ID);
  }
  
  public void empty()
  {
    // Only the map is reset; the static root resource is not affected.
    resources=new HashMap();
  }
  
  public TemplateResource getResourceByID(String ID)
  {
    if(ID.equals(""))
    {
      return getRootContainerResource();
    }
    return resources.get(ID);
  }
  
  public List<TemplateResource> getChildren(String resName)
  {
    List<TemplateResource> children=new LinkedList();
    TemplateResource res=getResourceByID(resName);
    
    if(res==null)
      return children;
    
    // Scans every resource and keeps those whose parent ID equals the requested ID, so the cost
    // grows with the whole map. A resource lacking a parent or parent ID raises
    // IllegalStateException.
    for(String key:resources.keySet())
    {
      if(resources.get(key)==null||resources.get(key).getParent()==null||resources.get(key).getParent().getID()==null)
        throw new IllegalStateException("Resource structure damaged. Related resource: '"+resources.get(key).getID()+"'");
      
      if(resources.get(key).getParent().getID().equals(res.getID()))
        children.add(resources.get(key));
    }
    return children;
  }
  
  public void addResource(TemplateResource templateResource)
  {
      resources.put(templateResource.getID(),templateResource);
  }
  
  public boolean isDescendant(String objectRes,String targetRes)
  {
    // Starts at objectRes itself, so a resource counts as its own descendant. For example, with ""
    // → "panel1" → "button1", isDescendant("button1", "") matches on the second step up.
    TemplateResource parent=getResourceByID(objectRes);
    
    while(parent!=null)
    {
      if(targetRes.equals(parent.getID()))
        return true;     
      
      parent=parent.getParent();
    }
    return false;
  }

  public void rebuildFromWidget(WidgetTemplate widget)
  {
    addWithChildren(widget.getRootPanel(),null);
    
    // Button groups hang under a resource named "buttonGroups" whose parent is the root.
    TemplateResource bgs=createNewResource("buttonGroups",getRootContainerResource());
    
    for(WButtonGroup bg:widget.getButtonGroups())
    {
      createNewResource(bg.getName(),bgs);
    }
  }
  
  private void addWithChildren(WComponent comp,TemplateResource parentRes)
  {
    TemplateResource res;
    
    // An unnamed component adds no entry, so its children take the shared root as their parent.
    if(!comp.getName().equals(""))
    {
      res=createNewResource(comp.getName(),parentRes);
    }
    else
    {
      res=getRootContainerResource();
    }
    
    if(comp instanceof WContainer)
    {
      for(WComponent child:((WContainer)comp).getChildren())
      {
        addWithChildren(child,res);
      }
    }
  }
}
