/*
 * Declares the desktop user interface hooks that an installed implementation provides. initialize
 * must run before start and before anything is shown; after that, property dialogs and event logs
 * can be opened.
 */
package com.renretec.aggregate.common.services;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;

import java.net.URI;

/**
 * The desktop user interface components, where they are installed: found through ServiceHelper.
 */
public interface ComponentService
{
  /**
   * Prepares the components (look and feel, ...) before anything is shown.
   */
  void initialize();
  
  /**
   * Starts the components with the resources of the customization jar (if it exists).
   */
  void start(URI customizationUrl);
  
  /**
   * Shows the properties of the context in a modal dialog.
   * 
   * @return the dialog's result code
   */
  int editProperties(String title, Context context);
  
  /**
   * Callers get this service from ServiceHelper.getComponentService, which gives null when no
   * implementation is installed, so every call needs a null check first.
   */
  void showEventLog(ContextManager contextManager, EntityList events);
}
