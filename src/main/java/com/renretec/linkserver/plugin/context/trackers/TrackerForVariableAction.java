/*
 * Creates a tracker for the calling user that follows one field of a chosen variable, then opens
 * the tracker's configuration. processVariable asks the user to pick a field, builds an expression
 * that references it and creates the tracker through TrackerManager. For a device context it can,
 * after confirmation, add an offline status whose condition tests the device's connection status.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.awt.Color;

public class TrackerForVariableAction extends VariableRelatedAction
{
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord parameter, String requiredPermission, ServerActionInput parameters) throws ContextException
  {
    // The name comes from the variable name, limited to 48 by makeName, and passes through the
    // trackers context's generateChildName; the description comes from vd.toString(), limited to
    // 100.
    String name = TrackerManager.getTrackersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(vd.toString(), 100);
    
    // When the definition has no format, the format of the variable's current value is used.
    TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName()).getFormat();
    
    FieldFormat ff = ServerActionHelper.selectField(Lsres.get().getString("trkTrackedField"), format, getProcessor(), getCallerController(), "st_tracker", null);
    
    // No field selected
    
    if (ff == null)
      return;
    
    // The expression is the string form of a reference to the selected field of this variable on
    // this context.
    String expression = new Expression(new Reference(con.getPath(), vd.getName(), Reference.ET_VARIABLE, ff.getName())).toString();
    
    Tracker tracker = new Tracker(name, description, expression);
    
    // Throws ContextException when the user has no trackers context.
    TrackerContext trackerContext = TrackerManager.create(getCallerController().getUsername(), tracker);
    
    // Because of the short-circuit, the confirmation is asked only for device contexts.
    if (con instanceof DefaultDeviceContext && getProcessor().confirm(Lsres.get().getString("trkAddDeviceOfflineStatus")))
    {
      TrackerStatus status = new TrackerStatus();
      status.setDescription(Cres.get().getString("offline"));
      status.setLevel(EventLevel.WARNING);
      status.setColor(Color.GRAY);
      
      Reference ref = new Reference(con.getPath(), "status", Reference.ET_VARIABLE, "connectionStatus");
      
      // The status matches when the device's connectionStatus field equals 0.
      status.setExpression("{" + ref.toString() + "} == " + 0);
      
      TrackerManager.addStatus(trackerContext, status);
    }
    
    redirect(trackerContext, "configure", parameters);
  }
}
