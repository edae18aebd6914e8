/*
 * Builds a printable report from a copy of the table shown in a data table editor. Each run clones
 * the editor's table, drops the records the editor lists as unsuitable for sorting, and asks a
 * lazily created DesignBuilder for a parameter table that the user edits in a modal dialog.
 * Accepting valid parameters stores them in the shared result field. When the dialog closes with a
 * result, a background operation builds, compiles and fills the Jasper design over the trimmed
 * copy and shows it. Any failure in that step is shown as an error dialog.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.report.DesignBuilder;
import com.renretec.aggregate.common.report.JRDataTableDataSource;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.lang.Res;
import com.renretec.web.model.Renderable;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

public class TableReportAction extends GenericToolbarAction
{
  /**
   * Report title, handed to the DesignBuilder only when it is first created.
   */
  private final String variableTitle;
  private DesignBuilder designBuilder;
  /**
   * Design name passed to DesignBuilder.makeDesign.
   */
  private static final String DTE_DESIGN = "dte";
  private WebDataTableEditor dte;
  /**
   * Parameters accepted in the dialog; stays null unless OK passes the validity check, which the
   * close listener uses to tell OK from cancel.
   */
  private DataTable result;

  
  public TableReportAction(String variableTitle, WebDataTableEditor dte)
  {
    this.variableTitle = variableTitle;
    this.dte = dte;
    // The same resource string serves as both the tooltip description and the title.
    String descr = Cres.get().getString("dteCreateReport");
    setDescription(descr);
    setTitle(descr);
    setIcon(ResourceManager.getIconPath("dte_report"));
  }

  @Override
  public void actionPerformed(final WebActionEvent e)
  {
    final SessionContext sessionContext = e.getSessionContext();    
    // The field survives between runs, so it must be cleared here or a cancelled dialog would
    // reuse the previous run's parameters.
    result = null;
    // Cloned so the record removal below and the report filling never alter the table the editor
    // displays.
    final DataTable originalTable = dte.getEditorModel().getDataTable().clone();
    // This changes a copy of the editor's table in place before the parameters and the report design
    // are built from it.
    removeSortUnsuitableRecords(originalTable);    
    final DesignBuilder db = getDesignBuilder();
    DataTable params = db.getParameters(originalTable);      

    final DataTableUIProducer datatableUI = new DataTableUIProducer(params, Cres.get().getString("dteReportProps"), false, e.getSessionContext(), null, null);
    final WebDataTableEditor datatableEditor = datatableUI.execute();
    
    OkCancelButtons dialogButtons = new OkCancelButtons(sessionContext)
    {          
      @Override
      public boolean additionalOkCondition()
      {
        // Only a table that passes the editor's validation is taken; returning false refuses the
        // OK.
        if (datatableEditor.isCorrect())
        {
          result = (datatableEditor.getEditorModel().getDataTable());
          return true;
        }
       return false;        
      }      
    };

    // Registered before the dialog is shown below, so the close is always observed.
    datatableEditor.addCloseListener(new Renderable.RenderableClosedListener()
    {      
      @Override
      public void renderableClosed()
      {
        // Null here means the dialog was closed without an accepted OK, so no report is made.
        if (result == null)
          return;
        
        // Design, compilation and filling run inside a ViewLockedRunnable handed to the session's
        // execution manager rather than in the listener itself.
        Runnable operation = new ViewLockedRunnable(e.getSessionContext()) {
          @Override
          public void execute() 
          {
            try
            {
              JasperDesign design = db.makeDesign(DTE_DESIGN, originalTable, result);
              JasperReport report = JasperCompileManager.compileReport(design);
              
              // No report parameters are passed; all data comes from the trimmed copy through the
              // data table data source.
              JasperPrint print = JasperFillManager.fillReport(report, new HashMap<>(), new JRDataTableDataSource(originalTable, true));
              ReportActionHelper reportHelper = new ReportActionHelper();
              reportHelper.showReport(print, sessionContext);
            }
            catch (Exception ex)
            {
              // Any exception from design, compile, fill or display ends up here and opens a
              // synchronous error dialog that includes the stack trace.
              Utilities.showError(sessionContext, ex, Res.get().getString("wdActionWarning"), true);
            }
          }
        };
        Utilities.executeOperation(sessionContext, operation);        
      }
    });       
    Utilities.showDialog(sessionContext, datatableEditor, dialogButtons, null, true);
  }
  
  
  /**
   * Removes records by index, walking the editor's list from its last entry to its first. With an
   * ascending list such as [2, 5], record 5 goes first, so removing record 2 afterwards does not
   * shift the position of an index still to be removed.
   */
  protected void removeSortUnsuitableRecords(DataTable data)
  {
    List<Integer> unsuitable = dte.getSortUnsuitable();
    for (int i = unsuitable.size() - 1; i >= 0; i--)
      data.removeRecord(unsuitable.get(i));
  }  
  
  /**
   * Created on first use and then reused for every later run of this action; the title is only set
   * at creation.
   */
  protected DesignBuilder getDesignBuilder()
  {
    if (designBuilder == null)
    {
      designBuilder = new DesignBuilder();
      designBuilder.setTitle(variableTitle);
    }
    return designBuilder;
  }
}
