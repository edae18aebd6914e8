/*
 * Customizes the JIDE docking manager so each frame's border tracks its state: floating and docked
 * frames get an empty border, and autohidden frames get a one-pixel line. It also widens the
 * dividers of the split containers it builds.
 */
package com.renretec.aggregate.client.gui;

import com.jidesoft.docking.ContainerContainer;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.RootPaneContainer;

public class CustomDockingManager extends DefaultDockingManager
{
    public CustomDockingManager(RootPaneContainer rootPaneContainer, Container contentContainer)
    {
        super(rootPaneContainer, contentContainer);
        
        // The listener is registered in the constructor, so it is in place before any frame
        // changes state; each handler replaces the border instead of adding to it.
        addDockableFrameListener(new DockableFrameAdapter()
        {
            @Override
            public void dockableFrameFloating(DockableFrameEvent e)
            {
                e.getDockableFrame().setBorder(BorderFactory.createEmptyBorder());
            }

            @Override
            public void dockableFrameDocked(DockableFrameEvent e)
            {
                e.getDockableFrame().setBorder(BorderFactory.createEmptyBorder());
            }

            @Override
            public void dockableFrameAutohidden(DockableFrameEvent e)
            {
                e.getDockableFrame().setBorder(BorderFactory.createLineBorder(ComponentHelper.BORDER_COLOR, 1));
            }
        });
    }
    
    @Override
    public ContainerContainer createContainerContainer()
    {
        ContainerContainer cc = super.createContainerContainer();
        // The divider width is in pixels and is set on each container this manager creates.
        cc.setDividerSize(7);
        
        return cc;
    }
}
