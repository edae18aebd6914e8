/*
 * Callback contract for system tree events: an operation was invoked, a drag and drop was
 * performed, or an operation finished.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.client.macro.PlatformEventListener;

public interface SystemTreeListener extends PlatformEventListener {
  
  public void operationInvoked(SystemTreeEvent event);
  
  public void dndPerformed(SystemTreeEvent event);
  
  public void operationFinished(SystemTreeEvent event);
  
}
