/*
 * Extends a store module with a selected flag for the client's module selection, written as an
 * extra last field of its rows.
 */
package com.renretec.aggregate.common.store.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.store.server.Module;

/**
 * A module as a server shows it to its user for choosing: the module with a selection mark.
 */
public class ClientModule extends Module
{
  public static final TableFormat FORMAT = Module.VFT_MODULES.clone();
  
  static
  {
    FORMAT.addField("<selected><B><D=" + Cres.get().getString("selected") + ">");
  }
  
  private boolean selected;
  
  /**
   * Module.toDataRecord asks getFormat for its format, so this override is what puts the selected
   * field into each written record.
   */
  @Override
  protected TableFormat getFormat()
  {
    return FORMAT;
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
}
