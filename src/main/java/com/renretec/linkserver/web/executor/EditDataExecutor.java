/*
 * Shows an editable table from a command's parameters, either docked in a dashboard or in a modal
 * dialog, and reports the edited table back. Parameters come from the command's single record, a
 * DataTableUIProducer builds the editor, and the "useDockableFrame" flag picks how it is
 * displayed. The docked path returns at once with a response carrying no data. The dialog path
 * blocks in showDialogAndWait until a toolbar button removes the dialog, then returns what the
 * buttons stored in the shared one-element arrays.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

public class EditDataExecutor extends WebExecutor {

  public EditDataExecutor() {
    super("editData");
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand) {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    String title = cmd.getTitle();
    DataRecord rec = cmd.getParameters().rec();
    DataTable data = rec.getDataTable("data");
    boolean useDockableFrame = rec.getBoolean("useDockableFrame");
    // When the record has no "readOnly" field the editor opens read-only; only an explicit false
    // makes it editable.
    boolean readonly = rec.hasField("readOnly") ? rec.getBoolean("readOnly") : true;
    String iconId = rec.getString("iconId");
    String helpId = rec.getString("helpId");
    String help = rec.getString("help");
    String defaultContextPath = rec.getString("defaultContext");
    Context defaultContext = null;
    SessionContext sc = getSessionContext();
    // The default context is looked up for the session's caller only when a path is given;
    // otherwise the producer receives null.
    if (defaultContextPath != null) {
      defaultContext = Server.getContextManager().get(defaultContextPath, sc.getCallerController());
    }
    DataTable locationData = rec.getDataTable("location");
    WindowLocation location = ActionHelper.readWindowLocation(locationData);
    boolean batchMember = cmd.isBatchEntry();
    // Expression and period are checked against the record format first, so a command whose format
    // lacks them passes null to the producer.
    String expression = rec.getFormat().hasField("expression") ? rec.getString("expression") : null;
    Long period = rec.getFormat().hasField("period") ? rec.getLong("period") : null;
    DataTableUIProducer datatableUI = new DataTableUIProducer(data, title, readonly, sc, iconId, defaultContext);
    datatableUI.setExpression(expression);
    datatableUI.setPeriod(period);
    datatableUI.setHelp(help);
    // One-element arrays let the anonymous button handlers write results back to this method; they
    // stay null and false unless a button sets them.
    final DataTable[] result = new DataTable[1];
    final boolean[] remember = new boolean[1];
    final WebDataTableEditor dte = datatableUI.execute();
    dte.getEditorModel().setHelpId(helpId);
    // The editor is reinitialised only when a help id was actually applied; with a null id it is
    // left as the producer built it.
    if (helpId != null) {
      dte.reinit();
    }
    if (useDockableFrame) {
      final Dashboard.Constraints constraints = ActionHelper.getWindowConstraints(location);
      // The display change is made under the session lock, and render then pushes it to the
      // client; this path does not wait for the user.
      getSessionContext().lockAndExecute(new Runnable() {
        @Override
        public void run() {
          Utilities.show(sc, dte, location.getDashboardName(), location.getDashboardDescription(), constraints, location.getIndex());
        }
      });
      sc.render();
    } else {
      Toolbar dialogButtons = new Toolbar(sc);
      dialogButtons.addAction(new GenericToolbarAction() {
        {
          setTitle(Cres.get().getString("ok"));
        }

        @Override
        public void actionPerformed(WebActionEvent e) {
          // An invalid table leaves the dialog open so the user can correct it, and the stored
          // result is left unchanged.
          if (dte.isCorrect()) {
            result[0] = dte.getEditorModel().getDataTable();
            ModalComponents modalComponents = e.getSessionContext().getModalComponents();
            modalComponents.remove(modalComponents.getRenderable());
          }
        }
      });
      // The "All" button is offered only for batch entries; here it stores the result, marks it to
      // be remembered for the rest of the batch and closes the dialog.
      if (batchMember) {
        dialogButtons.addAction(new GenericToolbarAction() {
          {
            setTitle(Cres.get().getString("all"));
          }

          @Override
          public void actionPerformed(WebActionEvent e) {
            if (dte.isCorrect()) {
              result[0] = dte.getEditorModel().getDataTable();
              remember[0] = true;
              ModalComponents modalComponents = e.getSessionContext().getModalComponents();
              modalComponents.remove(modalComponents.getRenderable());
            }
          }
        });
      }
      dialogButtons.addAction(new GenericToolbarAction() {
        {
          setTitle(Cres.get().getString("cancel"));
        }

        // Cancel clears any stored result and closes the dialog without validation, so the
        // response carries null data.
        @Override
        public void actionPerformed(WebActionEvent e) {
          result[0] = null;
          ModalComponents modalComponents = e.getSessionContext().getModalComponents();
          modalComponents.remove(modalComponents.getRenderable());
        }

        @Override
        public boolean isImmediate() {
          return true;
        }
      });
      // Blocks until one of the buttons removes the dialog from the session's modal components.
      Utilities.showDialogAndWait(sc, dte, dialogButtons);
    }

    // Docked editors report no data, because the frame stays open after this call returns.
    if (useDockableFrame) {
      return new GenericActionResponse(null, false, cmd.getRequestId());
    } else {
      // Example: pressing All on a valid batch entry returns the edited table with remember true,
      // while OK returns it with remember false.
      GenericActionResponse actionResponse = new GenericActionResponse(result[0], remember[0], cmd.getRequestId());
      return actionResponse;
    }
  }

}
