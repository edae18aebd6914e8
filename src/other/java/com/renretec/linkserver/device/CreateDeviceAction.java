/*
 * Runs interactive device creation in stages. The user picks a driver and fills in its creation
 * properties, and the device is created, with the user prompted again after each creation error.
 * Then, for drivers that use them, a connection is tested and assets are read and edited; a failed
 * connection lets the user edit connection properties and retry. After creation the device is
 * disconnected if needed and started in every case, and the flow redirects to the device's setup
 * action when one exists. Cancelling before creation returns null.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.ServerAction;

import org.apache.log4j.Logger;

public class CreateDeviceAction extends ServerAction {

  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException {
    final DevicesContext ctx = (DevicesContext) getDefiningContext();

    DefaultDeviceContext deviceContext = null;

    final TableFormat format = getCreationFormat();
    // Each retry passes the previously edited table back in, so the user's input survives a
    // creation error.
    DataTable res = new DataTable(format, true);
    boolean error;
    do {
      error = false;
      res = getProcessor().editData(Lsres.get().getString("devAddDevice"), res, false, false, "st_device", "ls_devices_adding", null, ctx, null, null, null);
      // Cancelling gives null. The creation format itself declares only the driver field, so a
      // table without a name field also ends the action here.
      if (res == null || !res.getFormat().hasField("name")) {
        return null;
      }

      String name = res.rec().getString("name");
      String description = res.getFormat().hasField("description") ? res.rec().getString("description") : "";

      try {
        deviceContext = ctx.createDevice(name, description, getCallerController(), res, false);
      } catch (ContextException ex) {
        getProcessor().showError(ex);
        error = true;
      }
    } while (error);

    if (deviceContext == null) {
      return null;
    }

    try {
      boolean connectionError;

      // A continue inside this do-while jumps to the condition check, where connectionError is
      // true, so connect runs again after the user edits the connection properties.
      do {
        connectionError = false;

        if (deviceContext.getDriver().isUsesConnections()) {
          try {
            getCallerController().sendFeedback(Lsres.get().getString("devConnectingToDevice"));

            deviceContext.getDriver().connect();

            getCallerController().sendFeedback(Lsres.get().getString("devConnectionSuccessful"));
          } catch (Exception ex) {
            connectionError = true;

            // False means the user gave up or there were no connection properties to edit, so the
            // flow stops without reading assets.
            if (!handleConnectionError(deviceContext, ex)) {
              break;
            }
            continue;
          }
        }

        // Asset editing runs only after a successful connect, or for drivers without connections.
        // Cancelling or failing ends the loop.
        if (deviceContext.getDriver().isUsesAssets() && !editDeviceAssets(deviceContext)) {
          break;
        }
      } while (connectionError);
    } finally {
      // This also runs on cancel. A disconnect failure is only logged, so the device is still
      // started.
      if (deviceContext.getDriver().isUsesConnections()) {
        try {
          deviceContext.getDriver().disconnect();
        } catch (Exception ex) {
          Logger.getLogger("ag.device").error("Error disconnecting from device during account creation", ex);
        }
      }

      deviceContext.start();
    }

    CreateActionResult result = new CreateActionResult(deviceContext);

    // Without a setup action the result is returned at once. Otherwise the user is first
    // redirected to that action, and the same result is returned.
    ActionDefinition setupAction = deviceContext.getActionDefinition("setup");
    if (setupAction == null) {
      return result;
    }

    redirect(deviceContext, setupAction, parameters);

    return result;
  }

  /**
   * Reads the driver's assets, lets the user edit them and stores them in the assets variable
   * using the server-wide caller. It returns false on cancel, or on any read or store error, which
   * is shown to the user.
   */
  private boolean editDeviceAssets(DefaultDeviceContext deviceContext) {
    try {
      getCallerController().sendFeedback(Lsres.get().getString("devReadingAssets"));

      DataTable assets = deviceContext.convertAssetsToDataTable(deviceContext.getDriver().readAssets());
      assets = getProcessor().editData(Cres.get().getString("assets"), assets, false, false, "st_device", "ls_devices_adding", null, deviceContext, null, null, null);
      if (assets == null) {
        return false;
      }

      deviceContext.setVariable("assets", LinkServer.getCallerController(), assets);
      return true;
    } catch (Exception ex) {
      getProcessor().showError(
          Cres.get().getString("error"),
          4,
          Lsres.get().getString("devErrReadingAssets") + ex.getMessage(),
          ex
      );
      return false;
    }

  }

  /**
   * Returns false when the user cancels the connection properties editor or the device has no
   * connection properties to edit; otherwise the caller retries the connection.
   */
  private boolean handleConnectionError(DefaultDeviceContext deviceContext, Exception ex) throws ContextException {
    Logger.getLogger("ag.device").error(Lsres.get().getString("devConnectionError"), ex);

    getProcessor().showMessage(Lsres.get().getString("devConnectionError"), ex.getMessage() != null ? ex.getMessage() : ex.toString(), 4);

    DataTable connectionProperties = null;

    // The variable is read only when the device defines it; otherwise connectionProperties stays
    // null and the method returns false.
    if (deviceContext.getVariableDefinition("connectionProperties", getCallerController()) != null) {
      connectionProperties = deviceContext.getVariable("connectionProperties", getCallerController());
    }

    if (connectionProperties != null) {
      connectionProperties = getProcessor().editData(Cres.get().getString("connectionProperties"), connectionProperties, false, false, "st_device", "ls_devices_adding", null, deviceContext, null, null, null);
      if (connectionProperties == null) {
        return false;
      } else {
        deviceContext.setVariable("connectionProperties", getCallerController(), connectionProperties);
      }
    }

    return connectionProperties != null;
  }

  /**
   * The driver choices start with a null placeholder followed by every device plugin. The attached
   * binding loads driver-specific creation properties.
   */
  private TableFormat getCreationFormat() {
    TableFormat format = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create("<driver>" +
        "<S>" +
        "<F=N><D=" + Lsres.get().getString("devDeviceDriver") + "><H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");
    ff.addSelectionValue(null, Lsres.get().getString("devSelectDriver"));
    ff.getSelectionValues().putAll(LinkServer.getPluginDirector().getDevicePluginsMap());
    format.addField(ff);
    DeviceHelper.addDevicePropertiesBinding(format);
    return format;
  }
}
