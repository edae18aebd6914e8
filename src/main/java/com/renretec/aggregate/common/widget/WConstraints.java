/*
 * Describes a component's layout constraints, which must be cloneable through a public clone()
 * that returns WConstraints, and must report through isAbsolute() whether they are absolute.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.util.PublicCloneable;

public interface WConstraints extends Cloneable, PublicCloneable {
  public WConstraints clone();

  public boolean isAbsolute();
}
