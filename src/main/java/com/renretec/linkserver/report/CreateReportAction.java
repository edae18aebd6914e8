/*
 * Runs the interactive creation of a report. It takes the drag-and-drop source context, or the
 * root when there is none, to set the report's type, default context and validity expression, then
 * repeats a properties dialog until the source data can be fetched. From that data it builds a
 * template, creates the report under the parent of the reports context, optionally redirects to
 * the template editor and returns the new context. Cancelling a dialog returns null, and other
 * exceptions come back wrapped in ContextException.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

public class CreateReportAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput params) throws ContextException {
        // This cast sits outside the try block, so a failure here is not wrapped in
        // ContextException.
        ReportsContext reportsContext = (ReportsContext) getDefiningContext();

        try {
            Context defaultContext = getProcessor().getDnDSourceContext(params, getCallerController());

            Report report = new Report();

            // Without a source context the report is absolute and anchored at the root; with one,
            // it is relative to that context.
            if (defaultContext == null) {
                defaultContext = Server.getContextManager().getRoot();

                report.setType(Report.TYPE_ABSOLUTE);
            } else {
                report.setType(Report.TYPE_RELATIVE);
            }

            report.setDefaultContext(defaultContext.getPath());
            // Limits the report to contexts of the same type; for example, a source of type device
            // gives {.:#type} == 'device'.
            report.setValidityExpression("{.:#type} == '" + defaultContext.getType() + "'");

            DataTable data = report.toDataTable();
            DataTable source = null;
            
            boolean error;
            // Repeats until fetching data succeeds; data holds the user's last entries, so each
            // retry opens the dialog prefilled with them.
            do {
                error = false;
                
                EditData ed = new EditData(reportsContext.getObjectName() + " - " + Cres.get().getString("properties"), data, false);
                ed.setIconId("st_report");
                ed.setHelpId("ls_reports_properties");
                ed.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);

                data = getProcessor().send(ed).getParameters();

                // A null answer means the dialog was dismissed, and creation stops with no report.
                if (data == null) {
                    return null;
                }

                report = DataTableConversion.beanFromTable(data, Report.class, Report.FORMAT, true);

                // Resolved again because the user may have changed the default context in the
                // dialog.
                defaultContext = Server.getContextManager().get(report.getDefaultContext(), getCallerController());

                String expression = report.getExpression();

                // For a parameterized report, the data is fetched with the expression the
                // parameterizer returns rather than the one typed in the dialog.
                if (report.isParameterized()) {

                    Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());

                    expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", getProcessor());

                    if (expression == null) {
                        // Cancelling parameter input stops creation without a report.
                        return null;
                    }
                }

                try {
                    // A failure is shown to the user and starts another pass of the loop instead
                    // of aborting.
                    source = ReportHelper.fetchSourceData(getCallerController(), new Expression(expression), defaultContext);
                } catch (Exception ex) {
                    getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);

                    error = true;
                }
                
            } while (error);

            // An empty description falls back to the report name as the template's description.
            String desc = report.getDescription().length() > 0 ? report.getDescription() : report.getName();

            // Template properties are edited through the given processor's dialog; a null template
            // ends creation.
            String template = ReportHelper.buildTemplate(source, report.getName(), desc, new DefaultTemplatePropertiesProcessor(getProcessor()));

            if (template == null) {
                return null;
            }

            report.setTemplate(template);

            // Creates the report under the name of the reports context's parent.
            ReportContext reportContext = ReportManager.create(reportsContext.getParent().getName(), report);

            // The report already exists at this point, so declining the edit still keeps it.
            if (getProcessor().confirm(Lsres.get().getString("rptWantToEditReportTemplate"))) {
                redirect(reportContext, reportContext.getActionDefinition("editTemplate"), params);
            }

            return new CreateActionResult(reportContext);
        } catch (Exception ex) {
            // Any failure, including a ContextException from the calls above, is wrapped in a new
            // ContextException.
            throw new ContextException(ex);
        }
    }
}
