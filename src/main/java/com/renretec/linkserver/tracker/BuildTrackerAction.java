/*
 * Creates one tracker for each drag-and-drop source context. For each context it asks the caller
 * to pick a variable and then a field of that variable's format. It then builds an expression text
 * from a Reference to that field and creates the tracker under the caller's username through
 * TrackerManager. Finally it redirects to the new tracker context's "configure" action.
 */
package com.renretec.linkserver.tracker;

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
        // Each context in this list gets its own tracker in the loop below.
        List<ServerContext> cons = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController());

        for (ServerContext con : cons)
        {
            // A null variable ends the whole action at once, so no tracker is built for this
            // context or for any context after it.
            VariableDefinition vd = ServerActionHelper.selectVariable(Lsres.get().getString("trkTrackedVariable"), con, getProcessor(), getCallerController(), "st_tracker", "ls_conref_trackers_a_build");
            if (vd == null)
            {
                return null;
            }

            // A null field only skips this context, and the loop goes on to the next one.
            FieldFormat ff = ServerActionHelper.selectField(Lsres.get().getString("trkTrackedField"), vd.getFormat(), getProcessor(), getCallerController(), "st_tracker", "ls_conref_trackers_a_build");
            if (ff == null)
            {
                continue;
            }

            // The field name is passed through makeName with a limit of 48, then through
            // generateChildName of the user's trackers context.
            String name = TrackerManager.getTrackersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ff.getName(), 48));
            // The description joins the variable's and the field's text with " - " and is passed
            // through makeName with a limit of 100.
            String description = StringUtils.makeName(vd.toString() + " - " + ff.toString(), 100);
            Reference ref = new Reference(con.getPath(), vd.getName(), 1, ff.getName());

            // The tracker's expression is the string form of an Expression built around the
            // reference.
            Tracker tracker = new Tracker(name, description, new Expression(ref).toString());
            TrackerContext trackerContext = TrackerManager.create(getCallerController().getUsername(), tracker);
            // The redirect sits inside the loop, so one "configure" redirect is issued per tracker
            // created.
            redirect(trackerContext, "configure", parameters);
        }

        return null;
    }

}
