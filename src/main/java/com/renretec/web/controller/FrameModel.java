/*
 * Builds and holds a web session's main page: a tab model of dashboards, one of them the main
 * dashboard (null name) with the context tree in the left frame, the event log at the bottom, and
 * trackers and favourites tables at the top. The trackers and favourites tables gather records
 * from every context that matches a name mask. The constructor makes the event log producer, the
 * default dashboard and these tables, and builds the main menu last, so the menu sees the table
 * fields already set. The menu has one open/close action per known table plus logout, and is
 * rebuilt whenever one of those tables is added to or removed from a frame. Scripts queued with
 * addJavascriptCall are kept until executeCurrentScripts hands them to the current JSF request.
 */
package com.renretec.web.controller;

import com.icesoft.faces.component.menubar.MenuItemBase;
import com.icesoft.faces.context.effects.JavascriptContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.FavouritesHelper;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.linkserver.web.TrackEventListener;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.eventlog.EventLogUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractRenderable;
import com.renretec.web.model.Action;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Tabs;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.visualization.tree.TreeUIProducer;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

public class FrameModel extends AbstractRenderable
{

  private static final String FACELET = "dashboards-facelet.xhtml";

  public static final String MAIN_DASHBOARD_DESCRIPTION = Cres.get().getString("clMainDashboard");

  private final List<MenuItemBase> menuItems = new LinkedList<MenuItemBase>();

  /**
   * The four table fields below feed the menu map; any left null gets no menu action.
   */
  private Renderable eventLog;
  private WebDataTableEditor favourites;
  private WebDataTableEditor trackers;
  private Renderable tree;
  /**
   * Scripts queued for the browser; a stack, so they are read and sent newest first.
   */
  private final Stack<String> javascriptCalls = new Stack<String>();
  /**
   * Lazily built cache of the tables the main menu can open and close, with where each one lives.
   */
  private Map<Renderable, TableLocation> framesForMenu;
  
  private final TabsModel<Dashboard> dashboardsModel = new TabsModel<Dashboard>();
  
  private final EventLogUIProducer eventLogUIProducer;
  
  public FrameModel(SessionContext sc)
  {
    super(sc);
    
    // Must exist before createDefaultDashboard, which executes it to produce the event log.
    eventLogUIProducer = new EventLogUIProducer(sc, null, null, true, true);
    
    Dashboard dash = createDefaultDashboard(sc);
    
    dashboardsModel.getDirectTabs().add(dash);
    
    initiateFavouritesAndTrackers();
    createMainToolBar(sc);
  }

  private Dashboard createDefaultDashboard(SessionContext sc)
  {
    Dashboard dash = new Dashboard(null, MAIN_DASHBOARD_DESCRIPTION, sc);

    TreeProducer treeProducer = new TreeProducer(sc);
    treeProducer.setAllowDuplicateNames(true);
    // The tree is rooted at the server context manager's root context.
    TreeUIProducer treeUIProducer = new TreeUIProducer(sc, treeProducer, true, Server.getContextManager().getRoot());
    this.tree = treeUIProducer.execute();
    dash.addTable(Dashboard.Constraints.LEFT_FRAME, tree, 0);

    this.eventLog = eventLogUIProducer.execute();
    dash.addTable(Dashboard.Constraints.BOTTOM_FRAME, eventLog, 0);
    
    return dash;
  }

  public Renderable getTree()
  {
    return tree;
  }
  
  public Renderable findTable(TableLocation tl, String title)
  {
    // The location's dashboard name may be null, which selects the main dashboard.
    return findTable(tl.getDashboard(), tl.getConstraint(), tl.getIndex(), title);
  }
  
  public boolean isTableExposed(TableLocation tl, Renderable table)
  {
    // Compares by identity: another table with the same title in that slot counts as not exposed.
    Renderable found = findTable(tl.getDashboard(), tl.getConstraint(), tl.getIndex(), table.getTitle());

    if (table == found)
    {
      return true;
    } 
    
    return false;
  }

  public TabsModel<Dashboard> getDashboardsModel()
  {
    return dashboardsModel;
  }

  protected Renderable findTable(String dashboard, Dashboard.Constraints constr, int index, String title)
  {
    Dashboard d = null;
    
    // A null dashboard name means the main dashboard, found as the first tab whose name is null.
    if (dashboard == null)
    {
      d = getMainDashboard();
    }
    else
    {
      d = getDashboard(dashboard);
    }
    
    if (d != null)
    {
      InternalFrame frame = d.getFrameByConstraint(constr);

      if (frame != null)
      {
        // Only the tabs at the given index of the frame are searched, and the first child whose
        // title equals the given one is returned; null when the dashboard, frame, tabs or title
        // match is absent.
        Tabs tabs = frame.getTableIndex(index).getTabs();
        
        if (tabs != null)
        {
          for (Renderable child : tabs.getChildren())
          {
            if (title.equals(child.getTitle()))
            {
              return child;
            }
          }
        }
      }
    }
    
    return null;
  }

  public Dashboard getDashboard(String name)
  {
    for (Dashboard d : dashboardsModel.getDirectTabs())
    {
      // A null name matches only a dashboard whose own name is null, which is how the main
      // dashboard is looked up.
      if (name == null && d.getName() == null)
      {
        return d;
      }

      if (d.getName() != null && d.getName().equals(name))
      {
        return d;
      }
    }
    return null;
  }

  /**
   * Get-or-create: the title is used only when no dashboard with that name exists yet.
   */
  public Dashboard getDashboard(String name, String title)
  {
    Dashboard d = getDashboard(name);
    
    if (d == null)
    {
      d = new Dashboard(name, title, sessionContext);

      // Replaces the tab list with a copy that has the new dashboard appended.
      List<Dashboard> newDashboards = new LinkedList<Dashboard>(dashboardsModel.getDirectTabs());
      newDashboards.add(d);
      dashboardsModel.setTabs(newDashboards);
    }

    return d;
  }
  
  
  @Override
  public String getFacelet()
  {
    return FACELET;
  }

  protected Map<Renderable, TableLocation> getTablesForMenuBar()
  {
    // Built once on the first call and cached, so a table whose field was still null at that
    // moment never gets a menu action.
    if (framesForMenu == null)
    {
      framesForMenu = new LinkedHashMap<Renderable, TableLocation>();

      if (tree != null)
      {
        framesForMenu.put(tree, new TableLocation(null, Dashboard.Constraints.LEFT_FRAME, 0));
      }
      
      if (favourites != null)
      {
        // Trackers and favourites share top frame slot 0 as two tabs; findTable tells them apart
        // by title.
        framesForMenu.put(favourites, new TableLocation(null, Dashboard.Constraints.TOP_FRAME, 0));
      }
      
      if (trackers != null)
      {
        framesForMenu.put(trackers, new TableLocation(null, Dashboard.Constraints.TOP_FRAME, 0));
      }
      
      if (eventLog != null)
      {
        framesForMenu.put(eventLog, new TableLocation(null, Dashboard.Constraints.BOTTOM_FRAME, 0));
      }
    }

    return framesForMenu;
  }

  public void createMainToolBar(final SessionContext sessionContext)
  {
    ActionMenu mainMenu = new ActionMenu();
    
    Map<Renderable, TableLocation> frames = getTablesForMenuBar();

    // Each entry becomes one open/close action; the map is a LinkedHashMap, so menu order is tree,
    // favourites, trackers, event log.
    for (final Renderable table : frames.keySet())
    {
      final TableLocation location = frames.get(table);
      
      Action action = new GenericToolbarAction()
      {
        {
          // The title is fixed when the action is built, from whether the table is shown right
          // now.
          if (isTableExposed(location, table))
          {
            setTitle(MessageFormat.format(Cres.get().getString("closeTable"), table.getTitle()));
          }
          else
          {
            setTitle(MessageFormat.format(Cres.get().getString("openTable"), table.getTitle()));
          }
          setEnabled(true);
        }

        @Override
        public void actionPerformed(WebActionEvent e)
        {
          // The frame is looked up from the location's dashboard and constraint before the
          // exposure check.
          InternalFrame frame = getDashboard(location.getDashboard()).getFrameByConstraint(location.getConstraint());

          if (isTableExposed(location, table))
          {
            frame.removeTable(location.getIndex(), table);
          }
          else
          {
            // Reopening goes through the dashboard, which places the table back at its recorded
            // constraint and index.
            getDashboard(location.getDashboard()).addTable(location.getConstraint(), table, location.getIndex());
          }
          
          // Rebuilds the whole menu so every action's open/close title matches the new state.
          createMainToolBar(sessionContext);
        }
      };
      
      mainMenu.addAction(action);
    }

    mainMenu.addAction(new GenericToolbarAction()
    {
      {
        setTitle(sessionContext.getStyleManager().getResourceString("webDesktop_logout_title"));
        setEnabled(true);
      }

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        // Clears the window title and ends the session before navigating with the "logout"
        // outcome.
        sessionContext.setWindowTitle(null);
        sessionContext.logout();
        FacesContext ctx = FacesContext.getCurrentInstance();
        ctx.getApplication().getNavigationHandler().handleNavigation(ctx, null, "logout");
      }

      @Override
      public boolean isImmediate()
      {
        // The only action here flagged immediate; GenericToolbarAction returns false by default.
        return true;
      }
    });
    
    setMainMenu(mainMenu);
  }

  public void setMainMenu(ActionMenu mainMenu)
  {
    // The same list instance is cleared and refilled, so getMenuItems always returns the current
    // items.
    menuItems.clear();
    ContextMenuBean.setContextMenu(null, mainMenu, menuItems);
  }

  public List<MenuItemBase> getMenuItems()
  {
    return menuItems;
  }

  public Dashboard getMainDashboard()
  {
    for (Dashboard db : dashboardsModel.getDirectTabs())
    {
      if (db.getName() == null)
      {
        return db;
      }
    }
    
    return null;
  }
  
  public void initiateFavouritesAndTrackers()
  {
    ServerContextManager cm = Server.getContextManager();
    CallerController caller = sessionContext.getCallerController();
    
    // Only the current user's favourites context, used as the favourites table's context below.
    ServerContext favouritesContext = cm.get(ContextUtils.favouritesContextName(sessionContext.getUsername()), caller);

    String mask = ContextUtils.trackersContextName("*");
    // Expands a wildcard mask, so trackers from every matching context are merged into one table.
    List<Context> trackerContexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) Server.getContextManager(), caller, false);

    if (trackerContexts != null && trackerContexts.size() > 0)
    {
      try
      {
        DataTable tCommonData = null; 
        for (Context trackersContext : trackerContexts)
        {
          DataTable dt = TrackEventListener.prepareTrackersTable(trackersContext, caller);

          // The first context's table becomes the merged table and the records of later tables are
          // appended to it; with contexts A and B, B's records end up in A's table.
          if (tCommonData == null)
          {
            tCommonData = dt;
            continue;
          }

          for (DataRecord dr : dt)
          {
            tCommonData.addRecord(dr);
          }
        }
        
        // The table is bound to the first tracker context although its records can come from
        // several.
        trackers = createTrackersTable(sessionContext, trackerContexts.get(0), tCommonData);

        Dashboard mainDash = getDashboard(null);
        mainDash.addTable(Dashboard.Constraints.TOP_FRAME, trackers, 0);
      }
      catch (ContextException e)
      {
        // On failure the error is logged and trackers stays null, so it is neither placed nor
        // given a menu action.
        Logger.getLogger("ag.web").error("Failed to create trackers frame: " + e.getMessage(), e);
      }
    }
    else
    {
      // With no tracker contexts an empty table with an empty format and no context is still
      // shown.
      trackers = createTrackersTable(sessionContext, null, new DataTable(new TableFormat()));

      Dashboard mainDash = getDashboard(null);
      mainDash.addTable(Dashboard.Constraints.TOP_FRAME, trackers, 0);
    }

    mask = ContextUtils.favouritesContextName("*");
    List<Context> fContexts = ContextUtils.expandMaskToContexts(mask, (ContextManager) Server.getContextManager(), caller, false);
    
    if (fContexts != null && fContexts.size() > 0)
    {
      try
      {
        // Favourites from all matching contexts are copied into one table in the short favourites
        // format.
        DataTable fCommonData = new DataTable(FavouritesHelper.FAVOURITES_SHORT_FORMAT);
        for (Context fContext : fContexts)
        {          
          DataTable fData = getFavouritesData(fContext, caller);
          
          for (DataRecord dr : fData)
          {
            fCommonData.addRecord(dr);
          }
        }

        // The editor is bound to the user's own favourites context, while its records come from
        // every matched context.
        favourites = createFavoritesTable(sessionContext, favouritesContext, fCommonData);
        
        Dashboard mainDash = getDashboard(null);
        mainDash.addTable(Dashboard.Constraints.TOP_FRAME, favourites, 0);
      }
      catch (ContextException e)
      {
        Logger.getLogger("ag.web").error("Failed to create favourites frame: " + e.getMessage(), e);
      }      
    }
    else
    {
      // With no favourites contexts an empty table with an empty format is shown, still bound to
      // the user's context.
      favourites = createFavoritesTable(sessionContext, favouritesContext, new DataTable(new TableFormat()));
      
      Dashboard mainDash = getDashboard(null);
      mainDash.addTable(Dashboard.Constraints.TOP_FRAME, favourites, 0);
    }
    
    // Receives the expanded context lists as they are, which can be null when a mask matched
    // nothing.
    sessionContext.setFrameListeners(fContexts, trackerContexts);
  }

  public static WebDataTableEditor createTrackersTable(SessionContext sessionContext, Context trackersContext, DataTable dt)
  {
    // Reads the record field "color" for row colouring; the table title comes from a resource
    // string.
    DataTableUIProducer datatableUI = new DataTableUIProducer(dt, Lsres.get().getString("trkTrackers"), true, sessionContext, "st_trackers", trackersContext);
    datatableUI.setColoringField("color");
    datatableUI.setDisableVerticalModel(true);
    
    datatableUI.setCellToContextRelator(new DataTableUIProducer.CellToContextRelator()
    {
      @Override
      public String contextForCell(CellEditor cell)
      {
        // A cell's context is the path stored in its record; cells without a record map to no
        // context.
        if (cell.getRecord() != null)
        {
          return cell.getRecord().getString("path");
        }
        else
        {
          return null;
        }
      }
    });

    WebDataTableEditor trackersT = datatableUI.execute();
    trackersT.getEditorModel().setHelpId("ls_trackers");
    // Reinitialised after the help id is set on the editor model.
    trackersT.reinit();
    trackersT.setCheckBoxColumn(false);
    trackersT.setMultiContext(true);
    
    return trackersT;
  }
  
  public static WebDataTableEditor createFavoritesTable(SessionContext sessionContext, ServerContext favouritesContext, DataTable fData)
  {
    DataTableUIProducer fp = new DataTableUIProducer(fData, Cres.get().getString("favourites"), true, sessionContext, "st_favourites", favouritesContext);
    fp.setCellToContextRelator(new DataTableUIProducer.CellToContextRelator()
    {
      @Override
      public String contextForCell(CellEditor cell)
      {
        if (cell.getRecord() != null)
        {
          return cell.getRecord().getString("path");
        }
        else
        {
          return null;
        }
      }
    });
    
    WebDataTableEditor dte = fp.execute();
    dte.setCheckBoxColumn(false);
    dte.setMultiContext(true);
    dte.getEditorModel().setHelpId("ls_favourites");
    // The model is set up from fData after the checkbox, multi-context and help settings are
    // applied.
    dte.setupModel(fData, true, true, true, true);
    
    return dte;
  }

  public WebDataTableEditor getFavourites()
  {
    return favourites;
  }

  public WebDataTableEditor getTrackers()
  {
    return trackers;
  }

  public Renderable getEventLog()
  {
    return eventLog;
  }

  public String getCurrentScript()
  {
    // Returns the most recently queued script without removing it, or null when none is queued.
    if (javascriptCalls.isEmpty())
    {
      return null;
    }
    return javascriptCalls.peek();
  }

  public void setCurrentScript(String currentScript)
  {
  }

  @Override
  public String getIcon()
  {
    return null;
  }

  @Override
  public String getTitle()
  {
    return null;
  }
  
  public static DataTable getFavouritesData(Context favouritesContext, CallerController caller) throws ContextException
  {
    // Calls the context's "favourites" function and copies its result into a new table of the
    // short favourites format, so every source yields the same columns.
    DataTable dt = favouritesContext.callFunction("favourites", caller);
    DataTable fdt = new DataTable(FavouritesHelper.FAVOURITES_SHORT_FORMAT);
    DataTableReplication.copy(dt, fdt, true);
    
    return fdt;
  }

  public void removeDashboard(Dashboard dashboard)
  {
    // The dashboard must be in the list; otherwise indexOf gives -1 and remove(-1) throws.
    int index = dashboardsModel.getDirectTabs().indexOf(dashboard);
    
    dashboardsModel.getDirectTabs().remove(index);
    
    // Compares the removed position with the active tab; removing the active tab moves selection to
    // the last tab, and removing an earlier tab shifts the active index down by one.
    if (index == dashboardsModel.getActiveTab())
    {
      // Removing the only dashboard left resets the active index to 0.
      if (dashboardsModel.getDirectTabs().size() > 0)
      {
        dashboardsModel.setActiveTab(dashboardsModel.getDirectTabs().size() - 1);
      }
      else
      {
        dashboardsModel.setActiveTab(0);
      }
      
    }
    else if (index < dashboardsModel.getActiveTab())
    {
      // With tabs A, B, C and C active (2), removing A (0) makes the active index 1, still
      // pointing at C.
      dashboardsModel.setActiveTab(dashboardsModel.getActiveTab() - 1);
    }
  }

  public void executeCurrentScripts()
  {
    // Pops from the stack, so scripts reach the browser in reverse order of queuing, and the queue
    // is empty afterwards.
    while (javascriptCalls.size() > 0)
    {
      String script = javascriptCalls.pop();
      FacesContext fc = FacesContext.getCurrentInstance();
      if (fc == null)
      {
        // Must be called during a JSF request; without a current FacesContext it throws.
        throw new IllegalStateException("Can not add javascriptCall!");
      }
      JavascriptContext.addJavascriptCall(fc, script);
    }
  }
  
  public void addJavascriptCall(String script)
  {
    javascriptCalls.add(script);
  }
  
  
  @Override
  public void close()
  {
    // Shuts down the favourites and trackers editors, skipping either one left null by a failed
    // load, then the event log producer's sections.
    if (favourites != null)
    {
      favourites.shutdown();
    }

    if (trackers != null)
    {
      trackers.shutdown();
    }
    
    eventLogUIProducer.shutdownSections();
  }
}
