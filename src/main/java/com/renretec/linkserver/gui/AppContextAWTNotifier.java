/*
 * Contract for registering and unregistering AWT event listeners, each call scoped to the
 * AppContext passed with it.
 */
package com.renretec.linkserver.gui;

import java.awt.event.AWTEventListener;

import sun.awt.AppContext;

public interface AppContextAWTNotifier {
  void addAWTEventListener(AWTEventListener listener, long eventMask, AppContext appContext);
  
  void removeAWTEventListener(AWTEventListener listener, AppContext appContext);
  
  void removeAllAWTEventListeners(AppContext appContext);
}
