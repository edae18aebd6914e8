// Stand-in for a commercial dashboard component: a keyed item that makes the component shown on a dashboard.
package com.jidesoft.dashboard;

public interface Gadget
{
  String getKey();

  GadgetComponent createGadgetComponent();

  void disposeGadgetComponent(GadgetComponent component);

  GadgetManager getGadgetManager();

  void setGadgetManager(GadgetManager manager);
}
