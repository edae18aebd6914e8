/*
 * Groups these accessors so that one object, passed along, gives code acting for a remote user all
 * three; the interface says nothing of how they are obtained.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

/**
 * What a widget or an action running for a remote user needs: the contexts it sees, the caller
 * it acts as and the user's settings.
 */
public interface RemoteConnector
{
  ContextManager getContextManager();
  
  CallerController getCallerController();
  
  /**
   * How the user sees dates and times.
   */
  UserSettings getSettings();
}
