// Stand-in for a commercial dashboard component: listener of gadget changes.
package com.jidesoft.dashboard;

import java.util.EventListener;

public interface GadgetListener extends EventListener
{
  void eventHappened(GadgetEvent e);
}
