/*
 * Defines, as an abstract JIDE docking panel, what a client window container must offer: its
 * lifecycle (init, initMainDashboard, start, shutdown), its frame, menu bar, system tree, trackers
 * and favourites, a set of named dashboards, and four directories. The class holds no fields and
 * no logic of its own, so subclasses decide how each method works and what it keeps.
 */
package com.renretec.aggregate.client;

import com.jidesoft.docking.DockableHolderPanel;
import com.renretec.aggregate.client.gui.dashboard.ClientDashboard;
import com.renretec.aggregate.client.gui.dashboard.DashboardElement;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.component.Favourites;
import com.renretec.aggregate.component.Trackers;
import com.renretec.aggregate.component.systemtree.SystemTree;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JMenuBar;

public abstract class ClientContainer extends DockableHolderPanel {

    /**
     * Plain name of the main dashboard, of the kind that getDashboard and removeDashboard take.
     */
    public static final String MAIN_DASHBOARD_NAME = "main";
    /**
     * Read once when the class is initialised, so it keeps whatever text Cres returned for
     * clMainDashboard at that moment.
     */
    public static final String MAIN_DASHBOARD_DESCRIPTION = Cres.get().getString("clMainDashboard");

    public abstract void init();
    public abstract void initMainDashboard();
    public abstract void start();
    public abstract boolean hasActiveControllers();
    public abstract void setMessage(String message);
    public abstract void saveFrameData();
    public abstract void saveWorkspace();
    public abstract boolean shutdown();
    public abstract void setFrame(Frame frame);
    public abstract Frame getFrame();
    public abstract SystemTree getSystemTree();
    public abstract JMenuBar getMenuBar();
    public abstract List<ClientDashboard> getDashboards();
    public abstract ClientDashboard getDashboard(String name);
    public abstract ClientDashboard createDashboard(DashboardProperties properties);

    public abstract String getDefaultTitle();
    public abstract boolean isShowAlerts();
    public abstract boolean isAutoRun();
    public abstract Trackers getTrackers();
    public abstract Favourites getFavourites();

    /**
     * Each directory getter has a matching setter below; storage is left to the subclass.
     */
    public abstract File getCommonDirectory();
    public abstract File getDataTableDirectory();
    public abstract File getPropertiesDirectory();
    public abstract File getDataDirectory();

    public abstract void setCommonDirectory(File file);
    public abstract void setDataTableDirectory(File file);
    public abstract void setPropertiesDirectory(File file);
    public abstract void setDataDirectory(File file);

    public abstract void removeDashboard(String name);
    public abstract ClientDashboard addElement(DashboardElement element);
    
}
