/*
 * An action that creates a tracker for one field of a chosen variable. It derives a unique child
 * name and a description from the variable, asks the user to pick a field, and builds a reference
 * expression to that field. TrackerManager creates the tracker under the caller's trackers
 * context. For device contexts it can add an "offline" status based on the device's
 * connectionStatus, and it finally redirects to the new tracker's configure action.
 */
package com.renretec.linkserver.tracker;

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
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.awt.Color;

public class TrackerForVariableAction extends VariableRelatedAction {
    
    @Override
    protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
        String name = TrackerManager.getTrackersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
        String description = StringUtils.makeName(vd.toString(), 100);
        
        // Falls back to the format of the current value when the definition declares none.
        TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName()).getFormat();
        
        FieldFormat ff = ServerActionHelper.selectField(Lsres.get().getString("trkTrackedField"), format, getProcessor(), getCallerController(), "st_tracker", null);
        // A null field means the user cancelled the selection, so no tracker is created.
        if (ff == null) {
            return;
        }
        
        String expression = new Expression(new Reference(con.getPath(), vd.getName(), 1, ff.getName())).toString();
        
        Tracker tracker = new Tracker(name, description, expression);
        TrackerContext trackerContext = TrackerManager.create(getCallerController().getUsername(), tracker);
        
        // Because of the short-circuit, the confirmation is asked only for device contexts.
        if (con instanceof DefaultDeviceContext && getProcessor().confirm(Lsres.get().getString("trkAddDeviceOfflineStatus"))) {
            TrackerStatus status = new TrackerStatus();
            status.setDescription(Cres.get().getString("offline"));
            status.setLevel(3);
            status.setColor(Color.GRAY);
            
            Reference ref = new Reference(con.getPath(), "status", 1, "connectionStatus");
            
            // The expression compares the referenced connectionStatus with 0, for example "{" plus
            // the reference plus "} == 0".
            status.setExpression("{" + ref.toString() + "} == " + 0);
            
            TrackerManager.addStatus(trackerContext, status);
        }
        
        // The user lands on the configure action of the tracker just created.
        redirect(trackerContext, "configure", parameters);
    }
    
}
