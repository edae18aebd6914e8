/*
 * Contract for the client's main window. It is a docking holder that manages named dashboards of
 * internal frames, the system tree, trackers and favourites, plus the common, data-table,
 * properties and data directories. Subclasses supply every behavior except getFrame. Frames are
 * placed through one of three addFrame variants, and each returns the DockingManager that received
 * the frame. getDockingManagers exposes those managers keyed by string.
 */
package com.renretec.aggregate.client;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockingManager;
import com.renretec.aggregate.client.gui.DashboardDockableHolder;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.Favourites;
import com.renretec.aggregate.component.Trackers;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.io.File;
import java.util.Map;

public abstract class ClientFrame extends DefaultDockableHolder
{
    /**
     * Name of the default dashboard; its description below is read once, at class load, from the
     * shared resource bundle under key clMainDashboard.
     */
    public static final String MAIN_DASHBOARD_NAME = "main";
    public static final String MAIN_DASHBOARD_DESCRIPTION = Cres.get().getString("clMainDashboard");



    public abstract DashboardDockableHolder getDashboard(String dashboardName);

    public abstract void start();

    public abstract boolean hasActiveControllers();

    public abstract void setMessage(String message);

    public abstract void saveFrameData();

    public abstract void saveWorkspace();

    public abstract boolean shutdown();

    public abstract SystemTree getSystemTree();

    public abstract Map<String, DockingManager> getDockingManagers();

    public abstract String getDefaultTitle();

    public abstract Trackers getTrackers();

    public abstract Favourites getFavourites();

    public abstract File getCommonDirectory();
    public abstract File getDataTableDirectory();
    public abstract File getPropertiesDirectory();
    public abstract File getDataDirectory();

    public abstract void setCommonDirectory(File commonDirectory);
    public abstract void setDataTableDirectory(File dataTableDirectory);
    public abstract void setPropertiesDirectory(File propertiesDirectory);
    public abstract void setDataDirectory(File dataDirectory);

    /**
     * Each addFrame variant returns the DockingManager that took the frame, so callers can keep
     * working with the dashboard it landed on.
     */
    public abstract DockingManager addFrame(InternalFrame frame);
    
    /**
     * Names the target dashboard explicitly and supplies its description, rather than leaving the
     * placement to the implementation.
     */
    public abstract DockingManager addFrame(String dashboardName, String dashboardDescription, InternalFrame frame);
    
    public abstract DockingManager addFrame(WindowLocation location, InternalFrame frame);

    public abstract void removeDashboard(String name);

    /**
     * Returns the window itself: DefaultDockableHolder is already an AWT Frame subclass, so
     * callers needing a plain AWT parent get one without casting.
     */
    public java.awt.Frame getFrame() {
        return this;
    }
    
}
