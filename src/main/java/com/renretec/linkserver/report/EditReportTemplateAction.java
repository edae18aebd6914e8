/*
 * Opens the template editor for an existing report and stores the edited template. It resolves the
 * source expression, through the parameterizer when the report is parameterized, and fetches the
 * sample data once. It then loops: each pass shows the editor, keeps the template only when the
 * editor reports it saved, writes the whole report back into the childInfo variable and
 * test-compiles the template with JasperReports. Only a failed write repeats the loop; cancelling,
 * closing without saving and success all end with a null result.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

import java.io.ByteArrayInputStream;

import net.sf.jasperreports.engine.JasperCompileManager;

public class EditReportTemplateAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
        try {
            ReportContext reportContext = (ReportContext) getDefiningContext();

            Report report = reportContext.getReport();

            String expression = report.getExpression();

            if (report.isParameterized()) {

                Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());

                // A null expression means parameter entry was cancelled.
                expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", getProcessor());

                if (expression == null) {
                    return null;
                }
            }
            
            DataTable data = null;

            // Unlike report creation, a failure to fetch data is not retried here; it aborts the
            // action.
            try {
                data = ReportHelper.fetchSourceData(getCallerController(), new Expression(expression), reportContext.getDefaultContext());
            } catch (Exception ex) {
                throw new ContextException(ex);
            }

            boolean errors;

            do {

                errors = false;

                // Each pass hands over the report's current template, so after a failed write the
                // editor reopens with the edit just made.
                DataTable response = getProcessor().editReport(reportContext.getDescription(), report.getTemplate(), data);

                if (response == null) {
                    return null;
                }

                String result = null;

                if (response.rec() != null) {
                    result = response.rec().getString("result");
                }

                // Any result other than saved, or a response without a record, ends the action
                // with the report left unchanged.
                if (result != null && result.equals("saved")) {
                    report.setTemplate(response.rec().getString("template"));
                } else {
                    return null;
                }

                try {
                    // The report bean is converted back to a table in FORMAT and written to the
                    // context's childInfo variable.
                    reportContext.setVariable("childInfo", getCallerController(), DataTableConversion.beanToTable(report, Report.FORMAT, true));
                } catch (Exception ex) {
                    errors = true;
                    
                    getProcessor().showError(Cres.get().getString("error"), 4, ex.getMessage(), ex);
                }

                if (report.getTemplate() != null && report.getTemplate().length() > 0) {
                    try {
                        // Compiled only as a check, and the compiled report is discarded; a
                        // failure is shown but neither undoes the write nor repeats the loop.
                        JasperCompileManager.compileReport(new ByteArrayInputStream(report.getTemplate().getBytes()));
                    } catch (Exception ex) {
                        getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrCompilingReportTemplate") + ex.getMessage(), ex);
                    }
                }
            } while (errors);

            return null;
        } catch (Exception ex) {
            throw new ContextException(ex);
        }
    }
}
