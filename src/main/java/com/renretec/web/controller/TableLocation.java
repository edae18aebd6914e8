/*
 * Mutable holder for a table's place: a dashboard name, a Dashboard.Constraints value and an
 * index, each set by the constructor and replaceable by its setter.
 */
package com.renretec.web.controller;

public class TableLocation {
  
  private String dashboard;
  private Dashboard.Constraints constraint;
  private int index;
  
  public TableLocation(String dashboard, Dashboard.Constraints constraint, int index) {
    this.dashboard = dashboard;
    this.constraint = constraint;
    this.index = index;
  }

  public String getDashboard() {
    return dashboard;
  }

  public void setDashboard(String dashboard) {
    this.dashboard = dashboard;
  }

  public Dashboard.Constraints getConstraint() {
    return constraint;
  }

  public void setConstraint(Dashboard.Constraints constraint) {
    this.constraint = constraint;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
    
}
