/*
 * Creates a tracker that aggregates a value over the children of the group this action is defined
 * on. A shared one-record format, filled by two static blocks in declaration order, offers the
 * user an aggregation expression and an initial value. execute shows that format for editing and
 * builds an aggregate(...) call from the group path and the edited values. It then creates the
 * tracker for the caller and shows a notification naming it.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.group.DefaultGroupContext;

import java.text.MessageFormat;

/**
 * Creates a new instance of tracker on the {@link DefaultGroupContext} instance
 */
public class CreateStatusTrackerAction extends ServerAction {

    private static final String FIELD_EXPRESSION = "expression";
    private static final String FIELD_INITIAL_VALUE = "initialValue";

    private static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        // Default per-child step: adds 1 to the previous result when the child's connection status
        // equals 1, otherwise 0. With the initial value 0, the tracker therefore counts children
        // whose status is 1.
        String contextExpression = "{env/previous} + ({.:status$connectionStatus} == 1 ? 1 : 0)";
        FORMAT.addField("<" + FIELD_EXPRESSION + "><S><A="
                + contextExpression + "><D="
                + Cres.get().getString("expression") + "><E="
                + "expression" + ">");
    }

    static {
        String initialValue = "0";
        FORMAT.addField("<" + FIELD_INITIAL_VALUE + "><S><A="
                + initialValue + "><D="
                + Lsres.get().getString("grpInitialValue") + ">");
    }

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
        // The defining context must be a DefaultGroupContext; any other context fails this cast
        // with ClassCastException.
        DefaultGroupContext defaultGroupContext = (DefaultGroupContext) getDefiningContext();
        DataTable data = getProcessor().editData(Lsres.get().getString("grpGroupStatus"), new DataTable(FORMAT, true),
                false, "ls_conref_group_a_create_status_tracker", Lsres.get().getString("grpGroupStatusHelp"));
        // A null table means the edit dialog was dismissed, so no tracker is created.
        if (data == null) {
            return null;
        }

        // The group path plus the "*" mask names the contexts to aggregate over. The edited
        // expression is placed inside double quotes, while the initial value is inserted as raw
        // expression text. With the defaults this gives aggregate("<group mask>", "{env/previous}
        // + ({.:status$connectionStatus} == 1 ? 1 : 0)", 0).
        String expression = "aggregate(\"" + ContextUtils.createName(defaultGroupContext.getPath(), "*") + "\", \"" + data.rec().getString(FIELD_EXPRESSION) + "\", " + data.rec().getString(FIELD_INITIAL_VALUE) + ")";
        // Group name plus "Status", cut to 50 characters; unlike BuildTrackerAction no child name
        // is generated here, so this name is passed as is.
        String name = StringUtils.truncate(defaultGroupContext.getName() + "Status", 50);
        String description = StringUtils.truncate(Lsres.get().getString("grpGroupStatus") + ": " + defaultGroupContext.toString(),
                100);

        Tracker tracker = new Tracker(name, description, expression);

        TrackerContext tc = TrackerManager.create(getCallerController().getUsername(), tracker);

        // The message fills the localized creation text with the tracker's object name and appends
        // the tracker context's string form.
        getProcessor().showMessage(
                Cres.get().getString("notification"),
                MessageFormat.format(Lsres.get().getString("ecCreatedNew"), tc.getObjectName()) + tc.toString());

        return null;
    }
}
