/*
 * Holds whether a child should fill its parent's width and height, and turns each flag into a
 * style value: "100%" when set, otherwise "default".
 */
package com.renretec.web.model;

public class ParentConstraints implements Constraints {
  
  private boolean fillX;
  private boolean fillY;

  public ParentConstraints() {
  }

  public ParentConstraints(boolean fillX, boolean fillY) {
    this.fillX = fillX;
    this.fillY = fillY;
  }

  public boolean isFillX() {
    return fillX;
  }

  public boolean isFillY() {
    return fillY;
  }

  public void setFillX(boolean fillX) {
    this.fillX = fillX;
  }

  public void setFillY(boolean fillY) {
    this.fillY = fillY;
  }
  
  public String getStyleWidth(){
    return (isFillX() ? "100%" : "default");
  }
  
  public String getStyleHeight(){
    return (isFillY() ? "100%" : "default");
  }
  
}
