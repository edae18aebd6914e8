/*
 * Bean for dashboard window settings, bound to a table format. The static block builds the format
 * from field descriptors with localized labels. The no-argument constructor sets the defaults in
 * the fields, while the record constructor fills them from a DataRecord instead.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * How a dashboard opens: its name (a window path) and title, its layout (0 docking, 1 scrollable
 * columns), the number of columns, whether it may be closed and whether its old contents are
 * cleaned up when it opens again.
 */
public class DashboardProperties extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_LAYOUT = "layout";
  public static final String FIELD_COLUMNS = "columns";
  public static final String FIELD_CLOSABLE = "closable";
  public static final String FIELD_CLEANUP = "cleanup";
  
  /**
   * Layout codes. LAYOUT_DOCKABLE is 0, the same value the layout descriptor gives after A=.
   */
  public static final int LAYOUT_DOCKABLE = 0;
  public static final int LAYOUT_SCROLLABLE = 1;
  
  public static final int DEFAULT_COLUMNS = 2;
  
  /**
   * The format is shared by all instances and filled once by the static block below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // Labels are read from resources when the class is first loaded, so they stay in the language
    // active at that moment. The values after A= match what the no-argument constructor sets:
    // layout 0, two columns, closable true and cleanup false.
    FORMAT.addField("<" + FIELD_NAME + "><S><F=N><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<" + FIELD_LAYOUT + "><I><A=0><D=" + Cres.get().getString("layout") + ">");
    FORMAT.addField("<" + FIELD_COLUMNS + "><I><A=" + DEFAULT_COLUMNS + "><D=" + Cres.get().getString("dpColumns") + ">");
    FORMAT.addField("<" + FIELD_CLOSABLE + "><B><A=1><D=" + Cres.get().getString("wlClosable") + ">");
    FORMAT.addField("<" + FIELD_CLEANUP + "><B><A=0><D=" + Cres.get().getString("dpCleanup") + ">");
  }
  
  private String name;
  private String description;
  // No field initializers: the bean constructor fills the fields from a record before they would run
  private int layout;
  private int columns;
  private boolean closable;
  private boolean cleanup;
  
  /**
   * cleanup keeps Java's default of false, and name and description stay null.
   */
  public DashboardProperties()
  {
    super(FORMAT);
    layout = LAYOUT_DOCKABLE;
    columns = DEFAULT_COLUMNS;
    closable = true;
  }
  
  public DashboardProperties(DataRecord data)
  {
    // All six fields come from the record, so the defaults of the other constructor do not apply
    // here.
    super(data);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public int getLayout()
  {
    return layout;
  }
  
  public void setLayout(int layout)
  {
    this.layout = layout;
  }
  
  public int getColumns()
  {
    return columns;
  }
  
  public void setColumns(int columns)
  {
    this.columns = columns;
  }
  
  public boolean isClosable()
  {
    return closable;
  }
  
  public void setClosable(boolean closable)
  {
    this.closable = closable;
  }
  
  public boolean isCleanup()
  {
    return cleanup;
  }
  
  public void setCleanup(boolean cleanup)
  {
    this.cleanup = cleanup;
  }
}
