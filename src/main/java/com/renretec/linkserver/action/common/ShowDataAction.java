/*
 * Defines a configurable action that evaluates an expression and shows the resulting table in a
 * window. Acquisition settings (expression and a period) and presentation settings (title, help
 * text, icon) are tables registered as commands next to the location and dashboard commands. The
 * impl reads them, evaluates the expression for the caller and passes everything, including the
 * expression text and period, to the processor's editData.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

public class ShowDataAction extends ServerActionDefinition
{

    private static final String FIELD_EXPRESSION = "expression";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_HELP = "help";
    private static final String FIELD_ICON = "icon";
    
    public static final String PARAMETER_ACQUISITION = "acquisition";
    public static final String PARAMETER_PRESENTATION = "presentation";

    /**
     * Format of the acquisition command's table: the expression text and a long period, both read
     * by execute from its first record.
     */
    public static final TableFormat ACQUISITION_FORMAT = new TableFormat(1, 1);
    static
    {
        ACQUISITION_FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + FIELD_EXPRESSION + ">");
        ACQUISITION_FORMAT.addField("<" + FIELD_PERIOD + "><L><A=60000><D=" + Cres.get().getString("acRefreshPeriod") + "><E=" + FIELD_PERIOD + ">");
    }
    
    /**
     * Format of the presentation command's table; help and icon may be left empty, which execute
     * treats as absent.
     */
    public static final TableFormat PRESENTATION_FORMAT = new TableFormat(1, 1);
    static
    {
        PRESENTATION_FORMAT.addField("<" + FIELD_TITLE + "><S><D=" + Cres.get().getString("title") + ">");
        PRESENTATION_FORMAT.addField("<" + FIELD_HELP + "><S><F=N><D=" + Cres.get().getString("help") + "><E=text><O=html>");
        PRESENTATION_FORMAT.addField("<" + FIELD_ICON + "><S><F=N><D=" + Cres.get().getString("icon") + ">");
    }

    public ShowDataAction()
    {
        // No impl class is given to the superclass here; instantiate supplies the impl instead.
        super("showData", Lsres.get().getString("acShowData"));
        
        this.registerCommand(new GenericActionCommand(PARAMETER_ACQUISITION, Lsres.get().getString("acDataAcquisition"), new SimpleDataTable(ACQUISITION_FORMAT, true)));
        this.registerCommand(new GenericActionCommand(PARAMETER_PRESENTATION, Lsres.get().getString("acDataPresentation"), new SimpleDataTable(PRESENTATION_FORMAT, true)));
        this.registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
        this.registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"), new DashboardProperties().toDataTable()));
    }

    /**
     * Each call returns a new inner-class instance bound to this definition object.
     */
    public Action instantiate()
    {
        return new ShowDataActionImpl();
    }
    
    /**
     * Non-static inner class, so it can only be created through an enclosing ShowDataAction, as
     * instantiate does.
     */
    public class ShowDataActionImpl extends ServerAction
    {

        @Override
        protected ActionResult execute(ServerActionInput parameters) throws ContextException
        {
            try
            {
                DataTable acquisitionData = this.getParameter(parameters, PARAMETER_ACQUISITION);
                
                // Acquisition and presentation are required: if either is missing the action
                // returns without evaluating or showing anything, while location and dashboard
                // below are optional and become null.
                if (acquisitionData == null)
                    return null;
                
                String expression = acquisitionData.rec().getString(FIELD_EXPRESSION);
                long period = acquisitionData.rec().getLong(FIELD_PERIOD);
                
                DataTable presentationData = this.getParameter(parameters, PARAMETER_PRESENTATION);
                
                if (presentationData == null)
                    return null;
                
                String title = presentationData.rec().getString(FIELD_TITLE);
                String help = presentationData.rec().getString(FIELD_HELP);
                String icon = presentationData.rec().getString(FIELD_ICON);
                
                DataTable locationData = this.getParameter(parameters, "location");
                WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
                
                DataTable dashboardData = this.getParameter(parameters, "dashboard");
                DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : null;
                
                // The evaluator is built from the defining context's manager and the caller's
                // controller, and the whole expression result comes back as one DataTable.
                Evaluator evaluator = new Evaluator(this.getDefiningContext().getContextManager(), this.getCallerController());
                DataTable data = evaluator.evaluateToDataTable(new Expression(expression));
                
                // Empty icon and help strings are turned into null; the raw expression and period
                // are passed along with the evaluated data.
                this.getProcessor().editData(title, data, true, true, icon != null && icon.length() > 0 ? icon : null, null, help != null && help.length() > 0 ? help : null, null, location, dashboard, expression, period);
                
                return null;
            }
            catch (Exception ex)
            {
                // Every failure in the block, a ContextException included, is rewrapped with the
                // original as its cause, so callers see one exception type.
                throw new ContextException(ex.getMessage(), ex);
            }
        }
        
    }

}
