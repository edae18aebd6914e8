// Stand-in for a commercial dashboard component: base of a gadget with a key and its manager.
package com.jidesoft.dashboard;

public abstract class AbstractGadget implements Gadget
{
  private final String key;
  private GadgetManager gadgetManager;

  public AbstractGadget(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public GadgetManager getGadgetManager()
  {
    return gadgetManager;
  }

  public void setGadgetManager(GadgetManager gadgetManager)
  {
    this.gadgetManager = gadgetManager;
  }

  public void disposeGadgetComponent(GadgetComponent component)
  {
  }
}
