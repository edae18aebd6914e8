/*
 * Contract for the editable view of a container in the GUI builder. It covers how child components
 * are placed and their constraints checked, how editor-mode decorations and listeners are added or
 * removed, and how its core Swing panel is rebuilt.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;

import java.awt.Point;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;

public interface ContainerEditableComponent
{
  void placeSubComponent(WComponent component);
  
  boolean cleanContainer();
  
  void addEditorModeDecorations();
  
  void removeEditorModeDecorations();
  
  void reinitCoreComponent();
  
  void checkChildContsraintsIsAcceptable(PropertyChangeEvent evt);
  
  /**
   * The default depends on both the child's key and the given point.
   */
  WConstraints getChildDefaultConstraints(String childKey, Point pos);
  
  JPanel getCoreComponent();
  
  void removeAuxiliaryListeners();
}
