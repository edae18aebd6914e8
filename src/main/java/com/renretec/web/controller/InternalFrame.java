/*
 * Holds one dashboard region's tables as a list of TableIndex slots, each wrapping a Tabs group
 * and keyed by an integer index. addTable creates a slot when missing, inserting it so indexes
 * stay ascending, then adds the table as a tab and selects it. removeTable drops one tab, or the
 * whole slot when it holds a single tab, and tells the dashboard when no slots remain. Both
 * rebuild the session's main menu when the table is one that menu tracks. activeIndex marks one
 * slot toggled on, -1 for none.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.AbstractRenderable;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Tabs;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.faces.event.ActionEvent;

public class InternalFrame
{

  private final List<TableIndex> tables = new LinkedList<TableIndex>();
  /**
   * Index of the toggled slot, not a list position; -1 means no slot is active.
   */
  private int activeIndex = -1;
  private final Dashboard dashboard;
  private final SessionContext sessionContext;
  private Integer width;
  private Integer height;

  public InternalFrame(SessionContext sessionContext, Dashboard dashboard)
  {
    this.sessionContext = sessionContext;
    this.dashboard = dashboard;
  }

  public void addTable(Renderable table, int index, SessionContext sc)
  {
    if (getTableIndex(index) == null)
    {
      int indexOf = -1;
      
      // Insert before the first table with a greater index to keep the list ordered
      for(TableIndex child: tables)
      {
        if (child.getIndex() > index)
        {
          indexOf = tables.indexOf(child);
          break;
        }
      }
      
      TableIndex ti = new TableIndex(index, sc);

      // With slots 0 and 2, adding index 1 finds slot 2 at position 1 and inserts there; adding 3
      // finds no greater index and appends.
      if (indexOf == -1)
      {
        tables.add(ti);
      }
      else
      {
        tables.add(indexOf, ti);
      }
    }

    Tabs tabs = getTableIndex(index).getTabs();
    tabs.addChild(table);

    // The newly added tab becomes the selected one.
    int selIndex = tabs.getChildren().indexOf(table);
    tabs.getChildrenModel().setActiveTab(selIndex);

    // Rebuilds the menu so that table's open/close title reflects that it is now shown.
    if (sessionContext.getFrameModel() != null && sessionContext.getFrameModel().getTablesForMenuBar().containsKey(table))
    {
      sessionContext.getFrameModel().createMainToolBar(sessionContext);
    }
  }

  public Integer getWidth()
  {
    return width;
  }

  public void setWidth(Integer width)
  {
    this.width = width;
  }

  public Integer getHeight()
  {
    return height;
  }

  public void setHeight(Integer height)
  {
    this.height = height;
  }

  public TableIndex getTableIndex(int index)
  {
    for (TableIndex ti : tables)
    {
      if (ti.getIndex() == index)
      {
        return ti;
      }
    }
    return null;
  }
  
  public boolean removeTable(int index, Renderable r)
  {
    TableIndex tabIndex = getTableIndex(index);
    
    // When the tab is the slot's only one, the whole slot is removed and closed and the active
    // marker is cleared.
    if (tabIndex.getTabs().getChildren().size() == 1 && r != null)
    {
      TableIndex ti = getTableIndex(index);
      
      tables.remove(ti);
      ti.close();
      
      activeIndex = -1;
      
      if (tables.size() == 0)
      {
        // Lets the dashboard react once its frame has no slots left.
        dashboard.frameBecomeEmpty(this);
      }
    }
    else
    {
      tabIndex.getTabs().removeChild(r);
      if (tabIndex.getTabs().getChildren().size() > 0)
      {
        // After removing a tab the last remaining tab is selected, or 0 when none remain.
        tabIndex.getTabs().getChildrenModel().setActiveTab(tabIndex.getTabs().getChildren().size() - 1);
      }
      else
      {
        tabIndex.getTabs().getChildrenModel().setActiveTab(0);
      }
    }
    
    // The table itself is closed in both branches.
    r.close();
    if (sessionContext.getFrameModel() != null && sessionContext.getFrameModel().getTablesForMenuBar().containsKey(r))
    {
      sessionContext.getFrameModel().createMainToolBar(sessionContext);
    }
    
    return true;
  }
  
  public TableIndex getActiveMarker()
  {
    return getTableIndex(activeIndex);
  }

  public List<TableIndex> getTables()
  {
    return Collections.unmodifiableList(tables);
  }

  /**
   * An inner class, so activateIndex and closeTable act on the enclosing frame's activeIndex and
   * removeTable.
   */
  public class TableIndex extends AbstractRenderable
  {

    private int index;
    private final Tabs tabs;
    
    public TableIndex(int index, SessionContext sessionContext)
    {
      super(sessionContext);
      this.index = index;
      this.tabs = new Tabs(sessionContext);
    }

    public Tabs getTabs()
    {
      return tabs;
    }

    public int getIndex()
    {
      return index;
    }
    
    public void setIndex(int index)
    {
      this.index = index;
    }

    public Renderable getSelectedTable()
    {
      int activeTab = tabs.getChildrenModel().getActiveTab();
      
      // An out-of-range selection, such as -1 on an empty group, yields null rather than throwing.
      if (activeTab < 0 || activeTab >= tabs.getChildren().size())
      {
        return null;
      }
      
      return tabs.getChildren().get(activeTab);
    }
    
    public void activateIndex(ActionEvent e)
    {
      // Toggles: activating the slot that is already active clears the marker to -1.
      if (activeIndex == index)
      {
        activeIndex = -1;
      }
      else
      {
        activeIndex = index;
      }
    }
    
    public void closeTable(ActionEvent e)
    {
      // Closes whichever tab is currently selected in this slot.
      Renderable r = tabs.getChildren().get(tabs.getChildrenModel().getActiveTab());
      
      removeTable(index, r);
    }

    @Override
    public String getHelpId()
    {
      Renderable r = tabs.getChildren().get(tabs.getChildrenModel().getActiveTab());
      
      return r.getHelpId();
    }
    
    public String getHelpButtonAlt()
    {
      return Pres.get().getString("mfHelp");
    }
    
    public void help(ActionEvent event)
    {
      // Help opens for the selected tab's help id.
      String url = ClientUtils.getHelpFilePath(getHelpId());
      Utilities.browse(sessionContext, url, true);
    }

    @Override
    public String getFacelet()
    {
      return "frame-tables-facelet.xhtml";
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

    @Override
    public void close()
    {
    }
  }

  public int getActiveIndex()
  {
    return activeIndex;
  }
}
