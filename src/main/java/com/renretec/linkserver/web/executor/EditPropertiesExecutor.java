/*
 * Opens a properties editor for a server context, docked in a dashboard or as a modal dialog, and
 * answers with a one-record "closed" result once the context is found. The target context name,
 * and either a property group or an explicit property list, come from the command parameters;
 * PropertiesUIProducer builds the tabbed editor from them. A listener on the context's "destroyed"
 * event hides the editor if the context goes away. The editor's close listener shuts the producer
 * down and removes that listener again. Only the dialog path waits for the user, saving on OK
 * through the producer.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.linkserver.web.properties.PropertiesUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.CanClosePropertiesChecker;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.Tabs;
import com.renretec.web.model.Toolbar;

import java.util.LinkedList;
import java.util.List;

public class EditPropertiesExecutor extends WebExecutor {

  public EditPropertiesExecutor() {
    super("editProperties");
  }

  @Override
  public boolean canExecute(ActionCommand actionCommand) {
    if (!super.canExecute(actionCommand)) {
      return false;
    }

    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    // Besides the base checks, the command's type must also be "editProperties".
    return "editProperties".equals(cmd.getType());
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand) {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    String title = cmd.getTitle();
    DataTable params = cmd.getParameters();
    DataRecord paramsRec = params.rec();
    CallerController caller = getSessionContext().getCallerController();
    ServerContext context = Server.getContextManager().get(getRemoteContextName(cmd), caller);
    // A context that cannot be found for this caller ends the action with a null-data response,
    // before any UI is built.
    if (context == null) {
      return new GenericActionResponse(null);
    }
    final boolean useDockableFrame = paramsRec.getBoolean("useDockableFrame");
    final boolean singleWindowMode = paramsRec.getBoolean("singleWindowMode");
    boolean dynamic = paramsRec.getBoolean("dynamic");
    boolean readOnly = paramsRec.getBoolean("readOnly");

    DataTable locationData = paramsRec.getDataTable("location");
    final WindowLocation location = ActionHelper.readWindowLocation(locationData);

    // Slave contexts found for the command are passed to the producer alongside the main context.
    List<Context> slaves = EditProperties.getSlaves(cmd, context, caller);

    SessionContext sc = getSessionContext();
    final PropertiesUIProducer properties;
    String propertiesGroup = getPropertiesGroup(cmd);
    // A properties group takes precedence; the explicit property list is read only when no group
    // is given, and may itself be null.
    if (propertiesGroup != null) {
      properties = new PropertiesUIProducer(context, slaves, propertiesGroup, sc, readOnly, dynamic);
    } else {
      String[] data = getProperties(cmd);
      properties = new PropertiesUIProducer(context, slaves, sc, readOnly, dynamic, data);
    }
    properties.setSingleWindowMode(singleWindowMode);
    final Tabs propertiesComponent = properties.execute();
    propertiesComponent.setTitle(title);

    final Dashboard.Constraints constraints = ActionHelper.getWindowConstraints(location);
    // Hides the editor under the session lock when the watched context is destroyed, then renders
    // so the client sees the change.
    final DefaultContextEventListener contextEventListener = new WebContextEventListener(sc) {

      public void handle(Event event) throws EventHandlingException {
        EditPropertiesExecutor.this.getSessionContext().lockAndExecute(new Runnable() {
          @Override
          public void run() {
            Utilities.hide(sc, propertiesComponent, location.getDashboardName(), constraints, location.getIndex());
          }
        });
        sc.render();
      }
    };
    // Registered before display and removed in the close listener below, so each opened editor's
    // listener is dropped when that editor closes.
    getSessionContext().addMaskListener(context.getPath(), "destroyed", contextEventListener);
    propertiesComponent.addCloseListener(new Renderable.RenderableClosedListener() {

      @Override
      public void renderableClosed() {
        // Runs when the editor closes, releasing the producer's editor and the destroyed-event
        // listener registered above.
        properties.shutdownPropertiesEditor();
        getSessionContext().removeMaskListener(context.getPath(), "destroyed", contextEventListener);
      }
    });
    if (useDockableFrame) {
      getSessionContext().lockAndExecute(new Runnable() {
        @Override
        public void run() {
          Utilities.show(sc, propertiesComponent, location.getDashboardName(), location.getDashboardDescription(), constraints, location.getIndex());
        }
      });
      sc.render();
    } else {
      Toolbar dialogButtons = new OkCancelButtons(sc) {
        @Override
        public boolean additionalOkCondition() {
          // OK closes the dialog only when validation passes and the properties are saved; a
          // failed save keeps it open under its error.
          if (properties.isCorrect()) {
            return properties.saveProperties();
          }
          return false;
        }
      };
      ModalComponents.Options options = new ModalComponents.Options();
      // The checker, built from the producer, title and session, is handed to the modal dialog as
      // its close checker.
      CanClosePropertiesChecker checker = new CanClosePropertiesChecker(properties, title, sc);
      options.setChecker(checker);
      Utilities.showDialogAndWait(sc, propertiesComponent, dialogButtons, options);
    }

    // The result code here is always "closed", whether the user saved, cancelled or used a docked
    // frame.
    DataTable resultTable = createResponseData(null);
    return new GenericActionResponse(resultTable, false, cmd.getRequestId());
  }

  /**
   * Builds the one-record response table for edit-properties: null is read as "closed", and the
   * code is checked by ActionUtils before it is stored. Example: createResponseData(null) gives a
   * table whose single string value is "closed".
   */
  public static DataTable createResponseData(String result) {
    if (result == null) {
      result = "closed";
    }
    ActionUtils.checkResponseCode(result);

    DataTable resultTable = new DataTable(EditProperties.RFT_EDIT_PROPERTIES);
    DataRecord dr = resultTable.addRecord();
    dr.cloneFormatFromTable();
    dr.addString(result);
    return resultTable;
  }

  @Override
  public void cancel() {
  }

  public String getRemoteContextName(GenericActionCommand cmd) {
    // Without a "context" field in the parameter format, the literal name "contextName" is looked
    // up instead.
    return cmd.getParameters().getFormat().hasField("context") ? cmd.getParameters().rec().getString("context") : "contextName";
  }

  public static synchronized String getPropertiesGroup(GenericActionCommand cmd) {
    return cmd.getParameters().rec().getString("propertiesGroup");
  }

  /**
   * Collects the "property" strings of the "properties" table in record order. Returns null when
   * the parameter format has no such field, and the caller hands that null to the producer
   * unchanged.
   */
  public static String[] getProperties(GenericActionCommand cmd) {
    DataTable params = cmd.getParameters();
    if (params.getFormat().hasField("properties")) {
      DataTable data = params.rec().getDataTable("properties");
      LinkedList propertiesList = new LinkedList();
      for (DataRecord rec : data) {
        propertiesList.add(rec.getString("property"));
      }
      return ((String[]) propertiesList.toArray(new String[propertiesList.size()]));
    }
    return null;
  }

}
