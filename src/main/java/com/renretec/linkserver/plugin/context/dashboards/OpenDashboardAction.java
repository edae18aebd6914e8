/*
 * Defines a server action that opens a dashboard by turning each stored element of its dashboard
 * context into a client command. The definition keeps the dashboard context and registers an
 * "open" command; instantiate returns an inner action that reads that context back through its
 * definition. Execution reads the "elements" variable as DashboardElement beans and submits one
 * preparation task per element to the context manager's executor. It then waits on the futures in
 * submission order and sends each non-null command, so commands reach the client in element order
 * even though they are prepared concurrently.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.client.gui.dashboard.DashboardUtils;
import com.renretec.aggregate.client.gui.dashboard.WindowPath;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.action.common.LaunchDashboardAction;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.context.dashboards.wrapper.ActionCommandWrapper;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class OpenDashboardAction extends ServerActionDefinition implements LaunchDashboardAction
{
    public static final String PARAMETER_OPEN = "open";

    private static final String FIELD_OPEN = "open";

    /**
     * Format of the "open" command's table; execute reads its first record's "open" field as a
     * boolean to decide whether the dashboard window is activated after the elements are sent.
     */
    public static final TableFormat OPEN_FORMAT = new TableFormat(1, 1, "<open><B><A=1><D=" + Lsres.get().getString("dbOpenDashboard") + ">");

    /**
     * The dashboard this definition opens; execute reaches it through getDashboardContext on the
     * definition instead of reading this field directly.
     */
    private final DashboardContext dashboardContext;

    public OpenDashboardAction(String name, String description, DashboardContext dashboardContext)
    {
        super(name, description);
        this.dashboardContext = dashboardContext;
        // The default table is built from OPEN_FORMAT, so a caller that sends this command
        // supplies the flag in the same layout that execute reads.
        registerCommand(new GenericActionCommand(PARAMETER_OPEN, Lsres.get().getString("dbOpenDashboard"), new DataTable(OPEN_FORMAT, true)));
    }

    @Override
    public Action instantiate()
    {
        return new OpenDashboardActionImpl();
    }

    @Override
    public DashboardContext getDashboardContext()
    {
        return dashboardContext;
    }

    public class OpenDashboardActionImpl extends ServerAction
    {
        @Override
        protected ActionResult execute(final ServerActionInput parameters) throws ContextException
        {
            // The definition must be an OpenDashboardAction for this cast to succeed.
            OpenDashboardAction def = (OpenDashboardAction) getActionDefinition();

            final DashboardContext dashboardContext = def.getDashboardContext();

            final Dashboard dashboard = dashboardContext.getDashboard();

            final ServerContext ctx = getDefiningContext();

            // A relative dashboard is resolved against the context the action runs on: that
            // context is appended to the window path and handed to each wrapper. Running it on the
            // dashboard context itself is therefore rejected.
            if (dashboard.getType() == Dashboard.TYPE_RELATIVE && dashboardContext == ctx)
            {
                throw new ContextException(Lsres.get().getString("dbCannotOpenRelativeDashboard"));
            }

            // One evaluator is shared by every element task, and the tasks may use it concurrently
            // to check validity expressions against the input data.
            final Evaluator evaluator = new Evaluator(Server.getContextManager(), ctx, parameters.getData(), getCallerController());

            // The element list is read with the caller's controller, so the caller's access rules
            // apply to the "elements" variable.
            final List<DashboardElement> elements = DataTableConversion.beansFromTable(dashboardContext.getVariable(
                    "elements", getCallerController()), DashboardElement.class, DashboardElement.FORMAT, true);

            // May be null when the input carries no window path; that case selects the derived
            // path below and turns cleanup off.
            final WindowPath wp = DashboardUtils.getWindowPath(parameters.getData());

            final String title = dashboardContext.evaluateTitle(ctx, parameters.getData(), getCallerController());

            final String dashboardTitle = title;

            List<Future<GenericActionCommand>> commands = new LinkedList<>();

            // A supplied window path is used as is; otherwise, for a dashboard named "dash1", a
            // relative type on context "dev1" gives "dash1_dev1" and any other type gives "dash1".
            final String dashboardWindowPath = wp != null ? wp.getPath() : dashboardContext.getName()
                    + (dashboard.getType() == Dashboard.TYPE_RELATIVE ? "_" + ctx.getName() : "");

            // Only the first element's command gets the cleanup flag, and only when a window path
            // was supplied; cleanup is reset to false after the first submission.
            boolean cleanup = wp != null;

            for (DashboardElement el : elements)
            {
                final DashboardElement finalDashboardElement = el;

                // The loop values are copied into final locals because the anonymous task can only
                // capture effectively final variables.
                final boolean cleanupElement = cleanup;

                Callable<GenericActionCommand> task = new Callable<GenericActionCommand>()
                {
                    @Override
                    public GenericActionCommand call()
                    {
                        try
                        {
                            return prepareActionCommand(parameters, dashboardContext, dashboard, ctx, evaluator, dashboardWindowPath, dashboardTitle,
                                    finalDashboardElement, cleanupElement);
                        } catch (Exception ex)
                        {
                            // A failing element becomes an error event naming its title. Returning
                            // null skips that element, and the rest of the dashboard still opens.
                            EventHelper.fireInfoEvent(dashboardContext, EventLevel.ERROR, MessageFormat.format(
                                    Lsres.get().getString("dbErrShowingElement"), finalDashboardElement.getTitle()) + ex.getMessage());
                            return null;
                        }
                    }
                };

                commands.add(Server.getContextManager().getExecutorService().submit(task));

                cleanup = false;
            }

            boolean foundElements = false;

            // get blocks until each task finishes, in submission order, so a slow first element
            // delays sending every later command.
            for (Future<GenericActionCommand> future : commands)
            {
                try
                {
                    GenericActionCommand cmd = future.get();

                    if (cmd == null)
                    {
                        continue;
                    }

                    getProcessor().send(cmd);

                    foundElements = true;
                } catch (Exception ex)
                {
                    // Any failure here, whether waiting or sending, aborts the whole action, and
                    // commands already sent are not withdrawn.
                    throw new ContextException(ex.getMessage(), ex);
                }
            }

            DataTable openParameter = getParameter(parameters, PARAMETER_OPEN);

            // A missing "open" parameter means activate; the window is activated only after every
            // element command has been sent.
            if (openParameter == null || openParameter.rec().getBoolean(FIELD_OPEN))
            {
                getProcessor().activateDashboard(dashboardWindowPath);
            }

            // The result is true only if at least one element produced a command that was sent.
            return new DefaultActionResult(foundElements);
        }

        private GenericActionCommand prepareActionCommand(ServerActionInput parameters, DashboardContext dashboardContext, Dashboard dashboard,
                                                          ServerContext ctx, Evaluator evaluator, String windowPath, String title, DashboardElement el, boolean cleanup)
                throws ContextException, SyntaxErrorException, EvaluationException
        {
            ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(el.getType());

            if (wrapper == null)
            {
                throw new ContextException("Unsupported element type: " + el.getType());
            }

            // An empty validity expression means the element always applies. A false result skips
            // the element quietly with a debug log, unlike preparation errors, which raise an
            // event.
            if (el.getValidityExpression().length() > 0
                    && !evaluator.evaluateToBoolean(new Expression(el.getValidityExpression())))
            {
                Log.DASHBOARDS.debug("Validity check '" + el.getValidityExpression() + "' failed for: " + ctx);
                return null;
            }

            // Every element gets its own properties object, built from the shared window path and
            // title.
            DashboardProperties dp = dashboardContext.createDashboardProperties(dashboard, windowPath, title);
            dp.setCleanup(cleanup);
            GenericActionCommand cmd = wrapper.prepareCommand(el.getTitle(), el.getLocation(), dp, el.getParameters(),
                    dashboardContext.getDashboard().getType() == Dashboard.TYPE_RELATIVE ? ctx : null, getCallerController(), parameters.getData());

            return cmd;
        }
    }

}
