/*
 * Listener for ContainerEvent notices when a child or a parent is added or removed.
 */
package com.renretec.web.model;

import java.util.EventListener;

public interface ContainerListener extends EventListener
{
   public void childAdded(ContainerEvent e);

   public void childRemoved(ContainerEvent e);

   public void parentAdded(ContainerEvent e);

   public void parentRemoved(ContainerEvent e);
}
