/*
 * Describes one node in a tree of layout containers: a relative path, an optional container class
 * name, and child nodes that point back to their parent. The setters check their input when it is
 * assigned, so a bad path or a class that cannot be loaded fails at once with
 * IllegalArgumentException. Assigning a children list also reparents each child and detaches it
 * from any earlier parent's list.
 */
package com.renretec.web.visualization;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.web.model.Container;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds description of the generic layout container (root or inner).
 */
public class LayoutContainer {

  public static final String CONTAINER_PATH_SEPARATOR = ".";
  public static final String CONTAINER_PATH_ANY = "*";

  /**
   * Bare class names given to setContainerClass are prefixed with this package name.
   */
  public static final String DEFAULT_CONTAINER_PACKAGE = Container.class.getPackage().getName();

  private String path;
  private List<LayoutContainer> children;
  private String containerClass;

  private LayoutContainer parent;

  public void setPath(String path) {
    // A null path is accepted, but a path without a leading dot throws inside isValidContainerPath
    // instead of returning false.
    if (!isValidContainerPath(path)) {
      throw new IllegalArgumentException("Illegal container path: " + path);
    }
    this.path=path;
  }

  public void setChildren(List<LayoutContainer> children) {
    this.children=children;
    if (children!=null){
      for(LayoutContainer child : children){
        LayoutContainer parent=child.getParent();
        // The child is taken out of its old parent's list before it is adopted, so it is not
        // listed under two containers.
        if (parent!=null && parent!=this){
          List<LayoutContainer> chld=parent.getChildren();
          chld.remove(child);
          parent.setChildren(chld);
        }
        child.setParent(this);
      }
    } 
  }

  public void setContainerClass(String containerClass) {
    if (containerClass == null) {
      this.containerClass = null;
      return;
    }
    
    // Example: "Panel" becomes DEFAULT_CONTAINER_PACKAGE + ".Panel", while any name that contains
    // a dot is taken as fully qualified.
    if (!containerClass.contains(CONTAINER_PATH_SEPARATOR)) {
      containerClass = DEFAULT_CONTAINER_PACKAGE + CONTAINER_PATH_SEPARATOR + containerClass;
    }

    try {
      // Loading only checks that the class exists; the name is stored, not the Class object.
      Class.forName(containerClass);
    } catch (ClassNotFoundException ex) {
      throw new IllegalArgumentException("Unsupported container class", ex);
    }

    this.containerClass = containerClass;
  }

  public void setParent(LayoutContainer parent) {
    this.parent=parent;
  }

  public String getPath() {
    return path;
  }

  public List<LayoutContainer> getChildren() {
    return children;
  }

  public String getContainerClass() {
    return containerClass;
  }

  public LayoutContainer getParent() {
    return parent;
  }

  public static boolean isValidContainerPath(String path) {
    if (path == null) return true;
    if (!path.startsWith(CONTAINER_PATH_SEPARATOR)){
      throw new IllegalArgumentException("All container paths supposed to be relative, i.e. start with a '.' symbol.");
    }
    // Example: ".main.*" drops the leading dot and splits into "main" and "*"; each element must
    // be the wildcard or a valid identifier.
    path = path.substring(1);
    String[] pathElements = path.split(Pattern.quote(CONTAINER_PATH_SEPARATOR));

    for (int i = 0; i < pathElements.length; i++) {
      if (!CONTAINER_PATH_ANY.equals(pathElements[i]) && !ContextUtils.isValidIdentifier(pathElements[i])) {
        return false;
      }
    }
    return true;
  }
  
}
