/*
 * Turns dragged-and-dropped source contexts into trackers. For each source context the user picks
 * a variable and then one of its fields. A tracker is then created for the caller, with an
 * expression that references that field. Both pickers share the same help identifiers, and each
 * created tracker context is passed to its "configure" action through redirect.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionHelper;

import java.util.List;

public class BuildTrackerAction extends ServerAction
{

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        // Source contexts are resolved from the action's drop input and the caller controller; an
        // empty list creates nothing and the method returns null.
        List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(
                Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController()
        );

        for(ServerContext con : cons)
        {
            VariableDefinition vd = ServerActionHelper.selectVariable(
                    Lsres.get().getString("trkTrackedVariable"), con, getProcessor(), getCallerController(), "st_tracker",
                    "ls_conref_trackers_a_build"
            );

            // Cancelling the variable choice ends the whole action, so source contexts later in
            // the list get no tracker.
            if(vd == null)
                return null;

            FieldFormat ff = ServerActionHelper.selectField(
                    Lsres.get().getString("trkTrackedField"), vd.getFormat(), getProcessor(), getCallerController(), "st_tracker",
                    "ls_conref_trackers_a_build"
            );

            // Cancelling the field choice only skips this source context; the loop moves on to the
            // next one.
            if(ff == null)
                continue;

            // The field name is cut to 48 characters before the caller's trackers context turns it
            // into the child name used for the tracker.
            String name = TrackerManager.getTrackersContext(getCallerController().getUsername()).generateChildName(
                    StringUtils.makeName(ff.getName(), 48));
            // The description joins the variable and field text with " - " and is limited to 100
            // characters.
            String description = StringUtils.makeName(vd.toString() + " - " + ff.toString(), 100);

            // The reference points at the chosen field of the chosen variable in this source
            // context; its expression text becomes the tracker's expression.
            Reference ref = new Reference(con.getPath(), vd.getName(), Reference.ET_VARIABLE, ff.getName());

            Tracker tracker = new Tracker(name, description, new Expression(ref).toString());

            TrackerContext trackerContext = TrackerManager.create(getCallerController().getUsername(), tracker);

            redirect(trackerContext, "configure", parameters);
        }

        return null;
    }
}
