/*
 * Marker type that ties the system tree's controllable component to SystemTreeListener and adds no
 * members.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.client.macro.ControllableComponent;

public interface SystemTreeControllable extends ControllableComponent<SystemTreeListener>
{
  
}
