// Stand-in for a commercial dashboard component: a panel holding one dashboard and its gadget manager.
package com.jidesoft.dashboard;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class SingleDashboardHolder extends JPanel
{
  private final GadgetManager gadgetManager = new GadgetManager();
  private final Dashboard dashboard = new Dashboard(this);
  private boolean rowResizable = true;
  private boolean showGripper = true;

  public SingleDashboardHolder()
  {
    super(new BorderLayout());
    gadgetManager.addDashboard(dashboard);
    add(dashboard, BorderLayout.CENTER);
  }

  public Dashboard getActiveDashboard()
  {
    return dashboard;
  }

  public GadgetManager getGadgetManager()
  {
    return gadgetManager;
  }

  /**
   * Makes the container of one column, a vertical box; subclasses may adjust it.
   */
  protected JPanel createNormalGadgetContainer(boolean columnResizable)
  {
    return Dashboard.createColumn();
  }

  public boolean isRowResizable()
  {
    return rowResizable;
  }

  public void setRowResizable(boolean rowResizable)
  {
    this.rowResizable = rowResizable;
  }

  public boolean isShowGripper()
  {
    return showGripper;
  }

  public void setShowGripper(boolean showGripper)
  {
    this.showGripper = showGripper;
  }
}
