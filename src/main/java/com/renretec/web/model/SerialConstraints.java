/*
 * Constraint carrying a single position index, which is 0 by default; cloning copies that one int.
 */
package com.renretec.web.model;

public class SerialConstraints implements Constraints, Cloneable {

  private int index;

  public SerialConstraints() {
  }

  public SerialConstraints(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public SerialConstraints clone() {
    try {
      return (SerialConstraints) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new AssertionError();
    }
  }
}
