// Stand-in for a commercial dashboard component: a change of the gadgets of a manager.
package com.jidesoft.dashboard;

import java.awt.AWTEvent;

public class GadgetEvent extends AWTEvent
{
  public static final int GADGET_ADDED = 13201;
  public static final int GADGET_REMOVED = 13202;
  public static final int GADGET_COMPONENT_SHOWN = 13203;
  public static final int GADGET_COMPONENT_HIDDEN = 13204;

  private final Gadget gadget;
  private final GadgetComponent gadgetComponent;

  public GadgetEvent(Object source, int id, Gadget gadget, GadgetComponent gadgetComponent)
  {
    super(source, id);
    this.gadget = gadget;
    this.gadgetComponent = gadgetComponent;
  }

  public Gadget getGadget()
  {
    return gadget;
  }

  public GadgetComponent getGadgetComponent()
  {
    return gadgetComponent;
  }
}
