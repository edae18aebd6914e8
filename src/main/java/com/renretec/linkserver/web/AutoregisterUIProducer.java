/*
 * Builds the self-registration screen: a one-record table in the user-info format with an editable
 * name, shown through DataTableUIProducer inside a grid rendered by registration.xhtml. A bottom
 * toolbar carries a register action, which gets the same editor and so reads what the user typed,
 * and a cancel action.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.web.SessionContext;
import com.renretec.web.lang.Res;
import com.renretec.web.model.Grid;
import com.renretec.web.model.GridConstraints;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.visualization.UIProducer;

public class AutoregisterUIProducer implements UIProducer<Grid> {

  private SessionContext sessionContext;

  public AutoregisterUIProducer(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.sessionContext = sessionContext;
  }

  @Override
  public Grid execute() {

    TableFormat userInfoFormat = UserUtils.FORMAT.clone();
    // The name field is made editable on the clone, not on UserUtils.FORMAT itself.
    userInfoFormat.getField("name").setReadonly(false);

    DataTable dataTable = new DataTable(userInfoFormat);
    // One empty record is added up front because AutoregisterAction reads its input from the
    // table's record.
    DataRecord dr = dataTable.addRecord();
    dr.cloneFormatFromTable();

    String title = null;
    String iconId = null;

    // The editor is built editable, with no title, icon or context.
    DataTableUIProducer producer = new DataTableUIProducer(dataTable, title, false, sessionContext, iconId, null);
    WebDataTableEditor dte = producer.execute();

    Grid g = new Grid(sessionContext) {
     @Override
      public String getFacelet() {
        return "registration.xhtml";
      }
    };
    Toolbar toolBar = new Toolbar(sessionContext);
    toolBar.setBottomSide(true);
    toolBar.addAction(new AutoregisterAction(sessionContext, dte));
    toolBar.addAction(new CancelAutoregisterAction(sessionContext));
    g.setToolbar(toolBar);
    g.setTitle(Res.get().getString("wdAutoregisterTitle"));
    g.addChild(dte, new GridConstraints(0, 0));
    
    return g;
  }
}
