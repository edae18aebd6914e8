/*
 * Extends EntityDefinition with settings for presentation, availability, access, grouping and
 * drag-and-drop, and acts as a factory: each run takes a new Action from instantiate. Of these
 * settings, only the enabled and default flags can be changed through this interface.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.EntityDefinition;
import com.renretec.aggregate.common.security.Permissions;

import java.util.List;

/**
 * Describes an action a context offers (besides name, texts and group: look, availability, who may
 * run it) and creates the objects that run it.
 */
public interface ActionDefinition extends EntityDefinition
{
  String getHelpId();
  
  /**
   * The id of the icon; same as getIconId().
   */
  String getIcon();
  
  boolean isDefault();
  
  boolean isHidden();
  
  boolean isEnabled();
  
  void setEnabled(boolean enabled);
  
  void setDefault(boolean isDefault);
  
  /**
   * True for an action that runs without asking anything, so it may be started by alerts and jobs.
   */
  boolean isHeadless();
  
  boolean isConcurrent();
  
  /**
   * Permissions needed to run the action; null means those of the defining context.
   */
  Permissions getPermissions();
  
  /**
   * Actions of several contexts with equal groups are offered and run as one; null means the action
   * name decides.
   */
  GroupIdentifier getExecutionGroup();
  
  KeyStroke getAccelerator();
  
  /**
   * Types of the contexts that may be dropped on the defining context to start this action; null
   * means any.
   */
  String[] getAcceptedContextTypes();
  
  List<ResourceMask> getDropSources();
  
  /**
   * A new object that runs the action once.
   */
  Action instantiate();
}
