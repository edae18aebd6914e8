/*
 * Server action that opens a dashboard. It loads the dashboard's element list and evaluates the
 * title and each element's validity expression against the context the action runs in. It then
 * sends one action command per accepted element to the processor and, optionally, activates the
 * dashboard. The definition holds the DashboardContext to read from, and instantiate creates the
 * inner action, which reaches that context through getActionDefinition. The same class serves the
 * dashboard's own open action and the launch actions that relative dashboards install in other
 * contexts.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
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
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.dashboard.wrapper.ActionCommandWrapper;

import java.util.List;

import org.apache.log4j.Logger;

public class OpenDashboardAction extends ServerActionDefinition
{
    public static final String PARAMETER_OPEN = "open";
    
    private static final String FIELD_OPEN = "open";

    public static final TableFormat OPEN_FORMAT = new TableFormat(1, 1, "<" + FIELD_OPEN + "><B><A=1><D=" + Lsres.get().getString("dbOpenDashboard") + ">");

    private final DashboardContext dashboardContext;

    public OpenDashboardAction(String name, String description, DashboardContext dashboardContext)
    {
        super(name, description);
        this.dashboardContext = dashboardContext;

        // The registered command carries one record in OPEN_FORMAT, which gives a caller a way to
        // supply the open flag that execute reads.
        registerCommand(new GenericActionCommand("open", Lsres.get().getString("dbOpenDashboard"), new DataTable(OPEN_FORMAT, true)));
    }

    public Action instantiate()
    {
        return new OpenDashboardActionImpl();
    }

    public class OpenDashboardActionImpl extends ServerAction {

        protected ActionResult execute(ServerActionInput parameters) throws ContextException {

            OpenDashboardAction def = (OpenDashboardAction)getActionDefinition();
            DashboardContext dashboardContext = def.getDashboardContext();
            Dashboard dashboard = dashboardContext.getDashboard();
            ServerContext ctx = getDefiningContext();
            // The defining context is the evaluator's default context, so title and validity
            // expressions resolve relative to where the action runs.
            Evaluator evaluator = new Evaluator(Server.getContextManager(), ctx, null, getCallerController());
            
            // Elements are read anew on each run, so edits take effect on the next open.
            List<DashboardElement> elements = DataTableConversion.beansFromTable(dashboardContext.getVariable(DashboardContext.V_ELEMENTS, getCallerController()), DashboardElement.class, DashboardElement.FORMAT, true);
            
            // Type 0 dashboards are opened per defining context, so their name and title include that context
            String dashboardName = dashboardContext.getName() + (dashboard.getType() == Dashboard.TYPE_RELATIVE ? "_" + ctx.getName() : "");

            String title;
            
            // A non-empty title is treated as an expression. A syntax error falls back to the raw
            // text without logging; an evaluation error falls back the same way but is logged.
            if (dashboard.getTitle().length() > 0) {
				try {
					title = evaluator.evaluateToString(new Expression(dashboard.getTitle()));
				} catch (SyntaxErrorException ex) {
					title = dashboard.getTitle();
				} catch (EvaluationException ex) {
					title = dashboard.getTitle();
					Logger.getLogger("ag.dashboards").error("Error evaluating dashboard title expression", ex);
				}
            } else
            {
            	title = dashboardContext.getDescription() + (dashboard.getType() == Dashboard.TYPE_RELATIVE ? " - " + ctx.getDescription() : "");
            }
            
            // Becomes the action's result, and stays false when no element command was sent.
            boolean foundElements = false;
            
            for (DashboardElement el : elements) {
                // A failure in one element is logged and the loop continues, so one bad element
                // does not stop the others.
                try {
                    ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(el.getType());

                    if (wrapper == null) {
                        throw new ContextException("Unsupported element type: " + el.getType());
                    }
                    
                    // An empty expression skips the check. An element whose check evaluates to
                    // false is left out with only a debug message.
                    if (el.getValidityExpression().length() > 0) {
                        if (!evaluator.evaluateToBoolean(new Expression(el.getValidityExpression()))) {
                            Logger.getLogger("ag.dashboards").debug("Validity check '" + el.getValidityExpression() + "' failed for: " + ctx);
                            continue;
                        }
                    }
                    
                    // Every sent command carries the same dashboard name and title.
                    el.getLocation().setDashboardName(dashboardName);
                    el.getLocation().setDashboardDescription(title);
                    
                    // The defining context is passed only when the dashboard type is 0; otherwise
                    // the wrapper receives null. A null command skips the element without counting
                    // it as found.
                    GenericActionCommand cmd = wrapper.prepareCommand(el.getTitle(), el.getLocation(), el.getParameters(), dashboardContext.getDashboard().getType() == 0 ? ctx : null, getCallerController());
                    if (cmd == null) continue;
                    
                    getProcessor().send(cmd);

                    foundElements = true;
                } catch (Exception ex) {
					Logger.getLogger("ag.dashboards").error("Error showing dashboard element:" + el.toString(), ex);
                }
            }

            DataTable openParameter = getParameter(parameters, FIELD_OPEN);

            // Activation happens when no open parameter is given or it is true, even if no element
            // was sent.
            if (openParameter == null || openParameter.rec().getBoolean(FIELD_OPEN))
            {
                getProcessor().activateDashboard(dashboardName);
            }

            return new DefaultActionResult(foundElements);
        }
    }

    public DashboardContext getDashboardContext() {
        return dashboardContext;
    }
    
    
}
