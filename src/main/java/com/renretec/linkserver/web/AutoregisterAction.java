/*
 * Registers a new user from the record in a web table editor and then signs the session in as that
 * user. The record's name and password go to the root context's register function, with the
 * password passed twice. The record is then saved as the new user context's childInfo variable,
 * and the session takes the same credentials before login and navigation to index. Any failure
 * along the way is logged and its message kept as the session's registration error, and no
 * navigation happens.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.lang.Res;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

public class AutoregisterAction extends GenericToolbarAction {
  private final WebDataTableEditor editor;

  public AutoregisterAction(SessionContext sessionContext, WebDataTableEditor editor) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.editor = editor;

    setTitle(Res.get().getString("wdAutoregisterRegister"));
  }

  @Override
  public void actionPerformed(WebActionEvent e) {
    SessionContext sessionContext = e.getSessionContext();
    sessionContext.setMainRenderable(null);

    try {
      // Reads the record held by the editor's table; AutoregisterUIProducer builds that table with
      // one record.
      DataRecord dr = editor.getEditorModel().getDataTable().rec();

      String userName = dr.getString("name");
      String password = dr.getString("password");

      Server.getContextManager().getRoot().callFunction("register", userName, password, password);

      // The user context is looked up by the name just registered, so this runs only after
      // register returned without an exception.
      ServerContext userContext = Server.getContextManager().get(ContextUtils.userContextName(userName), Server.getCallerController());
      TableFormat format = dr.getFormat();
      format.getField("name").setReadonly(true);
      DataTable value = new DataTable(format);
      value.addRecord(dr);
      dr.cloneFormatFromTable();
      userContext.setVariable("childInfo", Server.getCallerController(), value);

      sessionContext.setUsername(userName);
      sessionContext.setPassword(password);
      sessionContext.login();
      sessionContext.setRegistrationError(null);
      sessionContext.setAutoregister("false");
      sessionContext.setMainRenderable(null);

      FacesContext ctx = FacesContext.getCurrentInstance();

      ctx.getApplication().getNavigationHandler().handleNavigation(ctx, null, "index");
    } catch (Exception ex) {
      Logger.getLogger("ag.web").error("Error during registration: " + ex.getMessage(), ex);
      sessionContext.setRegistrationError(ex.getMessage());
    }
  }
}
