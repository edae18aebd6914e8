// Stand-in for a commercial dashboard component (gadgets in columns): the component that shows one gadget.
package com.jidesoft.dashboard;

public interface GadgetComponent
{
  Gadget getGadget();

  void setGadget(Gadget gadget);
}
