/*
 * Event whose source is a Container and which carries the Renderable child involved; getSource
 * returns the container as an Object.
 */
package com.renretec.web.model;

import java.util.EventObject;

public class ContainerEvent extends EventObject
{
   private Renderable child;
   
   public ContainerEvent(Container source, Renderable child)
   {
      super(source);
      this.child = child;
   }

   public Renderable getChild()
   {
      return child;
   }
   
}
